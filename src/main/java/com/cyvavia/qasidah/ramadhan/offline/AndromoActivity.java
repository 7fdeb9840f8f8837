/*
 * Provides the shared start-up of a screen. onCreate lets the subclass set its layout. When the
 * subclass enables a toolbar and the layout has a view with id toolbar, onCreate installs it as
 * the support action bar, and the Up arrow is shown only if isParentReachable says so.
 * onPostCreate reads the toolbar field set in onCreate, so the two must keep that order. It hands
 * the toolbar's colours to onToolbarSwatchReady and queues onDelayedAdLoad on the toolbar, while a
 * screen without a toolbar gets -1 for both colours and no delayed call. ParentChecker looks among
 * the package's declared activities for any of the screen's parent class names.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and Up arrow, and hands the
 * toolbar's colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set only in onCreate, and only when the toolbar is enabled and found in the layout; while
     * null, onPostCreate skips reading colours and never queues the delayed call.
     */
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Called after onCreate with the toolbar's background and text colours; -1 means none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int tintColor);

    /** Class names of the screens that can be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Kept when there is no toolbar, or when its background is not a plain ColorDrawable (for
        // example an image or gradient drawable).
        int backgroundColor = -1;
        int tintColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
            // The toolbar's context carries its own theme, so this is the colour of its title.
            tintColor = ThemeUtils.getPrimaryColor(toolbar.getContext());
        }
        onToolbarSwatchReady(backgroundColor, tintColor);
        if (toolbar != null) {
            // Posted rather than called, so the delayed load runs from the toolbar's message queue
            // after the current start-up message has finished.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleId) {
        // Uses the action bar when a toolbar was installed; without one the activity's own title
        // is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Runs once the screen is laid out, when ads may be loaded late. */
    public void onDelayedAdLoad() {
    }

    /** Ends the screen's menu set-up; the flag asks for the base's own items, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen's parent exists in this app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String theme) {
            PackageManager packageManager = activity.getPackageManager();
            // The first parent class declared as an activity of this package makes the parent
            // reachable; an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class not declared in
                    // this package, which moves the loop on to the next name.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
