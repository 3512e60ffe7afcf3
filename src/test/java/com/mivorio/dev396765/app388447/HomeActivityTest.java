/*
 * Resolves the app's launcher intent, which must lead to HomeActivity and nothing else. It then
 * starts HomeActivity with that intent through Robolectric's full lifecycle and compares its list
 * with the manifest. The list holds one entry per declared activity except HomeActivity itself,
 * which is why one is subtracted. With ten declared activities, for example, the list must hold
 * nine.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launcherOpensHomeListingEveryStationScreen() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.mivorio.dev396765.app388447");
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        assertEquals(HomeActivity.class.getName(), launchers.get(0).activityInfo.name);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        int declared = packageManager.getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities.length;
        assertEquals(declared - 1, home.getListAdapter().getCount());
    }
}
