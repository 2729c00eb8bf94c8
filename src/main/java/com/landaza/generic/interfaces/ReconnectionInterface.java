/*
 * Reports only whether a reconnection attempt succeeded or failed, with no further detail.
 */
package com.landaza.generic.interfaces;

public interface ReconnectionInterface {
    void onSuccess();

    void onFailure();
}
