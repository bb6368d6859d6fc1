package com.zenviro.trader;

import android.content.Context;

/**
 * What the loader app gives the trader part: the app name and the drawables of the start screen.
 */
public interface IMobile {

    String getAppName(Context context);

    /**
     * Background of the start screen.
     */
    int getLoaderDrawableId();

    /**
     * Logo of the start screen; a negative value means none, and the app logo is used instead.
     */
    int getLoaderLogoId();

    int getLogoDrawableId();
}
