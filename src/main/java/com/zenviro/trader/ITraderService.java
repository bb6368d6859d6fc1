package com.zenviro.trader;

import android.app.Activity;
import android.os.Handler;

/**
 * What the background service offers to the rest of the app.
 */
public interface ITraderService {

    Handler getHandler();

    /**
     * The activity the service opens the re-login screen from.
     */
    void setBindActivity(Activity activity);
}
