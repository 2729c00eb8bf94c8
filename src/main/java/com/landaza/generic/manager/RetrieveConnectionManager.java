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

            // Wi-Fi and mobile count as connected. Any other status is ignored.
            if ((connectivityStatus == NetworkUtils.TYPE_MOBILE || connectivityStatus == NetworkUtils.TYPE_WIFI) && mIsDirty) {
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
