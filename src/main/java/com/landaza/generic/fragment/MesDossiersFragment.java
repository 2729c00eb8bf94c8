/*
 * Shows the signed-in user's orders as a list with one row per product, grouped under sticky order
 * headers, with a search box in the options menu. refreshData chooses between a no-connection
 * state and a Realm query of orders whose change listener calls dataToItems. dataToItems either
 * starts file downloads and builds rows from copied orders in a background AsyncTask, or picks
 * EMPTY, ERROR or LOADING from OrderSyncManager's sync status. Local broadcasts for order sync
 * updates and connection changes run refreshData again. The search text and keyboard visibility
 * survive recreation through the saved-instance Bundle and are reapplied when the menu is built.
 */
package com.landaza.generic.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.landaza.generic.R;
import com.landaza.generic.fastitem.OrderFastItem;
import com.landaza.generic.fastitem.OrderStickyHeaderAdapter;
import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.interfaces.TicketDownloadCallback;
import com.landaza.generic.manager.BaseSyncManager;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.model.Order;
import com.landaza.generic.model.Product;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.StringUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class MesDossiersFragment extends RecyclerFragment implements StatefulView.StatefulViewListener {

    private View mSearchPlaceHolder;
    private TextView mSearchTextHolder;
    private StickyRecyclerHeadersDecoration mHeadersDecoration;
    private BroadcastReceiver mSyncStatusReceiver;
    private BroadcastReceiver mConnectionReceiver;
    /**
     * Live Realm query of orders. It is null before the first connected refreshData and while the
     * user is disconnected; when non-null, a change listener is attached to it.
     */
    private RealmResults<Order> mOrderResult;
    private SearchView mSearchView;
    /**
     * Current search query. Null means no search is active, which onPostExecute and
     * onCreateOptionsMenu use to decide whether to reapply a filter. It is set on each text change
     * and reset to null by clearSearch.
     */
    private String mSearchString;
    private final String SEARCH_SAVE_STATE = "SearchSaveState";
    private final String KEYBOARD_SAVE_STATE = "KeyboardSaveState";
    /**
     * Restored from KEYBOARD_SAVE_STATE. When false, the restored query is shown without leaving
     * focus in the search field.
     */
    private boolean mShowKeyboard = false;
    /**
     * Read by onPrepareOptionsMenu. showNoConnectionLayout sets it to false while disconnected,
     * which hides the search item.
     */
    private boolean mShouldShowSearchIcon = true;

    public boolean withDivider() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each ORDER_SYNC_UPDATE broadcast runs refreshData again. This lets the screen follow a
        // new sync status, which dataToItems reads for the EMPTY, ERROR and LOADING cases, even
        // when no order changed in Realm.
        mSyncStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshData();
            }
        };

        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only refresh once the stateful view exists.
                if (mStatefulView != null) {
                    refreshData();
                }
            }
        };

        // The receivers are registered in onCreate and removed in onDestroy, so they can fire
        // before onViewCreated has set up the views.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncStatusReceiver,
                    new IntentFilter(OrderSyncManager.ORDER_SYNC_UPDATE));

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver, new IntentFilter(ConnectionManager.USER_CONNECTION_CHANGED));
        }

    }

    @Override
    public void onDestroy() {
        if (getContext() != null) {
            if (mSyncStatusReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncStatusReceiver);
                mSyncStatusReceiver = null;
            }

            if (mConnectionReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
        }
        // Detaching the Realm listener stops a later order change from calling dataToItems on a
        // destroyed fragment.
        if (mOrderResult != null) {
            mOrderResult.removeAllChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public boolean needTimerRefresh() {
        return false;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_dossier_new;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The saved search and keyboard flags are read back here, and onCreateOptionsMenu uses
        // both. A null saved search leaves mSearchString unchanged.
        if (savedInstanceState != null) {
            String saveSearch = savedInstanceState.getString(SEARCH_SAVE_STATE);
            if (saveSearch != null) {
                mSearchString = saveSearch;
            }
            mShowKeyboard = savedInstanceState.getBoolean(KEYBOARD_SAVE_STATE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchPlaceHolder = view.findViewById(R.id.search_place_holder);
        mSearchTextHolder = view.findViewById(R.id.search_text_view);

        // Routes StatefulView callbacks, such as onConnectionBtnClick, to this fragment.
        mStatefulView.setListener(this);
    }

    @NonNull
    @Override
    public String getTitle() {
        // Use isAdded as getString will crash if called from a detached fragment.
        return isAdded() ? getString(R.string.tabBar_title_myFiles) : "";
    }

    @Override
    protected void initStatefulView() {
        super.initStatefulView();

        mStatefulView.setEmptyTitle(getString(R.string.myFiles_noData));
    }

    @Override
    protected void initRecycler() {
        // Sticky header adapter
        final OrderStickyHeaderAdapter stickyHeaderAdapter = new OrderStickyHeaderAdapter();

        mItemAdapter = new FastItemAdapter<>();
        mItemAdapter.withSelectable(true);

        // We add a predicate to control what item is eligible for filter or not.
        mItemAdapter.withFilterPredicate(new IItemAdapter.Predicate<IItem>() {
            @Override
            public boolean filter(IItem item, CharSequence constraint) {
                // Each item stores the latest constraint through withSearchString; clearSearch
                // later resets it to an empty string.
                String constraintString = constraint.toString();
                // Save new search in item for future filtering
                OrderFastItem orderFastItem = (OrderFastItem) item;
                orderFastItem.withSearchString(constraintString);
                return isItemEligibleForFiltering(orderFastItem, constraintString);
            }
        });
        mHeadersDecoration = new StickyRecyclerHeadersDecoration(stickyHeaderAdapter);

        // Invalidate sticky headers when adapter data changes
        stickyHeaderAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mHeadersDecoration.invalidateHeaders();
            }
        });

        // Create a OnItemTouchListener
        final StickyRecyclerHeadersTouchListener touchListener =
                new StickyRecyclerHeadersTouchListener(mRecyclerView, mHeadersDecoration);

        // StickyRecyclerHeadersDecoration draws the headers instead of adding them as child views,
        // so this touch listener catches clicks on them and forwards each one with performClick.
        touchListener.setOnHeaderClickListener(

                new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
                    @Override
                    public void onHeaderClick(View header, int position, long headerId) {
                        // Dispatch click to the header view
                        header.performClick();
                    }
                });

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setClickable(true); // Allow recycler sticky listener click
        // The sticky header adapter wraps the item adapter, so it sees the same rows and can
        // compute a header for each position.
        mRecyclerView.setAdapter(stickyHeaderAdapter.wrap(mItemAdapter));
        mRecyclerView.addItemDecoration(mHeadersDecoration);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.addOnItemTouchListener(touchListener);
    }

    @Override
    public void refreshData() {
        // If user is not connected, we set the state to NO_CONNECTION
        if (!ConnectionManager.isUserConnected(getContext())) {
            if (mOrderResult != null) {
                // While disconnected, Realm changes must not rebuild the list over the
                // no-connection state. The next connected refreshData queries again.
                mOrderResult.removeAllChangeListeners();
                mOrderResult = null;
            }
            showNoConnectionLayout(true);
        } else {
            showNoConnectionLayout(false);
            if (mOrderResult == null) {
                // The query is created once per sign-in and reused. Its change listener rebuilds
                // the rows on every Realm update to the orders.
                mOrderResult = RealmManager.getOrders();
                // Get notified on realm change
                mOrderResult.addChangeListener(new RealmChangeListener<RealmResults<Order>>() {
                    @Override
                    public void onChange(@NonNull RealmResults<Order> element) {
                        dataToItems();
                    }
                });
            }
            // Rows are rebuilt on every connected call, not only when the query is first created,
            // so a sync broadcast with no data change still updates the displayed state.
            dataToItems();
        }
    }

    @Override
    protected void initSwipeRefresh() {
        // init swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // launch order sync process
                OrderSyncManager.getInstance().synchronize(getActivity(), true, new SyncCallback() {
                    @Override
                    public void updateUI() {
                        // Fragment is detached from activity
                        if (!isAdded()) {
                            return;
                        }
                        // The failure toast appears only while rows are visible; in the other
                        // states the stateful view itself shows the status chosen by dataToItems.
                        if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED
                                && mStatefulView.getState() == StatefulView.State.DATA) {
                            Toast.makeText(getContext(), R.string.networking_noInternet_message, Toast.LENGTH_SHORT).show();
                        }
                        // Stopping the spinner matters beyond the visuals: dataToItems skips its
                        // LOADING branch while swipe refresh is active.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * The branch order matters: having orders, or being disconnected, takes priority over the sync
     * status, so a failed sync with stored orders still fills the list. For example, 3 orders with
     * status FAILED fill the list, and 0 orders with FAILED give ERROR. With 0 orders, IN_PROGRESS
     * and the swipe spinner running, the state is left as it is.
     */
    @Override
    public void dataToItems() {
        // Fragment is detached, nothing to display.
        if (getContext() == null) {
            return;
        }

        // if there are orders or the user is not connected, fill the adapter
        if ((mOrderResult != null && !mOrderResult.isEmpty()) || !ConnectionManager.isUserConnected(getContext())) {
            // If some tickets are not downloaded, we download them
            downloadFiles();
            // copyFromRealm returns detached copies, so FillAdapterAsync can read them on its
            // worker thread; managed Realm objects are bound to the thread of their Realm
            // instance.
            new FillAdapterAsync().execute(RealmManager.getRealmSharedInstance().copyFromRealm(mOrderResult));
        } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK) {
            // Sync succeeded but there is no order
            mStatefulView.setState(StatefulView.State.EMPTY);
        } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
            // show error message
            mStatefulView.setState(StatefulView.State.ERROR);
        } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.IN_PROGRESS
                && !mSwipeRefreshLayout.isRefreshing()) {
            // Show Loader
            mStatefulView.setState(StatefulView.State.LOADING);
        }
    }

    //////////////////////////////////////////
    /////////////////// MENU /////////////////
    //////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        // set up search view
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            // The SearchView is the action view of item_search, inflated from R.menu.search just
            // above.
            mSearchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Integer.MAX_VALUE lets the expanded field use the full toolbar width instead of the
            // SearchView default maximum.
            mSearchView.setMaxWidth(Integer.MAX_VALUE);

            // listening to search query text change
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to SearchView's default handling, since
                    // filtering already runs on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Each keystroke stores the query and filters again, so a later rebuild or a
                    // recreation reapplies the text the user typed.
                    mSearchString = query;
                    filter(query);
                    return true;
                }
            });
            mSearchView.setSubmitButtonEnabled(false);

            // Restore a previous search, if any.
            if (mSearchString != null) {
                // setIconified(false) expands the field before the text is restored. setQuery with
                // submit false only fills in the text, which reaches onQueryTextChange and
                // therefore filter.
                mSearchView.setIconified(false);
                mSearchView.setQuery(mSearchString, false);
                if (!mShowKeyboard) {
                    // Without clearFocus, the expanded field would keep focus and could bring up
                    // the keyboard even though it was hidden when the state was saved.
                    mSearchView.clearFocus();
                }
            }
        }
    }

    // Called when the menu is prepared, each time invalidateOptionsMenu is called.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // showNoConnectionLayout invalidates the menu, so this runs again each time the connection
        // state changes.
        menu.findItem(R.id.item_search).setVisible(mShouldShowSearchIcon);
    }

    @Override
    public String comingFrom() {
        return "coming.from.orders";
    }

    // Used to save search
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        if (getActivity() != null) {
            // isAcceptingText reports whether an input method is connected to a text field; it
            // serves as the hint that the keyboard was open.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean keyboardIsShown = inputManager.isAcceptingText();
            outState.putBoolean(KEYBOARD_SAVE_STATE, keyboardIsShown);
            // The search string is written even when null; in that case onCreateView leaves
            // mSearchString as it is.
            outState.putString(SEARCH_SAVE_STATE, mSearchString);
        }

        super.onSaveInstanceState(outState);
    }

    //////////////////////////////////////////
    /////////////// LISTENERS ////////////////
    //////////////////////////////////////////

    @Override
    public void onConnectionBtnClick() {
        // Guarded because mListener may be null; login is requested with a null argument.
        if (mListener != null) {
            mListener.callLoginForResult(null);
        }
    }

    //////////////////////////////////////////
    ////////////// NO CONNECTION /////////////
    //////////////////////////////////////////

    private void showNoConnectionLayout(boolean result) {

        // should show only search icon when connected
        mShouldShowSearchIcon = !result;

        // prepare options menu.
        if (getActivity() != null) {
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again with the new value of
            // mShouldShowSearchIcon.
            getActivity().invalidateOptionsMenu();
        }

        // Only the disconnected case sets a state here; when connected, refreshData goes on to
        // dataToItems, which picks the state.
        if (result) {
            mStatefulView.setState(StatefulView.State.NO_CONNECTION);
        }
    }

    //////////////////////////////////////////
    //////////////// SEARCH //////////////////
    //////////////////////////////////////////

    private void filter(final String textToFilter) {

        // The constraint is lowercased and passed through StringUtils.removeDiacriticalMarks,
        // while the message quotes the raw text. For example, typing Paris filters with paris, and
        // the message reads the common_noResults string followed by "Paris" in quotes.
        final String trimResult = StringUtils.removeDiacriticalMarks(textToFilter.toLowerCase());
        final String noResults = getString(R.string.common_noResults) + " " + "\"" + textToFilter + "\"";
        // The message is set before filtering, but mSearchPlaceHolder only becomes visible if
        // onFilterComplete reports 0 results.
        mSearchTextHolder.setText(noResults);

        // Android's Filter runs asynchronously; the listener receives the number of remaining
        // items when it finishes.
        mItemAdapter.getItemFilter().filter(trimResult, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                showPlaceHolderIfNeeded(i, textToFilter);
            }
        });
    }

    // Resets the search state of every item and clears the saved search string.
    private void clearSearch() {
        // Reset search string for next search
        for (IItem item : mItemAdapter.getAdapterItems()) {
            ((OrderFastItem) item).withSearchString("");
        }
        // An empty constraint makes the adapter show the full list again.
        mItemAdapter.filter("");
        // Null marks that no search is active, so a later onPostExecute uses setNewList instead of
        // filtering again.
        mSearchString = null;
    }

    private void showPlaceHolderIfNeeded(int resultCount, String textFilter) {
        // For example, a search matching no row gives 0, which shows the placeholder; 4 matches
        // hide it.
        if (resultCount == 0) {
            mSearchPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            mSearchPlaceHolder.setVisibility(View.GONE);
        }

        // clear search result to display whole list when search is erased
        if (textFilter.equals("")) {
            // An empty query means the user erased the text, so the items are reset and the search
            // is forgotten.
            clearSearch();
        }

        // set invalid sticky header and recall refresh.
        mHeadersDecoration.invalidateHeaders();
    }

    // Returns true when neither the header title nor the title contains the search text.
    private boolean isItemEligibleForFiltering(OrderFastItem item, String textToFilter) {
        // The constraint arrives from filter() already lowercased and stripped of diacritical
        // marks. Only the two treated title fields are matched, not the order number or the date.
        return !item.mHeaderTitleTreated.toLowerCase().contains(textToFilter.toLowerCase())
                && !item.mTitleTreated.toLowerCase().contains(textToFilter.toLowerCase());
    }

    /**
     * Builds one OrderFastItem per product of each order on a background thread, then installs the
     * rows on the main thread.
     */
    private class FillAdapterAsync extends AsyncTask<List<Order>, Void, List<IItem>> {

        @Override
        protected List<IItem> doInBackground(List<Order>... params) {
            // Identifiers start at 0 and keep counting across all orders, so they are unique
            // within one build. For example, orders with 2 and 1 products get identifiers 0, 1 and
            // 2.
            long identifier = 0;
            List<IItem> items = new ArrayList<>();
            for (Order order : params[0]) {
                for (Product product : order.getProducts()) {
                    // Each row carries its product's label and download URLs plus its order's
                    // number, name, date and url, so all rows of one order share the same header
                    // data.
                    items.add(new OrderFastItem()
                            .withTitle(product.getLabel())
                            .withTickets(product.getDownloadEBilletsUrls())
                            .withButtonListener(MesDossiersFragment.this)
                            .withOrderNumber(order.getOrderNumber())
                            .withHeaderTitle(order.getOrderName(getContext()))
                            .withHeaderDate(order.getDate())
                            .withHeaderUrl(order.getUrl())
                            .withIdentifier(identifier));
                    identifier++;
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<IItem> items) {
            super.onPostExecute(items);

            // During a search, the new rows replace the filter's stored original list and the
            // current query is applied again, so the results stay filtered. Without a search, the
            // rows replace the list directly.
            if (mSearchString != null) {
                ((ItemAdapter.ItemFilter) mItemAdapter.getItemFilter()).clear();
                ((ItemAdapter.ItemFilter) mItemAdapter.getItemFilter()).add(items);
                filter(mSearchString);
            } else {
                mItemAdapter.setNewList(items);
            }

            // Switching to DATA needs at least one row; an empty list leaves the current state
            // unchanged.
            if (mStatefulView.getState() != StatefulView.State.DATA && !items.isEmpty()) {
                mStatefulView.setState(StatefulView.State.DATA);
            }
        }
    }


    /**
     * Passes every URL from getDownloadEBilletsUrls, for every product of every order, to
     * TicketDownloadManager.download. Each done callback notifies the adapter so the rows can
     * redraw. This runs from dataToItems each time the rows are rebuilt.
     */
    private void downloadFiles() {
        for (Order order : mOrderResult) {
            for (Product product : order.getProducts()) {
                for (String ticketUrl : product.getDownloadEBilletsUrls()) {
                    if (getContext() != null) {
                        TicketDownloadManager.download(getContext(), ticketUrl, new TicketDownloadCallback() {
                            @Override
                            public void done() {
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    }
}
