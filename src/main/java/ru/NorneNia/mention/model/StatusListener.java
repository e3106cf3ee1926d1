package ru.NorneNia.mention.model;

/**
 * Receives start and stop notifications plus status text updates.
 */
public interface StatusListener {
                
    void onStart(
        );
            
    void onStop(
        );
        
    void onStatus(
        String status
        );

}
