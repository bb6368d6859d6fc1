/*
 * Wipes the app's local state in one pass. It clears both preference stores and deletes every
 * database the context lists, then empties the files, cache and external cache directories,
 * leaving the directories themselves in place.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.TraderFunc;

import java.io.File;

/**
 * Clears the app's stored data: its preferences, databases, files and caches.
 */
public class DataCleanManager {

    public static void cleanApplicationData() {
        Trader trader = TraderApplication.getTrader();
        // Needs a current Trader, because the Trader and its context are used without null checks.
        Context ctx = trader.getAppContext();
        cleanSharedPreference(trader, ctx);
        cleanDatabases(ctx);
        deleteContents(ctx.getFilesDir());
        deleteContents(ctx.getCacheDir());
        deleteContents(ctx.getExternalCacheDir());
    }

    private static void cleanSharedPreference(Trader trader, Context ctx) {
        clear(TraderFunc.getSharedPreferences(ctx));
        clear(trader.getPref());
    }

    private static void clear(SharedPreferences sp) {
        if (sp != null) {
            // commit writes synchronously, so the store is empty when this returns.
            sp.edit().clear().commit();
        }
    }

    private static void cleanDatabases(Context ctx) {
        String[] names = ctx.databaseList();
        if (names != null) {
            for (String name : names) {
                ctx.deleteDatabase(name);
            }
        }
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Subdirectories are emptied first because File.delete removes a directory only when
            // it is empty; the result of delete is not checked.
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
}
