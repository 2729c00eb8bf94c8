/*
 * Runs an incremental, paged sync of one kind of record T and tracks its state. synchronize
 * creates a new request id, marks the run IN_PROGRESS and reads the last server timestamp stored
 * under the subclass's preferences key. It then calls the subclass fetch. fetch reports each page
 * through onProgress, which saves the page. It finishes with done, which sets the final status and
 * stores the new timestamp.
 */
package com.landaza.generic.manager;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.interfaces.SyncCompletion;

import java.util.List;
import java.util.UUID;

public abstract class BaseSyncManager<T> {
    public enum SyncStatus {
        OK,
        IN_PROGRESS,
        FAILED
    }
    /**
     * Id of the current run. Each fetch callback compares its own id with this one, so setting it
     * to null or replacing it with a newer run ends older responses as canceled.
     */
    protected String mRequestId;
    protected SyncStatus mSyncStatus = SyncStatus.OK;


    protected BaseSyncManager() {}

    public SyncStatus getSyncStatus() {
        return mSyncStatus;
    }

    public void cancelAllRequest() {
        mRequestId = null;
    }

    public void synchronize(final Activity activity, boolean forceRefresh, final SyncCallback completion) {
        // Each call gets a new id, so calling synchronize again during a run turns the first run's
        // late responses into cancellations.
        mRequestId = UUID.randomUUID().toString();
        mSyncStatus = SyncStatus.IN_PROGRESS;
        syncStatusDidUpdate(activity);

        long lastUpdateTimestamp = 0;
        // A forced refresh stores 0 and fetches from 0, which asks for everything. Otherwise the
        // stored timestamp, 0 on a first run, limits the fetch to newer changes.
        if (forceRefresh) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(getTimestampSharedPrefsKey(), 0).apply();
        } else {
            lastUpdateTimestamp = PreferenceManager.getDefaultSharedPreferences(activity).getLong(getTimestampSharedPrefsKey(), 0);
        }
        Log.i("SYNCHRO", "FETCH " + getTimestampSharedPrefsKey()  + " " + lastUpdateTimestamp);

        fetch(activity, lastUpdateTimestamp, 1, mRequestId, new SyncCompletion<T>() {
            @Override
            public void done(Long timestamp, boolean canceled, Error error) {
                // A canceled run only refreshes the UI, and mSyncStatus keeps its IN_PROGRESS
                // value.
                if (canceled) {
                    Log.i("SYNCHRO", "Canceled : " + getTimestampSharedPrefsKey());
                    if (completion != null) {
                        completion.updateUI();
                    }
                } else if (timestamp != null) {
                    Log.i("SYNCHRO", "Done : " + getTimestampSharedPrefsKey());
                    mSyncStatus = SyncStatus.OK;
                    syncStatusDidUpdate(activity);
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(getTimestampSharedPrefsKey(), timestamp).apply();

                    if (completion != null) {
                        completion.updateUI();
                    }
                } else {
                    Log.i("SYNCHRO", "Erreur : " + getTimestampSharedPrefsKey());
                    mSyncStatus = SyncStatus.FAILED;
                    syncStatusDidUpdate(activity);

                    if (completion != null) {
                        completion.updateUI();
                    }
                }
            }

            @Override
            public void onProgress(List<T> data, int page) {
                // Existing data is cleared only when page 1 of a forced refresh arrives. The shown
                // subclasses never call onProgress with an empty page, so an empty first page
                // clears nothing.
                if (page == 1 && forceRefresh) {
                    Log.i("SYNCHRO", "Clear data");
                    clearData();
                }

                Log.i("SYNCHRO", "Save data : " + data.size() + " page " + page);
                saveData(data);
            }
        });
    }

    abstract void syncStatusDidUpdate(Context context);
    abstract void fetch(Activity activity, long lastUpdateTimestamp, int page, String requestId, SyncCompletion<T> completion);
    abstract void saveData(List<T> data);
    abstract void clearData();
    abstract String getTimestampSharedPrefsKey();
}
