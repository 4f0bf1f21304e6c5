/*
 * Answers whether a network, or Wi-Fi in particular, is connected, using the active NetworkInfo
 * from ConnectivityManager. setContext must be called first; until then both checks answer false.
 */
package com.garvevik.laughing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state through ConnectivityManager. The app's components hand it their context when they
 * start; before that there is no network.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        // The application context is kept rather than the caller's, so an activity or service
        // passed in is not held past its life.
        appContext = context.getApplicationContext();
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only the active network counts: a connected Wi-Fi that is not the active network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // No context yet gives null, which both public checks read as no network.
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null ? manager.getActiveNetworkInfo() : null);
    }
}
