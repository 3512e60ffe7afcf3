/*
 * The base class that every station screen extends. onCreate calls the subclass's setContentView,
 * then sets up or hides the support action bar and logs a view event. It then posts a callback
 * that reads colorPrimary, tints the status bar when the screen asks, and calls
 * onToolbarSwatchReady and onDelayedAdLoad. Up navigation restarts the first parent class the
 * manifest declares, using CLEAR_TOP, or simply closes a detail screen. ParentChecker caches, per
 * key, whether such a parent exists.
 */
package com.mivorio.dev396765.app388447;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The frame of every station screen: it sets the screen's layout, owns the toolbar (the theme's
 * action bar) with its title and Up button, and calls the screen back once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Checks the manifest for the screen's parent activities once per key, for all instances of
     * the screen that holds it.
     */
    public static class ParentChecker {
        /**
         * The manifest cannot change while the app runs, so each key's answer is computed once and
         * reused.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public boolean isReachable(MivorioActivity activity, String key) {
            Boolean isReachable = reachable.get(key);
            if (isReachable == null) {
                // Only the first lookup for a key reaches the package manager, and the activity
                // passed at that time decides the answer for every later call with the same key.
                isReachable = findParent(activity) != null;
                reachable.put(key, isReachable);
            }
            return isReachable;
        }

        /**
         * The first of the screen's parent class names that the manifest declares, or null.
         */
        static ComponentName findParent(MivorioActivity activity) {
            // Names are tried in array order, so an earlier name wins when several are declared.
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in this build: try the next name.
                }
            }
            return null;
        }
    }

    /** The screen sets its layout here; onCreate calls it before the screen's own onCreate goes on. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the window (status bar) takes the toolbar's colour too. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's colour and its title colour; -1 for either means none, use the theme's.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTitleColor);

    /** The screen loads its ads here, once its views exist. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // The action bar is null when the theme has none; then neither the Up arrow nor hiding
        // applies.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        // This is logged on every onCreate, so it is logged again each time the screen is
        // re-created.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());

        // The screen finds its views only after this returns (it inflates its controls from a
        // stub), so the callbacks that use them are posted to run after the screen's onCreate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A screen that called finish() during its own onCreate gets neither the colour
                // nor its ads.
                if (!isFinishing()) {
                    TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
                    // -1 comes back when the theme sets no colorPrimary.
                    int swatchColor = colors.getColor(0, -1);
                    colors.recycle();
                    if (getHandleCustomWindowColor() && swatchColor != -1) {
                        getWindow().setStatusBarColor(swatchColor);
                    }
                    // The title colour is always passed as -1, so every screen uses the theme's
                    // title colour.
                    onToolbarSwatchReady(swatchColor, -1);
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screens build their menu and then call this; true shows it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the base class and the screen's flag allow it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Up goes to the parent the screen names (activity_000_classes), or closes a detail screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen skips the manifest lookup entirely.
            ComponentName parent = isDetailActivity() ? null : ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP closes any screens above an existing parent in the task instead of
                // piling a new copy on top of them.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen finishes whether or not a parent was found, so with no parent Up acts
            // like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
