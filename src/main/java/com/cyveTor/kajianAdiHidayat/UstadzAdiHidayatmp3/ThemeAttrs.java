package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme, and the screen's size. */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The resource the theme gives the attribute, or 0 when it gives none. */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** In pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
