package com.mivorio.ringtonegamehago;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour an attribute of the context's theme gives, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The resource id an attribute of the context's theme names, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary colour of a theme (style) resource. */
    public static int themeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int contrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground colour mixed half way towards the background colour. */
    public static int mutedColor(int background, int foreground) {
        return Color.argb(Color.alpha(foreground),
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
