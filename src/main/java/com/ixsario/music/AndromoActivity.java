/*
 * A base activity whose onCreate runs a fixed sequence: the subclass inflates its layout through
 * setContentView(), the layout's toolbar becomes the action bar if the subclass enables it, and
 * the up arrow shows when the subclass reports a reachable parent. Once creation is done,
 * onPostCreate passes the theme's primary colour to the onToolbarSwatchReady hook. After a
 * restart, onDelayedAdLoad runs from a callback posted to the window. The boolean hooks default to
 * false, so a subclass that overrides nothing gets no toolbar and no up arrow.
 */
package com.ixsario.music;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, makes the layout's
 * toolbar the action bar with the screen's title, and hands the toolbar's colour to the screen
 * once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to navigate up to.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String theme) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar only exists once the subclass's layout
        // is inflated.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read back after setSupportActionBar, so this is the toolbar when one was set, or else
        // the window's own action bar; it is null when the theme gives neither.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch; -1 lets the screen take its text colour from the
        // toolbar theme.
        onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Posted to the main thread's queue rather than called directly, so the ad load runs after
        // onRestart and the lifecycle calls already queued.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleTextStyleResId) {
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by a screen once it has inflated its own items into the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called after a restart, once the screen is showing again, so the screen can load its ads.
     */
    public void onDelayedAdLoad() {
    }
}
