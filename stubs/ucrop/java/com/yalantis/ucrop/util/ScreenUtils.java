// Stand-in for ucrop's util.ScreenUtils as old PictureSelector shipped it (not served; not the
// library): the two helpers the app calls.
package com.yalantis.ucrop.util;

import android.content.Context;

public class ScreenUtils {
    /** Width of the display in px. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** dp to px, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
