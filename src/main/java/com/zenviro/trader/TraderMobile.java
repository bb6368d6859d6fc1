package com.zenviro.trader;

import android.content.Context;

/**
 * The program's own IMobile: its name and the drawables of its start screen.
 */
public class TraderMobile implements IMobile {

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public int getLoaderDrawableId() {
        return R.drawable.loader_background;
    }

    @Override
    public int getLoaderLogoId() {
        return R.drawable.loader_logo;
    }

    @Override
    public int getLogoDrawableId() {
        return R.drawable.logo;
    }
}
