/*
 * Stand-in for com.actionbarsherlock.app.ActionBar (ActionBarSherlock 4.x, a modified copy of which
 * the app was built with and which cannot be had). Only the members the app calls are here; each
 * hands on to the platform's own android.app.ActionBar of the activity.
 */
package com.actionbarsherlock.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar mActionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setBackgroundDrawable(Drawable d) {
        mActionBar.setBackgroundDrawable(d);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        mActionBar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setLogo(int resId) {
        mActionBar.setLogo(resId);
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }
}
