/*
 * Base list screen: onCreateView inflates a shared layout with swipe refresh, recycler, stateful
 * view and progress bar, wires them together, then calls the subclass's refreshData to fill
 * mItemAdapter. Through needRetrieveConnectionManager and needTimerRefresh, subclasses choose
 * whether regained connectivity or a refresh timer also trigger refreshData. The connection helper
 * is attached in onResume and detached in onPause, and the timer's last-update timestamp is
 * carried through the saved-state bundle. It also opens token-carrying web pages and a PDF slider
 * in separate activities.
 */
package com.landaza.generic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.landaza.generic.R;
import com.landaza.generic.activity.PdfSliderActivity;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.interfaces.FragmentListener;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.RetrieveConnectionManager;
import com.landaza.generic.manager.TimerRefreshManager;
import com.landaza.generic.ui.StatefulView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerFragment extends BaseFragment implements ButtonListener, ReconnectionInterface {

    /**
     * Bundle key for the timer's last-update timestamp, written in onSaveInstanceState and read in
     * onViewCreated.
     */
    private static final String TIME_REFRESH = "timeRefresh";
    protected RetrieveConnectionManager mConnectionManager;

    protected FastItemAdapter<IItem> mItemAdapter;
    protected FragmentListener mListener;
    protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected StatefulView mStatefulView;
    protected View mLoadingView;
    protected TimerRefreshManager mTimerRefreshManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The title is only set while the fragment is visible, and onResume repeats the same
        // check.
        if (isVisible() && getActivity() != null) {
            getActivity().setTitle(getTitle());
        }

        View view = inflater.inflate(R.layout.fragment_base, container, false);
        // The helpers are created once and kept in fields, so they survive view recreation.
        if (needRetrieveConnectionManager() && mConnectionManager == null) {
            mConnectionManager = new RetrieveConnectionManager() {
                @Override
                public void connectionRetrieve() {
                    refreshData();
                }
            };
        }
        if (needTimerRefresh() && mTimerRefreshManager == null) {
            mTimerRefreshManager = new TimerRefreshManager() {
                @Override
                public void needToRefresh() {
                    refreshData();
                }
            };
        }
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // initSwipeRefresh runs before mRecyclerView and mStatefulView are looked up. Overrides
        // may only use mSwipeRefreshLayout immediately; the others are available inside listeners
        // that run later.
        initSwipeRefresh();

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mStatefulView = view.findViewById(R.id.stateful_view);
        mLoadingView = view.findViewById(R.id.progress_bar);
        initStatefulView();

        initRecycler();
        // Runs after initRecycler so that mItemAdapter already exists when subclasses fill it.
        refreshData();

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On restore, a timer is created even when needTimerRefresh is false, and it receives the
        // saved timestamp. getLong returns 0 if the key was never written.
        if (savedInstanceState != null) {
            if (mTimerRefreshManager == null) {
                mTimerRefreshManager = new TimerRefreshManager() {
                    @Override
                    public void needToRefresh() {
                        refreshData();
                    }
                };
            }
            mTimerRefreshManager.setLastUpdateTimestamp(savedInstanceState.getLong(TIME_REFRESH));
        }
    }

    public abstract boolean needRetrieveConnectionManager();

    @DrawableRes
    public abstract int getPlaceHolderDrawableRes();

    public abstract boolean withDivider();

    public abstract void dataToItems();

    public abstract boolean needTimerRefresh();

    public abstract String comingFrom();

    /**
     * Default pull-to-refresh simply re-runs refreshData; subclasses may override it.
     */
    protected void initSwipeRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    /**
     * The error and empty states share the subclass's placeholder drawable.
     */
    protected void initStatefulView() {
        mStatefulView.setDataView(mRecyclerView);
        mStatefulView.setSwipeRefreshLayout(mSwipeRefreshLayout);

        // Error
        mStatefulView.setErrorDrawable(getPlaceHolderDrawableRes());
        mStatefulView.setErrorTitle(getString(R.string.networking_noInternet_message));

        // Empty
        mStatefulView.setEmptyDrawable(getPlaceHolderDrawableRes());
        mStatefulView.setEmptyTitle(getString(R.string.error_unknown_message));

        // NoConnection
        mStatefulView.setNoConnectionTitle(getString(R.string.login_signIn));
        mStatefulView.setNoConnectionSubtitle(getString(R.string.login_sign_in_subtitle));

    }

    protected void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setClickable(true);
        // The divider needs a context and follows the layout manager's orientation.
        if (withDivider() && getContext() != null) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()));
        }

        mItemAdapter = new FastItemAdapter<>();
        mItemAdapter.withSelectable(true);

        mRecyclerView.setAdapter(mItemAdapter);
    }

    @Override
    public void setListener(@NonNull FragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void openWebView(String title, String urlWithoutToken, boolean shouldPass) {

        // Unless shouldPass is true, the token and the info parameter are appended, joined with &
        // when a query already exists. Example: "h/p?a=1" becomes "h/p?a=1&token=" plus the token
        // plus "&info=applicationCe". The untouched URL travels alongside as the raw extra.
        String urlWithToken = urlWithoutToken;
        if (!shouldPass) {
            if (urlWithToken.contains("?")) {
                urlWithToken += "&token=";
            } else {
                urlWithToken += "?token=";
            }
            urlWithToken += ConnectionManager.getToken(getContext()) + "&info=applicationCe";
        }

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("OpenWebViewTitleIntent", title);
        intent.putExtra("OpenWebViewUrlWithTokenIntent", urlWithToken);
        intent.putExtra("OpenWebViewUrlRawIntent", urlWithoutToken);
        intent.putExtra("OpenWebiewWithComingFromIntent", comingFrom());
        startActivity(intent);
    }

    @Override
    public void openPDF(int position, List<String> filePaths) {
        // A position past the end logs an empty file name, but the activity is still started with
        // that position.
        String file = filePaths.size() > position ? filePaths.get(position) : "";
        EventLogManager.INSTANCE.logOrdersPdfViewed(file);
        Intent intent = new Intent(getContext(), PdfSliderActivity.class);
        intent.putExtra("Intent.position", position);
        // The cast requires filePaths to be an ArrayList; any other List type throws
        // ClassCastException.
        intent.putStringArrayListExtra("Intent.filePaths", (ArrayList<String>) filePaths);
        startActivity(intent);
    }

    @Override
    public void onSuccess() {
        refreshData();
    }

    @Override
    public void onFailure() {
        // A failed reconnection logs the user out.
        ConnectionManager.logOut(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRetrieveConnectionManager()) {
            if (mConnectionManager == null) {
                mConnectionManager = new RetrieveConnectionManager() {
                    @Override
                    public void connectionRetrieve() {
                        refreshData();
                    }
                };
            }
            // Attached here and detached in onPause, so reconnection callbacks only arrive while
            // the fragment is resumed.
            mConnectionManager.connectListener(getContext());
        }
        if (needTimerRefresh() && mTimerRefreshManager != null) {
            // Refresh is left to the timer manager, which decides from its stored state whether
            // data must be reloaded.
            mTimerRefreshManager.refreshDataIfDirty();
        }
        if (isVisible() && getActivity() != null) {
            getActivity().setTitle(getTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (needRetrieveConnectionManager()) {
            // onResume has already created mConnectionManager whenever this condition holds.
            mConnectionManager.disconnectListener(getContext());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mTimerRefreshManager != null) {
            // The timestamp is saved only when a timer exists; otherwise onViewCreated later reads
            // 0.
            outState.putLong(TIME_REFRESH, mTimerRefreshManager.getLastUpdateTimestamp());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (needTimerRefresh() && mTimerRefreshManager != null) {
            // Tells the timer whether the fragment is currently shown.
            mTimerRefreshManager.setVisible(!hidden);
        }
    }
}
