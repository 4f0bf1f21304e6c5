/*
 * Abstract base Activity for every screen. onCreate hands this context to NetworkChecker and lets
 * the subclass install its layout. It then sets up the action bar from the subclass's
 * isToolbarEnabled and isParentReachable answers. The other abstract methods are questions each
 * screen must answer. Retained configuration state goes through
 * onRetainCustomNonConfigurationInstance rather than the platform method.
 */
package com.garvevik.laughing;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view and the toolbar, and declares the hooks
 * that each screen fills.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent screen to navigate up to.
     */
    public static class ParentNavigator {
        /**
         * The parent is reachable when the screen's parent list names a class other than the
         * screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Parent names are relative to the package, so each gets the package name and a dot
            // before it is compared with the runtime class name. For example, "Home" compares as
            // com.garvevik.laughing.Home. An empty list returns false.
            String baseName = activity.getPackageName() + ".";
            for (String parent : activity.getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(baseName + parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.setContext(this);

        // The subclass's layout is installed before the action bar is fetched below.
        setContentView();

        ActionBar actionBar = getActionBar();
        // getActionBar returns null for a window without an action bar, and then both branches are
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow is shown only when the subclass says a parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    /**
     * Called when a delayed ad may be loaded; the screens load their ads.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasShareAction) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Final, so subclasses cannot take over the platform hook. They return their retained object
     * from onRetainCustomNonConfigurationInstance instead, which returns null unless overridden.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
