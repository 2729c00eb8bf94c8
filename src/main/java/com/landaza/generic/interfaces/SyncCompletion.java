package com.landaza.generic.interfaces;

import java.util.List;

public interface SyncCompletion<T> {
    /**
     * timestamp is the server's, or null when the sync failed; canceled when the request was
     * superseded or cleared.
     */
    void done(Long timestamp, boolean canceled, Error error);

    void onProgress(List<T> data, int page);
}
