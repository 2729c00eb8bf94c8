/*
 * Syncs the signed-in user's profile from the REST API into Realm, building on BaseSyncManager.
 * fetch makes a single request for user data changed since the given timestamp. A non-empty result
 * goes to onProgress, and the X-server-timestamp header ends the run. Status changes are announced
 * with a local broadcast of USER_SYNC_UPDATE.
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
import com.landaza.generic.model.User;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserSyncManager extends BaseSyncManager<User> {
    public static String USER_SYNC_UPDATE = "UserSyncUpdate";
    /**
     * Lazily created single instance, so the cancel sent from ConnectionManager reaches the
     * instance that runs the sync.
     */
    private static UserSyncManager ourInstance;

    public static UserSyncManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new UserSyncManager();
        }
        return ourInstance;
    }

    private UserSyncManager() {
    }

    @Override
    void syncStatusDidUpdate(Context context) {
        // The intent carries no extras, so receivers must call getSyncStatus to learn the new
        // state.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(USER_SYNC_UPDATE));
    }

    @Override
    void saveData(List<User> data) {
        // Only the first user in the list is stored. onProgress is called only with a non-empty
        // list, so index 0 exists.
        RealmManager.saveUser(data.get(0));
    }

    @Override
    void clearData() {
        // The base class calls this only before saving the first page of a forced refresh.
        RealmManager.deleteUser();
    }

    @Override
    void fetch(final Activity activity, final long lastUpdateTimestamp, final int page, final String requestId, final SyncCompletion<User> completion) {
        MyRetrofit.getInstance(activity, new GetRetrofitCallback() {
            @Override
            public void onSuccess(final Retrofit retrofit) {
                // Unlike orders, there is no paging: page stays at the 1 passed by synchronize,
                // and one response ends the run.
                retrofit.create(RestService.class).getUser(ConnectionManager.getBearerToken(activity), lastUpdateTimestamp).enqueue(new Callback<List<User>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<User>> call, @NonNull Response<List<User>> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // A null or newer mRequestId, set by cancelAllRequest or a later
                        // synchronize, fails this check, and the response is dropped as canceled.
                        if (requestId.equals(mRequestId)) {
                            if (response.isSuccessful() && response.body() != null) {
                                String newTimestamp = response.headers().get("X-server-timestamp");
                                // An empty list saves nothing, so on a forced refresh the stored
                                // user is kept.
                                if (!response.body().isEmpty()) {
                                    completion.onProgress(response.body(), page);
                                }

                                // Without the header, the base class marks the run FAILED and
                                // keeps the old timestamp.
                                if (newTimestamp != null) {
                                    completion.done(Long.valueOf(newTimestamp), false, null);
                                } else {
                                    completion.done(null, false, null);
                                }
                            } else if (response.code() == 401) {
                                // On 401 the app re-logs in and repeats the same request. If
                                // re-login fails, the user is logged out and the sync ends FAILED.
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
                    public void onFailure(@NonNull Call<List<User>> call, @NonNull Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        // Reported as done with no timestamp, which the base class turns into
                        // FAILED.
                        if (completion != null) {
                            completion.done(null, false, new Error(t));
                        }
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
        return "key.User.TimeStamp";
    }
}
