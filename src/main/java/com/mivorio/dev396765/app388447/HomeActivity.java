/*
 * Builds the launcher list from the package's own declared activities, leaving itself out. It
 * keeps two parallel lists filled in the same order: the class names to open and the manifest
 * labels to show. A tap maps the row's position straight to the class name at the same index.
 */
package com.mivorio.dev396765.app388447;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and the station screens' parent (activity_000_classes): lists every station screen
 * that the manifest declares, by its title, and opens the one tapped.
 */
public class HomeActivity extends ListActivity {
    private final List<String> stationClassNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        PackageManager packageManager = getPackageManager();
        try {
            // GET_ACTIVITIES asks the package manager to fill in the activities array; without it
            // the array is not returned.
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    stationClassNames.add(info.name);
                    titles.add(info.loadLabel(packageManager).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        // When the lookup fails, both lists stay empty and the screen shows no rows.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, stationClassNames.get(position)));
    }
}
