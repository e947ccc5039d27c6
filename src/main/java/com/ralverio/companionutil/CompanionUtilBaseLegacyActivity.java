package com.ralverio.companionutil;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;

/**
 * Base class for legacy version activity class.
 *
 */
public abstract class CompanionUtilBaseLegacyActivity extends Activity {
    /**
     * The base is a plain Activity, and unlike CompanionUtilBaseActivity no theme is set for other
     * classes; they keep the theme they started with.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dispatch theme by class name.
        Class activityClass = getClass();
        // This is the same exact-class check as in CompanionUtilBaseActivity, but it applies the
        // legacy translucent style.
        if (activityClass.equals(CompanionUtilDummyActivity.class)
            || activityClass.equals(CompanionUtilAuthorizeTransparentActivity.class)
            || activityClass.equals(CompanionUtilSigninTransparentActivity.class)) {

            setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);
        }
    }

    /**
     * Retrieve the anim id from a specified name in local resource
     *
     * @param name Anim file name without extension
     * @return The resource id
     */
    public int R_anim(String name) {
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
        // Delegates to CompanionUtilBaseActivity, so both bases apply the same flags and colour.
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow());
    }

    /**
     * Set the status bar color for the current activity
     * This method is to set to match the color of the activity because transparent is required.
     */
    protected void setStatusBarTransparentColor() {
        // Applies the same flags as CompanionUtilBaseActivity with a transparent colour, and only
        // from Lollipop on.
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow(), ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Check whether the specified window has status bar color
     *
     * @param window current window
     * @return true if set the color, false if not set
     */
    public static boolean hasStatusBarColor(Window window) {
        // Shares the flag check with CompanionUtilBaseActivity, so both bases agree on what counts
        // as a set colour.
        return CompanionUtilBaseActivity.hasStatusBarColor(window);
    }
}
