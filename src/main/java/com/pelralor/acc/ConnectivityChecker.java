package com.pelralor.acc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state that decides whether the cache may download. Its callers pass no Context, so
 * AudioCacheService hands it the application context when it is created; until then every check
 * answers false.
 */
public final class ConnectivityChecker
{
    private static Context context;

    private ConnectivityChecker() {}

    static void init( Context context )
    {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    private static ConnectivityManager manager()
    {
        return context == null ? null : (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = manager();

        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected()
    {
        NetworkInfo network = activeNetwork();

        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo network = activeNetwork();

        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads the user didn't ask for just now run only on a network that isn't metered.
     */
    public static boolean isDownloadAllowed()
    {
        return isConnected() && ! manager().isActiveNetworkMetered();
    }
}
