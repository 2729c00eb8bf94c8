/*
 * List item with the logout label; withLogout stores the click handler in the field inherited from
 * UserActionFastItem, and getType gives the item its own type id.
 */
package com.landaza.generic.fastitem;

import android.content.Context;
import android.view.View;

import com.landaza.generic.R;

public class UserLogoutFastItem extends UserActionFastItem<UserLogoutFastItem> {

    /**
     * Returns this so the call can be chained after construction.
     */
    public UserLogoutFastItem withLogout(View.OnClickListener logout) {
        mOnClickListener = logout;
        return this;
    }

    @Override
    String getText(Context context) {
        return context.getString(R.string.myProfile_logout_title);
    }

    @Override
    public int getType() {
        return R.id.item_type_user_logout;
    }
}
