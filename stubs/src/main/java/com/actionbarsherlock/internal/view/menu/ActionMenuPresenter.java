/*
 * Stand-in for com.actionbarsherlock.internal.view.menu.ActionMenuPresenter of the modified
 * ActionBarSherlock copy the app was built with (the served ActionBarSherlock 4.4.0 lacks
 * setActionMenuOverflowDarkLight). Only that static member is here. The platform's action bar
 * draws its overflow button from the activity theme, so the stand-in keeps the choice for the
 * activity to pick its theme by (isOverflowLight).
 */
package com.actionbarsherlock.internal.view.menu;

public class ActionMenuPresenter {
    private static String sOverflowDarkLight = null;

    /**
     * @param darkLight "Dark" or "Light": the overflow button look for action bars built after
     *                  this call.
     */
    public static void setActionMenuOverflowDarkLight(String darkLight) {
        sOverflowDarkLight = darkLight;
    }

    /** True after "Light": a light overflow button, for the dark header. */
    public static boolean isOverflowLight() {
        return "Light".equals(sOverflowDarkLight);
    }
}
