/*
 * Asks its receiver to update its UI, with no data passed along.
 */
package com.landaza.generic.interfaces;

public interface SyncCallback {
    void updateUI();
}
