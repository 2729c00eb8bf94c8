/*
 * Base of the one-line account-tab rows. Subclasses give the text from a Context, and bindView
 * sets that text on the row's TextView together with mOnClickListener.
 */
package com.landaza.generic.fastitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * A one-line row of the account tab, clickable when it has a click listener.
 */
public abstract class UserActionFastItem<Item extends UserActionFastItem<Item>> extends AbstractItem<Item, UserActionFastItem.ViewHolder> {
    protected View.OnClickListener mOnClickListener;

    abstract String getText(Context context);

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_action;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.text.setText(getText(holder.itemView.getContext()));
        // Setting the listener, even to null, replaces any listener from a recycled view.
        // setOnClickListener always makes a view clickable, so the next line is what turns a row
        // without a listener back to inert.
        holder.text.setOnClickListener(mOnClickListener);
        holder.text.setClickable(mOnClickListener != null);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.user_action_text);
        }
    }
}
