package com.dalnetra.view.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * Status bar colour and dp to pixel conversion.
 */
public class ScreenUtils {

    /**
     * The status bar colour can be set from API 21 on; older versions keep theirs.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 4 dp at density 2.625 is 10.5, giving 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
