/*
 * Base of the clickable text rows. Subclasses supply the title, text and URL and may override the
 * pass flag, and bindView puts them on item_text_row. The self-bounded Item type lets withOnClick
 * return the subclass, so chained setters keep their type.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.utils.StringUtils;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * A row with a title and a text that opens its page in the web view when clicked.
 */
public abstract class TextRowFastItem<Item extends TextRowFastItem<Item>> extends AbstractItem<Item, TextRowFastItem.ViewHolder> {
    protected ButtonListener mButtonListener;

    abstract String getTitle();

    abstract String getText();

    abstract String getUrl();

    /**
     * Defaults to false; subclasses override it to send true to openWebView.
     */
    boolean shouldPass() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public Item withOnClick(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
        return (Item) this;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_text_row;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(getTitle());
        holder.text.setText(getText());
        // An empty text collapses its view, so the row shows only the title.
        holder.text.setVisibility(StringUtils.isEmpty(getText()) ? View.GONE : View.VISIBLE);
        // The listener is replaced with null, not left in place, when there is no URL or listener,
        // so a recycled view doesn't keep the click of the row it showed before.
        holder.itemView.setOnClickListener(StringUtils.isEmpty(getUrl()) || mButtonListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonListener.openWebView(getTitle(), getUrl(), shouldPass());
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            text = view.findViewById(R.id.item_text);
        }
    }
}
