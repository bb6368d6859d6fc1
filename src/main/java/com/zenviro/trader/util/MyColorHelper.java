package com.zenviro.trader.util;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class MyColorHelper {

    /**
     * The greyed (disabled) form of a colour: its luminance as a grey, at half its alpha.
     */
    public static int getGreyColor(int color) {
        int grey = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.argb(Color.alpha(color) / 2, grey, grey, grey);
    }
}
