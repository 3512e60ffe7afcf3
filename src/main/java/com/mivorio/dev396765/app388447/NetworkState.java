/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, using a
 * context stored once by init. Before init, or when no network is active, both checks answer
 * false.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the cache may do on the network now. The callers pass no context, so AudioCacheService
 * hands the application context over in onCreate; until then no network is known.
 */
public class NetworkState {

    private static Context context;

    static void init(Context c) {
        // Only the application context is kept, so the static field never holds on to a screen or
        // service.
        context = c.getApplicationContext();
    }

    /**
     * True on any working connection: downloads and deletes may go ahead.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True on a working Wi-Fi connection: cached files are kept and used.
     */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile or other non-Wi-Fi network gives false here, but true in isConnected.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
