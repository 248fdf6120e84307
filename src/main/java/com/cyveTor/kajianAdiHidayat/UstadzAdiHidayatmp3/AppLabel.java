package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;

/** The app's name, for share texts that have nothing else to name. */
public final class AppLabel {

    private AppLabel() {
    }

    /** The string resource of the app's label. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
