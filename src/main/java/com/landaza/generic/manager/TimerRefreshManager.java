package com.landaza.generic.manager;

/**
 * Asks for a refresh when the data is shown and older than REFRESH_DELAY.
 */
public abstract class TimerRefreshManager {
    public static final long REFRESH_DELAY = 5 * 60 * 1000;

    // The owner loads its data right after creating the manager, so the data counts as fresh.
    private long mLastUpdateTimestamp = System.currentTimeMillis();
    private boolean mVisible = true;

    public abstract void needToRefresh();

    public void dataHaveBeenUpdated() {
        mLastUpdateTimestamp = System.currentTimeMillis();
    }

    public void refreshDataIfDirty() {
        if (mVisible && System.currentTimeMillis() - mLastUpdateTimestamp > REFRESH_DELAY) {
            needToRefresh();
        }
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        refreshDataIfDirty();
    }

    public long getLastUpdateTimestamp() {
        return mLastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        mLastUpdateTimestamp = lastUpdateTimestamp;
    }
}
