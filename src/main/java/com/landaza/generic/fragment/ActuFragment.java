/*
 * Drives a news tab: it fetches a home page header, then a list of info flashes, over Retrofit,
 * and shows a header item followed by one item per flash. refreshData gets a Retrofit instance,
 * makeRefreshDataCall asks for the header with the bearer token, and on success getInfoFlashes
 * chains the second request. While the fragment is still added, each callback ends in dataToItems
 * or in a reconnect attempt on 401. The two model fields are shared by all callbacks, survive
 * recreation through onSaveInstanceState and onViewCreated, and are not cleared on failure, so the
 * last data stays on screen. A local receiver registered in onCreate and removed in onDestroy
 * triggers a refresh when the user connection changes.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.landaza.generic.R;
import com.landaza.generic.fastitem.HeaderFastItem;
import com.landaza.generic.fastitem.InfoFashFastItem;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.HomePageHeader;
import com.landaza.generic.model.InfoFlash;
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

public class ActuFragment extends RecyclerFragment {

    /**
     * Bundle keys pairing onSaveInstanceState with the restore in onViewCreated.
     */
    private static final String HEADER = "header";
    private static final String INFO_FLASH = "infoflash";

    /**
     * Set to null after unregistering, so a later onDestroy does not unregister it twice.
     */
    private BroadcastReceiver mConnectionReceiver;
    /**
     * Kept across failed requests; dataToItems renders whatever these two fields hold at the time.
     */
    private HomePageHeader mHomePageHeader;
    private List<InfoFlash> mInfoFlashList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reload the news once the user has logged out
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refreshData sets states on mStatefulView, so the refresh only runs once that
                // view is set.
                if (mStatefulView != null) {
                    refreshData();
                }
            }
        };

        // Without a context the receiver is not registered, and connection changes are then never
        // heard.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mConnectionReceiver, new IntentFilter(ConnectionManager.USER_CONNECTION_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        if (mConnectionReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing key gives null, as with an empty flash list, which is never saved.
        if (savedInstanceState != null) {
            mHomePageHeader = savedInstanceState.getParcelable(HEADER);
            mInfoFlashList = savedInstanceState.getParcelableArrayList(INFO_FLASH);
        }
    }

    @Override
    public void refreshData() {
        // The full loading state is skipped during a pull to refresh, so the swipe spinner is not
        // doubled, and offline, so cached data stays visible.
        if (!mSwipeRefreshLayout.isRefreshing() && NetworkUtils.isConnected(getContext()))
            mStatefulView.setState(StatefulView.State.LOADING);

        MyRetrofit.getInstance(getContext(), new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                // Callbacks arrive asynchronously and may land after the fragment is detached,
                // when getContext and the views can no longer be used.
                if (!isAdded()) return;

                makeRefreshDataCall(retrofit.create(RestService.class));
            }

            @Override
            public void onFailure(String reason) {
                if (!isAdded()) return;

                // Failing to build Retrofit is handled like a network failure. The toast shows
                // only for a user-started pull to refresh.
                mConnectionManager.reloadWithFailure();

                if (mSwipeRefreshLayout.isRefreshing())
                    Toast.makeText(getContext(), R.string.networking_noInternet_message,
                            Toast.LENGTH_SHORT).show();

                dataToItems();
            }
        });
    }

    private void makeRefreshDataCall(final RestService service) {
        service.getHomePage(ConnectionManager.getBearerToken(getContext()))
                .enqueue(new Callback<HomePageHeader>() {
                    @Override
                    public void onResponse(@NonNull Call<HomePageHeader> call,
                                           @NonNull Response<HomePageHeader> response) {
                        if (!isAdded()) return;
                        LoggerUtils.logCallAndResponse(call, response);
                        // We have internet
                        mConnectionManager.reloadWithSuccess();
                        mTimerRefreshManager.dataHaveBeenUpdated();

                        if (response.isSuccessful()) {
                            mHomePageHeader = response.body();
                            // The header is stored before the flash request, so if that request
                            // fails the new header is shown with the old flashes.
                            getInfoFlashes(service, response.body());
                        } else {
                            // A 401 hands this fragment to tryReconnect instead of rendering.
                            // Other error codes render the cached data.
                            if (response.code() == 401)
                                ConnectionManager.tryReconnect(getContext(), ActuFragment.this);
                            else
                                dataToItems();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<HomePageHeader> call, @NonNull Throwable t) {
                        if (!isAdded()) return;

                        LoggerUtils.logCallAndThrowable(call, t);
                        mConnectionManager.reloadWithFailure();

                        if (mSwipeRefreshLayout.isRefreshing())
                            Toast.makeText(getContext(), R.string.networking_noInternet_message,
                                    Toast.LENGTH_SHORT).show();

                        dataToItems();
                    }
                });
    }

    private void getInfoFlashes(RestService service, final HomePageHeader headerResult) {
        // The bearer token needs a context, so without one the second request is skipped and only
        // the stored data is shown.
        if (getContext() == null) {
            dataToItems();
            return;
        }

        service.getInfoFlashes(ConnectionManager.getBearerToken(getContext()))
                .enqueue(new Callback<List<InfoFlash>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<InfoFlash>> call,
                                           @NonNull Response<List<InfoFlash>> response) {
                        if (!isAdded()) return;
                        LoggerUtils.logCallAndResponse(call, response);

                        if (response.isSuccessful()) {
                            // We have internet
                            mConnectionManager.reloadWithSuccess();
                            mTimerRefreshManager.dataHaveBeenUpdated();

                            // Both branches render. The comparison only decides whether the stored
                            // flash list is replaced by the new body.
                            if (mHomePageHeader != null && mInfoFlashList != null &&
                                    mHomePageHeader.equals(headerResult) &&
                                    mInfoFlashList.equals(response.body()))
                                dataToItems();
                            else {
                                mInfoFlashList = response.body();
                                dataToItems();
                            }
                        } else {
                            if (response.code() == 401)
                                ConnectionManager.tryReconnect(getContext(), ActuFragment.this);
                            else
                                dataToItems();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<InfoFlash>> call, @NonNull Throwable t) {
                        if (!isAdded()) return;

                        LoggerUtils.logCallAndThrowable(call, t);

                        mConnectionManager.reloadWithFailure();

                        if (mSwipeRefreshLayout.isRefreshing())
                            Toast.makeText(getContext(), R.string.networking_noInternet_message,
                                    Toast.LENGTH_SHORT).show();

                        dataToItems();
                    }
                });
    }

    @Override
    public void dataToItems() {
        // The error state is shown only when there is no header and no flash. For example, a null
        // header with two flashes still renders a header item followed by items 1 and 2.
        if (mHomePageHeader == null && (mInfoFlashList == null || mInfoFlashList.isEmpty()))
            mStatefulView.setState(StatefulView.State.ERROR);
        else {
            List items = new ArrayList<>();

            // The header item always comes first with identifier 0, even when its header is null.
            items.add(new HeaderFastItem().withHomePageHeader(mHomePageHeader)
                    .withOnClick(this)
                    .withIdentifier(0L));

            if (mInfoFlashList != null && !mInfoFlashList.isEmpty()) {
                // Flash identifiers run from 1 in list order, so three flashes get 1, 2 and 3, and
                // none can clash with the header.
                long i = 1;
                for (InfoFlash infoFlash : mInfoFlashList)
                    items.add(new InfoFashFastItem().withInfoFlash(infoFlash)
                            .withOnClick(this)
                            .withIdentifier(i++));
            }

            // The whole adapter list is replaced on every render, not merged.
            mItemAdapter.setNewList(items);

            mStatefulView.setState(StatefulView.State.DATA);
        }
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_actu_new;
    }

    @NonNull
    @Override
    public String getTitle() {
        // Resources need an attached fragment, so the title is empty until it is added.
        return isAdded() ? getResources().getString(R.string.tabBar_title_news) : "";
    }

    @Override
    public boolean withDivider() {
        return true;
    }

    @Override
    public boolean needTimerRefresh() {
        return true;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mHomePageHeader != null)
            outState.putParcelable(HEADER, mHomePageHeader);

        // An empty list is not saved, so after restore the field is null and dataToItems treats it
        // like no flashes.
        if (mInfoFlashList != null && !mInfoFlashList.isEmpty())
            outState.putParcelableArrayList(INFO_FLASH, (ArrayList<InfoFlash>) mInfoFlashList);

        super.onSaveInstanceState(outState);
    }

    @Override
    public String comingFrom() {
        // Constant tag naming this tab as the origin for code that reads comingFrom.
        return "coming.from.news";
    }
}
