package com.almero.humiditrak.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

/**
 * Resource values in pixels and colours, and the status bar's height.
 */
public class DensityUtil {

    public static int getColor(Context context, int colorRes) {
        // Resources.getColor with a theme needs API 23 or later.
        return context.getResources().getColor(colorRes, context.getTheme());
    }

    public static int getColorValue(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static float getDimension(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    public static int getDimensionPx(Context context, int dimenRes) {
        // Rounded to whole pixels, and at least 1 for any nonzero size; getDimension keeps the
        // exact float.
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int dimenToPx(Context context, int dimenRes) {
        return getDimensionPx(context, dimenRes);
    }

    /**
     * The status bar's height in pixels: the top of the window's visible frame once it is laid
     * out, else the system's dimension.
     */
    public static int statusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top is 0 before layout or when nothing covers the window top, so the system
        // dimension is read instead.
        if (frame.top > 0) {
            return frame.top;
        }
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
