/*
 * A list row for one product of an order, built through chained with-setters and bound by
 * FastAdapter through ViewHolder. The header fields are repeated on every row of the order, so
 * OrderStickyHeaderAdapter can read them from any position. The lower-cased copies kept beside the
 * titles are the values the search compares. At bind time each ticket name is mapped to a local
 * file through TicketDownloadManager, and every file that exists gets a numbered button that hands
 * the whole list to the ButtonListener.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.utils.StringUtils;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One product of an order, with a button per downloaded ticket. The order's header title, date
 * and page go to OrderStickyHeaderAdapter.
 */
public class OrderFastItem extends AbstractItem<OrderFastItem, OrderFastItem.ViewHolder> {
    public String mTitle;
    public String mHeaderTitle;
    public String mHeaderDate;
    public String mHeaderUrl;
    /**
     * Rows that carry the same order number get the same sticky header id.
     */
    public String mOrderNumber;
    public String mSearchString = "";
    /**
     * The titles lower-cased and without accents, as the search compares them.
     */
    public String mTitleTreated = "";
    public String mHeaderTitleTreated = "";
    public ButtonListener mButtonListener;
    /**
     * Starts empty, so a row bound without tickets adds no buttons.
     */
    private List<String> mTickets = new ArrayList<>();

    public OrderFastItem withTitle(String title) {
        mTitle = title;
        // The treated copy is refreshed in the same setter, so it never falls behind the title.
        mTitleTreated = treat(title);
        return this;
    }

    public OrderFastItem withTickets(List<String> tickets) {
        mTickets = tickets;
        return this;
    }

    public OrderFastItem withButtonListener(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
        return this;
    }

    public OrderFastItem withOrderNumber(String orderNumber) {
        mOrderNumber = orderNumber;
        return this;
    }

    public OrderFastItem withHeaderTitle(String headerTitle) {
        mHeaderTitle = headerTitle;
        mHeaderTitleTreated = treat(headerTitle);
        return this;
    }

    public OrderFastItem withHeaderDate(String headerDate) {
        mHeaderDate = headerDate;
        return this;
    }

    public OrderFastItem withHeaderUrl(String headerUrl) {
        mHeaderUrl = headerUrl;
        return this;
    }

    public OrderFastItem withSearchString(String searchString) {
        mSearchString = searchString;
        return this;
    }

    private static String treat(String text) {
        // Null gives the empty string, so a row without a title still compares as empty instead of
        // failing.
        return text == null ? "" : StringUtils.removeDiacriticalMarks(text.toLowerCase());
    }

    @Override
    public int getType() {
        return R.id.item_type_order;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_order;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(mTitle);
        // Views are recycled, so buttons left from a previously bound row are cleared before the
        // new ones are added.
        holder.tickets.removeAllViews();

        // Only downloaded tickets get a button; each opens the slider on all of them.
        final ArrayList<String> filePaths = new ArrayList<>();
        for (String ticket : mTickets) {
            File file = TicketDownloadManager.getTicketFile(holder.itemView.getContext(), ticket);
            // Numbering and positions count only existing files. With tickets a, b and c where
            // only a and c exist, the buttons read 1 and 2, and position 1 refers to c.
            if (file.exists()) {
                filePaths.add(file.getPath());
            }
        }
        for (int i = 0; i < filePaths.size(); i++) {
            // Copied to a final local because the listener captures it, while the loop variable
            // keeps changing.
            final int position = i;
            Button button = new Button(holder.itemView.getContext());
            // The label counts from 1, while the position handed to the listener stays 0-based.
            button.setText(holder.itemView.getContext().getString(R.string.myFiles_ticket, i + 1));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButtonListener.openPDF(position, filePaths);
                }
            });
            holder.tickets.addView(button);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final LinearLayout tickets;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.order_title);
            tickets = view.findViewById(R.id.order_tickets);
        }
    }
}
