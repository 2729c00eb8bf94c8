/*
 * An account-tab row whose text is this build's version name formatted into app_version_title; it
 * binds through UserActionFastItem.
 */
package com.landaza.generic.fastitem;

import android.content.Context;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;

public class AppVersionFastItem extends UserActionFastItem<AppVersionFastItem> {

    @Override
    String getText(Context context) {
        return context.getString(R.string.app_version_title, BuildConfig.VERSION_NAME);
    }

    @Override
    public int getType() {
        return R.id.item_type_app_version;
    }
}
