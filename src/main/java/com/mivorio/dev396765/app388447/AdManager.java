/*
 * Puts a plain text banner into a screen's ad container and answers the resume hook. Nothing is
 * fetched, and both methods are static, so no state is kept between calls.
 */
package com.mivorio.dev396765.app388447;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: the app has no ad account here, so the banner is a plain
 * placeholder view put into the screen's ad container.
 */
public class AdManager {
    /**
     * The container may be null. Loading again replaces the banner, so a screen that loads in
     * onCreate and again on its delayed load still shows one.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            TextView banner = new TextView(activity);
            banner.setText(R.string.ad_placeholder);
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(0xffe0e0e0);
            // Clearing first is what keeps repeated loads to one banner; without it each call
            // would stack another view under the last one.
            container.removeAllViews();
            container.addView(banner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Called when a screen with an expandable playlist comes back from the background; the
     * placeholder has nothing to fetch again.
     */
    public static void resume() {
        Log.i("AdManager", "resume");
    }
}
