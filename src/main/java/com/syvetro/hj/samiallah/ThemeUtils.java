package com.syvetro.hj.samiallah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours read from the theme and derived from one another for the controls' tints.
 */
public class ThemeUtils {

    /**
     * The colour the attribute holds in the context's theme, 0 when unset.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource (e.g. a style) the attribute refers to, 0 when unset.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * colorPrimary with the theme laid over the context's own, which is the toolbar's colour when
     * themeResId is its theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int getForegroundColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The active colour halfway towards the theme colour.
     */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
    }
}
