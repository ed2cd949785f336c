package com.mivorio.ringtonegamehago;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's activities. An activity's title is the string resource named
 * "&lt;SimpleClassName&gt;_activity_title", e.g. R.string.Audio421148_activity_title.
 */
public final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The title of the activity at that index of R.array.activity_000_classes, or "" for an index
     * outside the array or an activity without a title resource.
     */
    public static String getTitle(Context context, int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        return getTitle(context, classNames[index]);
    }

    /**
     * The title resource of the activity with that class name (simple or full), or "".
     */
    static String getTitle(Context context, String className) {
        if (className == null || className.length() == 0) {
            return "";
        }
        final String simpleName = className.substring(className.lastIndexOf('.') + 1);
        final Resources resources = context.getResources();
        final int id = resources.getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }

    /**
     * The title of the activity that the context is: its title resource, else the title it
     * shows, else "".
     */
    static String getTitle(Context context) {
        String title = getTitle(context, context.getClass().getName());
        if (title.length() == 0 && context instanceof Activity) {
            final CharSequence shown = ((Activity) context).getTitle();
            if (shown != null) {
                title = shown.toString();
            }
        }
        return title;
    }
}
