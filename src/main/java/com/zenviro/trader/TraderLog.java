package com.zenviro.trader;

import android.content.Context;
import android.util.Log;

import com.zenviro.trader.util.TraderTrace;
import com.zenviro.trader.util.TraderTrace.TraceType;

/**
 * Log wrapper: every entry goes to android.util.Log, and, while log-file writing is on
 * (TraderSetting.isWriteLogFile), also to the day's log file through TraderTrace.
 */
public class TraderLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        toFile(TraceType.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile(TraceType.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toFile(TraceType.WARNING, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        toFile(TraceType.WARNING, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile(TraceType.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        toFile(TraceType.ERROR, tag, msg, tr);
    }

    public static void e(String tag, Throwable tr) {
        String msg = tr == null ? "" : String.valueOf(tr.getMessage());
        Log.e(tag, msg, tr);
        toFile(TraceType.ERROR, tag, msg, tr);
    }

    /**
     * The crash-report service is not part of this app: this stand-in starts nothing and sends nothing.
     */
    public static void initBuglyCrashReport(Context context) {
    }

    private static void toFile(TraceType type, String tag, String msg, Throwable tr) {
        if (TraderSetting.isWriteLogFile()) {
            TraderTrace.writeLogFile(type, tag + ": " + msg, "", tr);
        }
    }
}
