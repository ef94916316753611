package com.pelralor.acc;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' ad service, which is not rebuilt: it shows no ad and leaves the
 * content ad container empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into container. */
    public static void loadContentAd(Context context, LinearLayout container) {
    }

    /** Would reload the ads when a screen returns. */
    public static void reset() {
    }
}
