package com.daltanor.residentevilwall;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    //  The screen's width in portrait, in pixels: its shorter side
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    //  Whether the current screen is wider than it is in portrait
    public static boolean usesAdaptiveColumns(Context context) {
        // False for a square screen and in portrait; true when the width is the longer side.
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
