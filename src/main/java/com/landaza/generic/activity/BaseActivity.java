/*
 * Gives every screen a version check. The lowest supported version code is fetched through
 * DnsManager and compared with this build's, and a dialog that can't be cancelled is shown when
 * the build is older. Subclasses call checkAppVersion from onResume, so the check repeats each
 * time the screen comes back.
 */
package com.landaza.generic.activity;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The DNS configuration key of the lowest version code the server still supports.
     */
    public static final String MIN_APP_VERSION = "minAppVersion";

    /**
     * An app older than the lowest supported version gets a dialog that can't be dismissed. When
     * the version can't be read, the app goes on.
     */
    public void checkAppVersion() {
        DnsManager.getInstance().findUrlFromDns(this, MIN_APP_VERSION, new GetUrlCallback() {
            @Override
            public void onUrlFound(String minVersion) {
                try {
                    // Whitespace around the fetched value is trimmed before parsing, so " 3 "
                    // parses to 3, and with VERSION_CODE 1 the dialog shows. An activity that is
                    // already finishing gets no dialog.
                    if (BuildConfig.VERSION_CODE < Integer.parseInt(minVersion.trim()) && !isFinishing()) {
                        new AlertDialog.Builder(BaseActivity.this)
                                .setMessage(R.string.app_version_outdated)
                                .setCancelable(false)
                                .show();
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }
}
