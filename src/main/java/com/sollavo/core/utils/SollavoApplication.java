package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.sollavo.core.clients.SollavoDataStore;

/**
 * The app's Application: keeps the app context for code without one and starts loading the
 * client features.
 */
public class SollavoApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: ModelRequest and other code reach the context through getAppContext.
        appContext = this;
        Logger.logD("SollavoApplication: onCreate");
        SollavoDataStore.getInstance().getClientFeatures(true);
    }
}
