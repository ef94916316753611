package com.pelralor.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from the app's themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the given theme. */
    public static Context getThemeFor(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the accent at half alpha when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int accent) {
        return getColor(themed, android.R.attr.textColorSecondary,
                (accent & 0x00ffffff) | 0x80000000);
    }

    /** A colour attribute of the context's theme, or 0 when it is unset. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
