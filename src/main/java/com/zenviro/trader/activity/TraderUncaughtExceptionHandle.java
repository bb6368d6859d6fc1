package com.zenviro.trader.activity;

import android.app.Activity;

import com.zenviro.trader.TraderLog;

import java.lang.ref.WeakReference;

/**
 * The process-wide handler of uncaught exceptions: it logs the exception (to the log file too,
 * when that is on) with the activity last on screen, then hands it to the handler that was in
 * place before, which ends the process as usual.
 */
public class TraderUncaughtExceptionHandle implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "TraderUncaughtException";
    private static TraderUncaughtExceptionHandle mInstance = null;

    private final Thread.UncaughtExceptionHandler mPrevious;
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    private TraderUncaughtExceptionHandle(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Installs the handler once and records the given activity as the one on screen.
     */
    public static synchronized void setDefault(Activity activity) {
        if (mInstance == null || Thread.getDefaultUncaughtExceptionHandler() != mInstance) {
            mInstance = new TraderUncaughtExceptionHandle(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(mInstance);
        }
        mInstance.mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Activity activity = mActivity.get();
        try {
            TraderLog.e(TAG, "Uncaught exception in thread " + thread.getName()
                    + (activity != null ? ", activity " + activity.getClass().getName() : ""), ex);
        } catch (Throwable ignored) {
            // logging must not hide the original exception
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
