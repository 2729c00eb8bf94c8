package com.landaza.generic.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landaza.generic.utils.NetworkUtils;

public abstract class RetrieveConnectionManager {
	
	/**
	 * Set after a failed reload so that a returning connection triggers connectionRetrieve. It
	 * stays set until reloadWithSuccess.
	 */
	private boolean mIsDirty= false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int connectivityStatus = NetworkUtils.getConnectivityStatus(context);

            // Status values 1 and 2 from NetworkUtils count as connected. Any other value is
            // ignored.
            if ((connectivityStatus == 2 || connectivityStatus == 1) && mIsDirty) {
                connectionRetrieve();
            }
		}
	};

	/**
	 * Starts listening for connectivity changes
	 */
	public void connectListener(Context context) {
	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Every connectListener call must be matched by disconnectListener on the same context.
        context.registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	
	/**
	 * Stops listening for connectivity changes
	 */
	public void disconnectListener(Context context){
		context.unregisterReceiver(mBroadcastReceiver);
	}
	
	
	/**
	 * Marks the data as up to date
	 */
	public void reloadWithSuccess() {
		mIsDirty  = false;
	}
	
	/**
	 * Marks the data as needing a reload once the connection is back
	 */
	public void reloadWithFailure() {
		mIsDirty = true;
	}
	
	/**
	 * Called when the connection is back after a failed reload
	 */
	public abstract void connectionRetrieve();
}
