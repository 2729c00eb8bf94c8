/*
 * Syncs the user's orders from the REST API into Realm, building on BaseSyncManager. fetch
 * requests pages of 100 orders changed since the given timestamp and passes each non-empty page to
 * onProgress. It keeps asking for the next page until one comes back short, and the
 * X-server-timestamp header of that last page ends the run. Status changes are announced with a
 * local broadcast of ORDER_SYNC_UPDATE.
 */
package com.landaza.generic.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.interfaces.SyncCompletion;
import com.landaza.generic.model.Order;
import com.landaza.generic.model.OrderResponse;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class OrderSyncManager extends BaseSyncManager<Order> {
    public static String ORDER_SYNC_UPDATE = "OrderSyncUpdate";
    /**
     * Lazily created single instance, so the cancel sent from ConnectionManager reaches the
     * instance that runs the sync.
     */
    private static OrderSyncManager ourInstance;

    public static OrderSyncManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new OrderSyncManager();
        }
        return ourInstance;
    }

    private OrderSyncManager() {
    }

    @Override
    void syncStatusDidUpdate(Context context) {
        // The intent carries no extras, so receivers must call getSyncStatus to learn the new
        // state.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ORDER_SYNC_UPDATE));
    }

    @Override
    void saveData(List<Order> data) {
        RealmManager.saveOrder(data);
    }

    @Override
    void clearData() {
        // The base class calls this only before saving page 1 of a forced refresh.
        RealmManager.deleteOrders();
    }

    @Override
    void fetch(final Activity activity, final long lastUpdateTimestamp, final int page, final String requestId, final SyncCompletion<Order> completion) {
        MyRetrofit.getInstance(activity, new GetRetrofitCallback() {
            @Override
            public void onSuccess(final Retrofit retrofit) {
                // 100 is the page size, and it must match the size check below that decides
                // whether another page is requested.
                retrofit.create(RestService.class).getOrder(ConnectionManager.getBearerToken(activity), 100, page, lastUpdateTimestamp).enqueue(new Callback<OrderResponse>() {
                    @Override
                    public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // A null or newer mRequestId, set by cancelAllRequest or a later
                        // synchronize, fails this check, and the page is dropped as canceled.
                        if (requestId.equals(mRequestId)) {
                            if (response.isSuccessful() && response.body() != null) {
                                String newTimestamp = response.headers().get("X-server-timestamp");
                                // An empty page is not saved, so a forced refresh whose first page
                                // is empty keeps the existing orders.
                                if (!response.body().getCommandes().isEmpty()) {
                                    completion.onProgress(response.body().getCommandes(), page);
                                }

                                // Example: 250 changed orders arrive as pages of 100, 100 and 50.
                                // The third page is short, so its timestamp ends the run. With
                                // exactly 200 orders, page 3 is empty and ends it.
                                if (response.body().getCommandes().size() == 100) {
                                    fetch(activity, lastUpdateTimestamp, page + 1, requestId, completion);
                                } else if (newTimestamp != null) {
                                    completion.done(Long.valueOf(newTimestamp), false, null);
                                } else {
                                    // With no timestamp header, the base class marks the run
                                    // FAILED and leaves the stored timestamp as it was.
                                    completion.done(null, false, null);
                                }
                            } else if (response.code() == 401) {
                                // On 401 the app re-logs in and repeats the same page. If re-login
                                // fails, the user is logged out and the sync ends FAILED.
                                ConnectionManager.tryReconnect(activity, new ReconnectionInterface() {
                                    @Override
                                    public void onSuccess() {
                                        fetch(activity, lastUpdateTimestamp, page, requestId, completion);
                                    }

                                    @Override
                                    public void onFailure() {
                                        ConnectionManager.logOut(activity);
                                        completion.done(null, false, null);
                                    }
                                });
                            } else {
                                completion.done(null, false, null);
                            }
                        } else {
                            completion.done(null, true, null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        // Reported as done with no timestamp, which the base class turns into
                        // FAILED.
                        completion.done(null, false, new Error(t));
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // Status is set and broadcast here, then again by the base class when done reports
                // the error.
                mSyncStatus = SyncStatus.FAILED;
                syncStatusDidUpdate(activity);

                if (completion != null) {
                    completion.done(null, false, new Error(error));
                }
            }
        });
    }

    @Override
    String getTimestampSharedPrefsKey() {
        return "key.Order.TimeStamp";
    }
}
