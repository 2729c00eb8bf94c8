/*
 * Called by TicketDownloadManager on the main thread once a ticket is saved; it is not called when
 * the download fails.
 */
package com.landaza.generic.interfaces;

public interface TicketDownloadCallback {
    void done();
}
