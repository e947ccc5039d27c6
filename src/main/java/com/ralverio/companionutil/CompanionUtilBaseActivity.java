package com.ralverio.companionutil;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base activity class for auto dispatching in order to support two version of theme.
 * Generic activities extend this.
 *
 */
public abstract class CompanionUtilBaseActivity extends AppCompatActivity {

    /**
     * setTheme runs after super.onCreate but before a subclass sets its content view, so the
     * chosen theme applies to the views inflated later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dispatch theme by class name.
        Class activityClass = getClass();
        // The match is on the exact class, so subclasses of these three get the non-translucent
        // theme.
        if (activityClass.equals(CompanionUtilDummyActivity.class)
            || activityClass.equals(CompanionUtilAuthorizeTransparentActivity.class)
            || activityClass.equals(CompanionUtilSigninTransparentActivity.class)) {

            setTheme(R.style.CompanionUtil_Theme_NoActionBar_Translucent);
        } else {
            // Specify No Action Bar but Light Theme
            setTheme(R.style.CompanionUtil_Theme_NoActionBar);
        }
    }

    /**
     * Retrieve the anim id from a specified name in local resource
     *
     * @param name Anim file name without extension
     * @return The resource id
     */
    public int R_anim(String name) {
        // The R_ helpers look up resource ids by type and name at runtime through
        // CompanionUtilResource instead of using generated constants.
        return CompanionUtilResource.getResourceId(this, "anim", name);
    }

    /**
     * Retrieve the attr id from a specified name in local resource
     *
     * @param name Attr file name without extension
     * @return The resource id
     */
    public int R_attr(String name) {
        return CompanionUtilResource.getResourceId(this, "attr", name);
    }

    /**
     * Retrieve the drawable id from a specified name in local resource
     *
     * @param name Drawable file name without extension
     * @return The resource id
     */
    public int R_drawable(String name) {
        return CompanionUtilResource.getResourceId(this, "drawable", name);
    }

    /**
     * Retrieve the id id from a specified name in local resource
     *
     * @param name Id file name without extension
     * @return The resource id
     */
    public int R_id(String name) {
        return CompanionUtilResource.getResourceId(this, "id", name);
    }

    /**
     * Retrieve the layout id from a specified name in local resource
     *
     * @param name Layout file name without extension
     * @return The resource id
     */
    public int R_layout(String name) {
        return CompanionUtilResource.getResourceId(this, "layout", name);
    }

    /**
     * Retrieve the string id from a specified name in local resource
     *
     * @param name String file name without extension
     * @return The resource id
     */
    public int R_string(String name) {
        return CompanionUtilResource.getResourceId(this, "string", name);
    }

    /**
     * Set the status bar color for the current activity
     */
    protected void setStatusBarColor() {
        setStatusBarColor(this, getWindow());
    }

    /**
     * Set the status bar color
     *
     * @param context application context
     * @param window current window
     */
    public static void setStatusBarColor(Context context, Window window) {
        setStatusBarColor(context, window, ContextCompat.getColor(context, R.color.companionutil_status_bar_background));
    }

    /**
     * Set the status bar color for the current activity
     * This method is to set to match the color of the activity because the color of the full screen dialog is gray.
     */
    protected void setStatusBarFullScreenDialogColor() {
        // Uses the full-screen dialog colour instead of the default status bar colour.
        setStatusBarColor(this, getWindow(), ContextCompat.getColor(this, R.color.companionutil_status_bar_background_fullscreen_dialog));
    }

    /**
     * Set the status bar color for the current activity
     * This method is to set to match the color of the activity because transparent is required.
     */
    protected void setStatusBarTransparentColor() {
        setStatusBarColor(this, getWindow(), ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Set the status bar color
     *
     * @param context application context
     * @param window current window
     * @param color color of the status bar to set
     */
    public static void setStatusBarColor(Context context, Window window, int color) {
        // Below Lollipop, or with a null window, nothing changes. The translucent flag must be
        // cleared and system bar backgrounds enabled, or the colour has no effect.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(color);
        }
    }

    /**
     * Check whether the specified window has status bar color
     *
     * @param window current window
     * @return true if set the color, false if not set
     */
    public static boolean hasStatusBarColor(Window window) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Checks only the two flags that setStatusBarColor sets, not the colour itself, so a
            // transparent colour still counts as set.
            if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0
                && (layoutParams.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
                return true;
            }
        }
        return false;
    }
}
