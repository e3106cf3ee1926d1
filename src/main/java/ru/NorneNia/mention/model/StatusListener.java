package ru.NorneNia.mention.model;

/**
 * Receives start and stop notifications plus status text updates.
 */
public interface StatusListener {
                
    void onImportStart(
        );
            
    void onImportFinish(
        );
        
    void onImportProgress(
        String status
        );

}
