package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets the screen's layout through the setContentView() hook, shows the
 * title in the window's action bar and navigates Up to the parent screen that the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen of an activity among the class names it gives in
     * getParentClassNamesArray: the first one that is not the activity itself and that exists.
     */
    public static class ParentActivityChecker {

        public ParentActivityChecker() {
        }

        /**
         * True when the activity has a parent screen to go Up to. The key names the navigation
         * style that asks; the action bar's Up ("material") is the only one here.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            return findParent(activity) != null;
        }

        Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Not part of this app; try the next name.
                    }
                }
            }
            return null;
        }
    }

    private final ParentActivityChecker parentFinder = new ParentActivityChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout; called from onCreate before it returns. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's options menu. The screens pass false for handled; the base adds no
     * items of its own, so the menu shows either way.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent screen, reusing it when it is already below this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentFinder.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when an ad that waited may load. The ad stand-in shows none, so it never comes. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with colours picked from a header image. The screens have no header image, so it
     * never comes; they apply their theme colours themselves.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
