package com.pelralor.acc;

import android.os.Environment;

/**
 * Whether the cache's files can be kept and fetched: the shared storage that holds them must be
 * mounted, and a download also needs a network that ConnectivityChecker allows.
 */
public final class DownloadConditions
{
    private DownloadConditions() {}

    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    public static boolean isDownloadAllowed()
    {
        return isStorageAvailable() && ConnectivityChecker.isDownloadAllowed();
    }
}
