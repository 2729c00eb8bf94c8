/*
 * Wraps the FastAdapter that holds the OrderFastItem rows and adds no rows of its own. It answers
 * the sticky-headers library from those rows. Each row's header id comes from its order number, so
 * an order's rows need to be adjacent to share one header. A header view is bound from the row at
 * the position it is asked for.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.AbstractWrapAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

/**
 * Wraps the order rows and gives them one sticky header per order: its title and date, opening
 * the order's page when clicked.
 */
public class OrderStickyHeaderAdapter extends AbstractWrapAdapter<IItem> implements StickyRecyclerHeadersAdapter<OrderStickyHeaderAdapter.HeaderViewHolder> {

    public OrderStickyHeaderAdapter() {
        super(new ArrayList<IItem>());
    }

    private OrderFastItem getOrderItem(int position) {
        // The cast makes every wrapped row an OrderFastItem, and the position is the wrapped
        // adapter's position.
        return (OrderFastItem) ((FastAdapter) getAdapter()).getItem(position);
    }

    @Override
    public long getHeaderId(int position) {
        String orderNumber = getOrderItem(position).mOrderNumber;
        // The mask turns the int hash into a non-negative long, so a hash of -1 becomes
        // 4294967295. Every row without an order number gets 0.
        return orderNumber == null ? 0 : orderNumber.hashCode() & 0xffffffffL;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_header, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        final OrderFastItem item = getOrderItem(position);
        holder.title.setText(item.mHeaderTitle);
        holder.date.setText(item.mHeaderDate);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is captured at bind time, so a click opens the page of the order the
                // header was bound for. The last argument is false, the flag that TextRowFastItem
                // fills from shouldPass.
                item.mButtonListener.openWebView(item.mHeaderTitle, item.mHeaderUrl, false);
            }
        });
    }

    @Override
    public boolean shouldInsertItemAtPosition(int position) {
        // Returning false here and 0 below means the wrapper inserts nothing, so positions pass
        // through unchanged.
        return false;
    }

    @Override
    public int itemInsertedBeforeCount(int position) {
        return 0;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.order_header_title);
            date = view.findViewById(R.id.order_header_date);
        }
    }
}
