/*
 * Reads settings that are fixed at build time from the app's resources through one shared
 * instance; every call looks the value up again instead of caching it.
 */
package com.sollavo.core.clients;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Settings that ship with the app as resources.
 */
public class AppConfigDataStore {

    private static final AppConfigDataStore INSTANCE = new AppConfigDataStore();

    public static AppConfigDataStore getInstance() {
        return INSTANCE;
    }

    public boolean isChromecastEnabled() {
        return SollavoApplication.getAppContext().getResources().getBoolean(R.bool.chromecast_enabled);
    }
}
