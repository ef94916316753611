package com.pelralor.acc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen through setContentView(), installs the toolbar,
 * offers Up navigation to a reachable parent screen and tells the screen its toolbar colours once
 * the screen has built its controls.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; the layout holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the parent screens, tried in order for Up navigation. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        TypedValue value = new TypedValue();
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(color, -1);
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called when the toolbar colour has been set. color is the toolbar's colour and textColor the
     * colour for text on it; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen is shown, for the screen's content ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's options menu, which the screen has inflated already. No common items exist,
     * so addCommonItems is not used; the menu is always shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen in this app to go Up to. */
    public static class ParentChecker {

        /** style names the navigation style; only the parent's presence decides. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> c = Class.forName(name);
                    activity.getPackageManager().getActivityInfo(
                            new android.content.ComponentName(activity, c), 0);
                    return c;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // not a screen of this app: try the next name
                }
            }
            return null;
        }
    }
}
