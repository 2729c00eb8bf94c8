/*
 * List item with the edit-info label; withOnClickListener stores the click handler in the field
 * inherited from UserActionFastItem, and getType gives the item its own type id.
 */
package com.landaza.generic.fastitem;

import android.content.Context;
import android.view.View;

import com.landaza.generic.R;

public class UserModifiyInfoFastItem extends UserActionFastItem<UserModifiyInfoFastItem> {

    /**
     * Returns this so the call can be chained after construction.
     */
    public UserModifiyInfoFastItem withOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    String getText(Context context) {
        return context.getString(R.string.myProfile_edit_info);
    }

    @Override
    public int getType() {
        return R.id.item_type_user_modify_info;
    }
}
