/*
 * Callbacks for a menu item action with an id, and for a selected position.
 */
package ru.NorneNia.mention.model;

import android.view.MenuItem;

public interface MenuListener {
        
    void onMenuAction(
        MenuItem item, int id
        );
        
    void onPositionSelected(
        int position
        );
    
}
