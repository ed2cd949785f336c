/*
 * Stand-in for the ad service, which is not part of this project: it shows a plain placeholder
 * in the ad area instead of an ad, and fetches nothing.
 */
package com.mivorio.ringtonegamehago;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setBackgroundResource(R.color.ad_background);
        placeholder.setPadding(16, 16, 16, 16);
        container.addView(placeholder);
    }

    public static void refresh() {
    }
}
