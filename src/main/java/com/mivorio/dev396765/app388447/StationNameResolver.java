/*
 * Finds a screen's station by the label resource the manifest gives that screen, and turns a
 * station id back into display text, with the app name standing in for any id that is not
 * positive.
 */
package com.mivorio.dev396765.app388447;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the station a screen plays, for the "Listening to" share text. A station is known by the
 * string resource of its screen's title, which the manifest gives as the screen's label.
 */
public class StationNameResolver {
    /**
     * The title resource of the screen, or 0 when the manifest gives it no label resource.
     */
    public static int getStationIndex(Context context) {
        try {
            // Looks up the context's own class, so the context must be the activity itself; a
            // label given as plain text, or none, yields 0.
            return context.getPackageManager().getActivityInfo(new ComponentName(context, context.getClass()), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A station without a title resource (0, or a screen's -1 "unset") is named after the app.
     */
    public static String getStationName(Context context, int stationId) {
        // Ids of 0 or below never reach getString as themselves.
        return context.getString(stationId > 0 ? stationId : R.string.app_name);
    }
}
