package com.pelralor.acc;

import android.content.Context;

/** The text that a share names when it has no track: the app's name. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String resolve(Context context, int labelRes) {
        if (labelRes > 0) return context.getString(labelRes);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
