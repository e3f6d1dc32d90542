/*
 * Base class for the app's screens. onCreate runs fixed steps in order: super, the subclass's
 * setContentView, the toolbar lookup, then Up. This way the toolbar exists when it is looked up,
 * and the action bar exists when Up is enabled. Subclasses answer the abstract questions. Home
 * navigation takes the parent from the manifest through NavUtils, and ActivityHelper checks that
 * parent against getParentClassNamesArray.
 */
package com.mivorio.dev245803.app667242;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the podcast list and episode screens. onCreate sets the subclass's layout, makes its
 * Toolbar the action bar and shows Up where the screen has a reachable parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout. Runs inside onCreate, before the subclass looks up its views. */
    protected abstract void setContentView();

    /** The screen type an analytics service would report; no such service is present. */
    protected abstract String getActivityTypeForAnalytics();

    /** True for a detail screen, which shows Up to its parent. */
    protected abstract boolean isDetailActivity();

    /** True when the layout's R.id.toolbar is to be used as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up can reach a parent from getParentClassNamesArray(). */
    protected abstract boolean isParentReachable();

    /** A palette's background and readable text colour for the toolbar, -1 for none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, because the toolbar lives in the layout the
        // subclass sets.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow needs both a detail screen and a reachable parent. The action bar can be
        // null when the theme has none and no toolbar was set.
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu after it has inflated its items with inflater.
     * Returns whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base result is combined with showMenu, so passing false hides the menu whatever
        // super returns.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /** Home goes Up to the parent screen, brought back to the top, or just closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // getParentActivityIntent reads the parent declared in the manifest and gives null
            // when none is declared.
            Intent parent = isParentReachable() ? NavUtils.getParentActivityIntent(this) : null;
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance instead of
                // stacking a new copy.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
            }
            // Runs with or without a parent, so home always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds no state, so isReachable can be called with any Activity.
     */
    public static class ActivityHelper {

        /**
         * True when the activity's manifest parent is one of its getParentClassNamesArray()
         * classes. The template ("material") is the same for every screen.
         */
        public boolean isReachable(Activity activity, String template) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            try {
                String parent = NavUtils.getParentActivityName(activity);
                // An exact string match: a parent missing from the array gives false even when it
                // is declared in the manifest.
                return parent != null && Arrays.asList(
                        ((MivorioActivity) activity).getParentClassNamesArray()).contains(parent);
            } catch (IllegalArgumentException e) {
                // Failures from the NavUtils lookup count as unreachable.
                return false;
            }
        }
    }
}
