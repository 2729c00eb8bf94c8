/*
 * Keeps the running Application in a static field, so code without a Context can reach one, and
 * initialises Realm once at process start.
 */
package com.landaza.generic;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

public class LandaZa extends Application {
    private static LandaZa instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
    }
}
