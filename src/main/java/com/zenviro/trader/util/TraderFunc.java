package com.zenviro.trader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.message.TraderEnums.LanguageType;

import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: language and locale, resources, the app's preference file, public
 * messages, bug report mail and web view set-up.
 */
public class TraderFunc {

    private static final String TAG = "TraderFunc";

    /**
     * The language in use: the one chosen in the settings, or, when that is AUTO, the one of the
     * context's locale (of the app's locale when ctx is null).
     */
    public static LanguageType getLanguageType(Context ctx) {
        LanguageType type = null;
        try {
            type = TraderSetting.getTraderSystemSetting().getLanguageType();
        } catch (Exception e) {
            Log.w(TAG, "getLanguageType: no system setting", e);
        }
        if (type == null || type == LanguageType.AUTO) {
            Locale locale = ctx == null ? null : getLocale(ctx.getResources().getConfiguration());
            type = LanguageSettings.getLanguageType(locale);
        }
        return type;
    }

    /**
     * Sets the activity's resources to the locale of the chosen language when they differ.
     * Returns true when it changed them.
     */
    public static boolean checkAndResetLanguageIfNeed(Activity activity) {
        Locale wanted = getSettingLocale();
        if (wanted == null) {
            return false;
        }
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        if (wanted.equals(getLocale(config))) {
            return false;
        }
        config.setLocale(wanted);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return true;
    }

    /**
     * The context wrapped with a configuration in the locale of the chosen language (API 24 and
     * later); older versions get the context itself.
     */
    public static Context attachBaseContext4Language(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return context;
        }
        Locale wanted = getSettingLocale();
        if (wanted == null) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(wanted);
        return context.createConfigurationContext(config);
    }

    /**
     * Gives an activity that declares no theme of its own the app theme.
     */
    public static void setThemes(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            if (info.theme == 0) {
                activity.setTheme(R.style.AppTheme);
            }
        } catch (Exception e) {
            activity.setTheme(R.style.AppTheme);
        }
    }

    /**
     * A string in the language in use.
     */
    public static String getResString(int resId) {
        return TraderApplication.getTrader().getString(resId);
    }

    public static Drawable getResDrawable(Context ctx, int resId) {
        return ctx.getResources().getDrawable(resId, ctx.getTheme());
    }

    /**
     * Pixels for the given density-independent size.
     */
    public static float getRawSizeOfDIP(Context ctx, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                ctx.getResources().getDisplayMetrics());
    }

    public static int getAndroidBuildApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The app's own preference file (TraderPreferences.SHARE_FILE_NAME).
     */
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(TraderPreferences.SHARE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context ctx, String key, String defValue) {
        return getSharedPreferences(ctx).getString(key, defValue);
    }

    /**
     * "#RRGGBB" for a colour; the alpha is left out.
     */
    public static String Color2String(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static String getTime(Date date, String format) {
        return TimeHelper.getTimeString(date, format);
    }

    /**
     * Sends the public message what (its obj is action) to every screen that asked for it. The
     * screens handle it on the UI thread; this may be called from any thread.
     */
    public static void sendPublicMessage(int what, String action) {
        Trader trader = TraderApplication.getTrader();
        if (trader != null) {
            trader.getTraderData().getMessageManager().sendPublicMessage(what, action);
        }
    }

    /**
     * Opens a mail to the bug report addresses (TraderPreferences.BugReportEmailAddress) with the
     * given text, through a chooser with the given title.
     */
    public static void onBugReport(String chooserTitle, String text, Context ctx) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_EMAIL, TraderPreferences.BugReportEmailAddress.split(","));
        mail.putExtra(Intent.EXTRA_SUBJECT, TraderApplication.getTrader().getMobileApi().getAppName(ctx)
                + " " + TraderSetting.getInstance().getTraderVersion().getVerName());
        mail.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(mail, chooserTitle);
        if (!(ctx instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "onBugReport: no mail app", e);
        }
    }

    /**
     * Sets a web view up for the app's pages: scripts and page storage on, pages fitted to the
     * screen, zoom by gesture.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void initUrlWebViewSetting(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
    }

    private static Locale getSettingLocale() {
        try {
            return TraderSetting.getTraderSystemSetting().getSettingLocale();
        } catch (Exception e) {
            Log.w(TAG, "getSettingLocale: no system setting", e);
            return null;
        }
    }

    private static Locale getLocale(Configuration config) {
        if (Build.VERSION.SDK_INT >= 24) {
            return config.getLocales().get(0);
        }
        return config.locale;
    }
}
