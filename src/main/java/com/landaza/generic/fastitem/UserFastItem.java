/*
 * One account-tab section: a title, then one line inflated from item_user_data for each Data entry
 * whose text is not empty. The inflater, title and data come through chained setters before
 * FastAdapter binds the row.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaza.generic.R;
import com.landaza.generic.model.Data;
import com.landaza.generic.utils.StringUtils;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the account tab: its title, then one line per entry that has text.
 */
public class UserFastItem extends AbstractItem<UserFastItem, UserFastItem.ViewHolder> {
    /**
     * Must be set before binding, since bindView inflates every data line with it.
     */
    private LayoutInflater mInflater;
    private String mTitle;
    private List<Data> mData = new ArrayList<>();

    public UserFastItem withInflater(LayoutInflater inflater) {
        mInflater = inflater;
        return this;
    }

    public UserFastItem withTitle(String title) {
        mTitle = title;
        return this;
    }

    public UserFastItem withData(List<Data> data) {
        mData = data;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_user_section;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_section;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(mTitle);
        // Recycled views keep the lines of the section they showed before, so the container is
        // emptied first.
        holder.rows.removeAllViews();
        for (Data data : mData) {
            // An entry with no text is skipped, title included, so three entries with one empty
            // text give two lines.
            if (StringUtils.isEmpty(data.getText())) {
                continue;
            }
            // Inflated against the rows container with attach set to false, so it takes its layout
            // parameters from that container and is attached only by addView below.
            View row = mInflater.inflate(R.layout.item_user_data, holder.rows, false);
            TextView title = row.findViewById(R.id.user_data_title);
            title.setText(data.getTitle());
            title.setVisibility(StringUtils.isEmpty(data.getTitle()) ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.user_data_text)).setText(data.getText());
            holder.rows.addView(row);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final LinearLayout rows;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.user_section_title);
            rows = view.findViewById(R.id.user_section_rows);
        }
    }
}
