package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small app-wide helpers: the last known location that the requests send, and the network kind.
 */
public final class Utils {

    /**
     * Volatile, so a location set on one thread is seen by requests built on another; null until
     * first set.
     */
    private static volatile Location currentLocation;

    private Utils() {
    }

    public static void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Whether the active network is a connected Wi-Fi one.
     */
    public static boolean areWeWifi() {
        ConnectivityManager cm = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False with no active network or with a mobile one.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
