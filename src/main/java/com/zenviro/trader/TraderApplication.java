package com.zenviro.trader;

import android.app.Application;

/**
 * The application class: it creates the one Trader when the process starts and serves it to
 * the rest of the app.
 */
public class TraderApplication extends Application {

    private static Trader mTrader = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Trader trader = new Trader(getApplicationContext(), new TraderMobile());
        mTrader = trader;
        trader.Init();
    }

    public static Trader getTrader() {
        return mTrader;
    }
}
