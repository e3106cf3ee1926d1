/*
 * Callbacks for a task starting, stopping and reporting a status string.
 */
package ru.NorneNia.mention.model;

public interface StatusListener {
                
    void onTaskStart(
        );
            
    void onTaskStop(
        );
        
    void onTaskStatus(
        String status
        );

}
