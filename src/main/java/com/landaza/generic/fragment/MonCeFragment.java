/*
 * Shows CeMenuPage entries fetched from a REST endpoint as a list of clickable CeMenuPageItem
 * rows. refreshData first gets a Retrofit instance from MyRetrofit. makeRefreshDataCall then
 * requests the pages with the user's bearer token and updates mCeMenuPageList, the connection
 * manager and the refresh timer. dataToItems turns the cached list into rows or shows an error
 * state. The list is stored in the saved-instance Bundle across recreation, and connection-change
 * broadcasts start a new refresh.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.mikepenz.fastadapter.IItem;
import com.landaza.generic.R;
import com.landaza.generic.fastitem.CeMenuPageItem;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.CeMenuPage;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.LoggerUtils;
import com.landaza.generic.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MonCeFragment extends RecyclerFragment {

    private BroadcastReceiver mConnectionReceiver;
    /**
     * The last list received from the server, or the one restored from saved state. It is kept
     * when a later request fails, so its rows can still be shown.
     */
    private List<CeMenuPage> mCeMenuPageList;
    private final String DATA = "data";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only refresh once the stateful view exists.
                if (mStatefulView != null) {
                    refreshData();
                }
            }
        };

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver, new IntentFilter(ConnectionManager.USER_CONNECTION_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        if (mConnectionReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public String getTitle() {
        // Use isAdded as getString will crash if called from a detached fragment.
        return isAdded() ? getString(R.string.tabBar_title_myBusinessCommitee) : "";
    }

    @Override
    public boolean withDivider() {
        return true;
    }

    /**
     * Unlike MesDossiersFragment, this screen returns true for timer refresh and for the
     * connection manager; makeRefreshDataCall uses both mTimerRefreshManager and
     * mConnectionManager.
     */
    @Override
    public boolean needTimerRefresh() {
        return true;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_mon_ce_new;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the menu page list saved before recreation.
        if (savedInstanceState != null) {
            mCeMenuPageList = savedInstanceState.getParcelableArrayList(DATA);
        }
    }

    @Override
    public void refreshData() {
        // Show loading during data retrieval, unless swipe refresh already shows progress.
        if (!mSwipeRefreshLayout.isRefreshing() && NetworkUtils.isConnected(getContext())){
            mStatefulView.setState(StatefulView.State.LOADING);
        }

        // MyRetrofit delivers the instance through a callback, so the fragment may already be
        // detached when either branch runs.
        MyRetrofit.getInstance(getContext(), new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                // Fragment is detached from activity, so we cancel refresh
                if (!isAdded()) {
                    return;
                }

                RestService restService = retrofit.create(RestService.class);
                makeRefreshDataCall(restService);
            }

            @Override
            public void onFailure(String errorMessage) {
                // Fragment is detached from activity, so we cancel refresh
                if (!isAdded()) {
                    return;
                }

                // The failure is reported to the connection manager, then dataToItems shows any
                // cached pages or the ERROR state.
                mConnectionManager.reloadWithFailure();

                if (mSwipeRefreshLayout.isRefreshing()) {
                    Toast.makeText(getContext(), R.string.networking_noInternet_message, Toast.LENGTH_SHORT).show();
                }
                dataToItems();
            }
        });
    }

    private void makeRefreshDataCall(final RestService restService) {
        // The request is authorized with the user's bearer token, and each callback first checks
        // isAdded because the response can arrive after the fragment has left.
        restService.getCeMenuPages(ConnectionManager.getBearerToken(getContext())).enqueue(new Callback<List<CeMenuPage>>() {
            @Override
            public void onResponse(@NonNull Call<List<CeMenuPage>> call, @NonNull Response<List<CeMenuPage>> response) {

                if (!isAdded()) {
                    return;
                }

                LoggerUtils.logCallAndResponse(call, response);

                if (response.isSuccessful()) {
                    mConnectionManager.reloadWithSuccess();

                    // Notify timer that data has been updated
                    mTimerRefreshManager.dataHaveBeenUpdated();

                    // Keep the cached list if it is the same as the downloaded one.
                    if (mCeMenuPageList != null && mCeMenuPageList.equals(response.body())) {
                        dataToItems();
                    } else {
                        // A different or new body replaces the cache; both branches then rebuild
                        // the rows.
                        mCeMenuPageList = response.body();
                        dataToItems();
                    }
                } else if (response.code() == 401) {
                    // HTTP 401 means the token was rejected. ConnectionManager.tryReconnect is
                    // handed this fragment, and no rows are rebuilt here.
                    ConnectionManager.tryReconnect(getContext(), MonCeFragment.this);
                } else {
                    // response was not successful and no cached data
                    if (mCeMenuPageList == null || mCeMenuPageList.isEmpty()) {
                        // With no cache, other HTTP errors show EMPTY, whereas a network failure
                        // shows ERROR through dataToItems.
                        mStatefulView.setState(StatefulView.State.EMPTY);
                    } else {
                        dataToItems();
                    }
                }
            }

            // Call failure (no connection?)
            @Override
            public void onFailure(@NonNull Call<List<CeMenuPage>> call, @NonNull Throwable t) {
                // Fragment is detached from activity, so we cancel refresh
                if (!isAdded()) {
                    return;
                }

                LoggerUtils.logCallAndThrowable(call, t);

                mConnectionManager.reloadWithFailure();

                if (mSwipeRefreshLayout.isRefreshing()) {
                    Toast.makeText(getContext(), R.string.networking_noInternet_message, Toast.LENGTH_SHORT).show();
                }
                dataToItems();
            }
        });
    }

    @Override
    public void dataToItems() {
        // For example, 3 pages give rows with identifiers 0, 1 and 2 and the DATA state; a null or
        // empty list gives ERROR.
        if (mCeMenuPageList != null && !mCeMenuPageList.isEmpty()) {
            long identifier = 0;

            List<IItem> items = new ArrayList<>();
            for (CeMenuPage dataList : mCeMenuPageList) {
                items.add(new CeMenuPageItem()
                        .withCeMenuPage(dataList)
                        .withOnClick(this)
                        .withIdentifier(identifier));
                identifier++;
            }

            mItemAdapter.setNewList(items);
            mStatefulView.setState(StatefulView.State.DATA);
        } else {
            mStatefulView.setState(StatefulView.State.ERROR);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save data so it can be restored on configuration change.
        if (mCeMenuPageList != null && !mCeMenuPageList.isEmpty()) {
            outState.putParcelableArrayList(DATA, (ArrayList<? extends Parcelable>) mCeMenuPageList);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public String comingFrom() {
        return "coming.from.activities";
    }

}
