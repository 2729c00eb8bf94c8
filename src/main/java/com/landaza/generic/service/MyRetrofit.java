/*
 * Gives callers a Retrofit on the API URL that DnsManager resolves, reusing one built instance per
 * distinct URL. getInstance picks the DNS key from whether the user is connected, asks DnsManager
 * for its URL, then fetches or builds the Retrofit and hands it to the callback; a lookup error is
 * passed on unchanged. Every Retrofit built here delivers call callbacks on the main thread
 * through one shared executor.
 */
package com.landaza.generic.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit on the API URL of the DNS configuration: the connected one for a connected
 * user, the anonymous one otherwise. One instance is kept per URL.
 */
public class MyRetrofit {
    /**
     * Keyed by the resolved URL rather than the DNS key, so a changed DNS answer builds a new
     * instance while the old one stays in the map.
     */
    private static final Map<String, Retrofit> instances = new HashMap<>();

    /**
     * Retrofit runs enqueue callbacks through this executor, so onResponse and onFailure run on
     * the main looper.
     */
    private static final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static void getInstance(Context context, final GetRetrofitCallback callback) {
        // A connected user gets the SERVER_API_URL entry; anyone else gets
        // SERVER_API_URL_ANONYMOUS.
        String key = ConnectionManager.isUserConnected(context) ? DnsManager.SERVER_API_URL : DnsManager.SERVER_API_URL_ANONYMOUS;
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                Retrofit retrofit = instances.get(url);
                if (retrofit == null) {
                    // Gson reads and writes the bodies, and callbacks go through the main-thread
                    // executor above.
                    retrofit = new Retrofit.Builder()
                            .baseUrl(url)
                            .addConverterFactory(GsonConverterFactory.create())
                            .callbackExecutor(mainThread)
                            .build();
                    instances.put(url, retrofit);
                }
                // Called with the cached instance as well, so every success path reaches the
                // callback.
                callback.onSuccess(retrofit);
            }

            @Override
            public void onError(String error) {
                callback.onFailure(error);
            }
        });
    }
}
