/*
 * Holds process-wide settings in one eagerly created instance, reached through static accessors
 * and getInstance. Most settings load lazily on first read: app configuration from the raw config
 * resource followed by an assets config.xml, path settings from assets followed by saved values,
 * plus the system settings, version object and server company list. checkPathSettingFromVersionXml
 * and checkAppSettingFromXml replace held settings with parsed XML. The two reset methods clear
 * the company-dependent fields so the next reads rebuild them.
 */
package com.zenviro.trader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.message.AppSetting;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VersionMsg;
import com.zenviro.trader.util.TraderFunc;

import org.w3c.dom.Node;

public class TraderSetting extends Object {

    /**
     * Created at class load, and the constructor is private, so every static accessor and every
     * instance call share this one object.
     */
    private static final TraderSetting defaultInstance = new TraderSetting();
    private boolean _WRITE_LOG_FILE = false;
    private boolean _DEBUG = false;

    /**
     * Copies an intent's action, data and scheme at construction, so later changes to that intent
     * do not alter the stored values.
     */
    public static class MainIntentData {
        private String action;
        private Uri data;
        private String scheme;

        public MainIntentData(Intent intent) {
            this.action = intent.getAction();
            this.data = intent.getData();
            this.scheme = intent.getScheme();
        }

        public String getAction() {
            return action;
        }

        public Uri getData() {
            return data;
        }

        public String getScheme() {
            return scheme;
        }
    }


    public static TraderSetting getInstance() {
        return defaultInstance;
    }

    private TraderSetting() {
    }

    private MainIntentData mMainIntentData = null;

    public static MainIntentData getMainIntentData() {
        return defaultInstance.mMainIntentData;
    }

    public static void setMainIntentData(MainIntentData mIntentData) {
        defaultInstance.mMainIntentData = mIntentData;
    }

    private TraderSystemSetting mTraderSystemSetting = null;

    /**
     * Built once, on the first call: saved settings are read first, then the intent-data settings
     * are applied. Later calls return the cached object.
     */
    public static TraderSystemSetting getTraderSystemSetting() {
        if (defaultInstance.mTraderSystemSetting == null) {
            TraderSystemSetting systemSetting = TraderSystemSetting.getInstance();
            systemSetting.getSaveSetting();
            systemSetting.getSettingFromIntentData();
            defaultInstance.mTraderSystemSetting = systemSetting;
        }
        return defaultInstance.mTraderSystemSetting;
    }

    public static boolean IsDefaultStyle() {
        return getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Default;
    }

    /**
     * Starts as Style1, so IsDefaultStyle returns false until setTraderMobileStyle is passed
     * Default.
     */
    private TraderEnums.TraderMobileStyle mMobileStyle = TraderEnums.TraderMobileStyle.Style1;

    public static TraderEnums.TraderMobileStyle getTraderMobileStyle() {
        return defaultInstance.mMobileStyle;
    }

    public static void setTraderMobileStyle(TraderEnums.TraderMobileStyle mobileStyle) {
        defaultInstance.mMobileStyle = mobileStyle;
        Log.d("TraderMobileStyle", "mMobileStyle = " + mobileStyle);
    }

    public static void SET_DEBUG(boolean isDebug) {
        defaultInstance._DEBUG = isDebug;
    }

    public static boolean isWriteLogFile() {
        return defaultInstance._WRITE_LOG_FILE;
    }

    public static boolean setWriteLogFile(boolean isWriteLogFile) {
        Log.d("TraderSetting", "setWriteLogFile = " + isWriteLogFile);
        defaultInstance._WRITE_LOG_FILE = isWriteLogFile;
        return isWriteLogFile;
    }


    /**
     * True when the configured server company URL is neither null nor empty. Reading it loads the
     * app settings if none are held yet.
     */
    public static boolean IsServerCompanyEnable() {
        return !MyStringHelper.isNullOrEmpty(defaultInstance.getAppSetting()
                .getServerCompanyUrl());
    }


    public static boolean isPadUI() {
        return false;
    }

    public static boolean isPadUIEnable() {
        return false;
    }

    public static boolean isChatMessageNotifyEnable() {
        return false;
    }

    public static boolean isCounterPartyEnable() {
        return false;
    }

    public static boolean IS_DEBUG() {
        return defaultInstance._DEBUG;
    }

    public static boolean IS_NewLoginMode() {
        return defaultInstance.getAppSetting().isNewLoginMode();
    }

    public static boolean IS_RecoverEnable() {
        return defaultInstance.getAppSetting().isRecoverEnable();
    }

    public static boolean Is_AutoLogoutEnable() {
        return true;
    }

    public static boolean Is_DinpayEnable() {
        return false;
    }

    /**
     * Needs both the share flag and a non-empty register URL. When the flag is false, && stops
     * before the account is queried.
     */
    public static boolean IS_ShareTraderEnable() {
        return defaultInstance.getAppSetting().isShareTraderEnable() &&
                !MyStringHelper.isNullOrEmpty(TraderApplication.getTrader().
                        getAccount().getNewAccountRegisterUrl());
    }

    public static boolean IS_QuotationServerEnable() {
        return defaultInstance.getAppSetting().getQuotationServerEnable();
    }

    private boolean isLanguageConfigured = false;

    public static boolean isLanguageConfigured() {
        return defaultInstance.isLanguageConfigured;
    }

    public static void setLanguageConfigured(boolean languageConfigured) {
        defaultInstance.isLanguageConfigured = languageConfigured;
    }

    public static boolean isShowLogoInHeaderTitle() {
        return defaultInstance.getAppSetting().isShowLogoInHeader();
    }

    private PathSetting mPathSetting = null;

    public static PathSetting getPathSetting() {
        // 檢查如果變數有效的話回傳,如果無效的話就重新載入
        if (defaultInstance.mPathSetting == null) {
            defaultInstance.checkPathSetting();
        }
        return defaultInstance.mPathSetting;
    }

    /**
     * Picks the update URL by publish channel, and any channel not matched falls back to the
     * general Android URL.
     */
    public static String GetPublishChannelUrl() {
        String url;
        if (defaultInstance.getAppSetting().getPublishChannel() == TraderEnums.PublishChannel.GooglePlay)
            url = getPathSetting().getUpdateForGoogle();
        else if (defaultInstance.getAppSetting().getPublishChannel() == TraderEnums.PublishChannel.Tecent) {
            url = getPathSetting().getUpdateForTecent();
        } else {
            url = getPathSetting().getUpdateForAndroid();
        }
        if (!MyStringHelper.isNullOrEmpty(url) && !url.toLowerCase().contains("http")) {
            url = "http://" + url;
        }
        Log.e("TraderSetting", "GetPublishChannelUrl() = " + url);
        return url;
    }

    /**
     * Parses PathSetting.xml from assets for defaults, overlays saved values, then caches the
     * result. getPathSetting calls this only when no path setting is held.
     */
    private PathSetting checkPathSetting() {
        PathSetting pathSetting = new PathSetting();
        Node pathSettingNode = MyDom.getNodeFromAssets("PathSetting.xml", "PathSetting");
        pathSetting.parserXml(pathSettingNode);
        pathSetting.getSavedSettings();
        defaultInstance.mPathSetting = pathSetting;
        return pathSetting;
    }

    public void checkPathSettingFromVersionXml(Node pathSettingNode,
                                               VersionMsg versionInfo, ServerCompany.Company selectedCompany) {
        try {
            // When the user's own configuration is enabled, the held path setting is never
            // replaced from version XML.
            if (this.getAppSetting().isUserSettingConfig()) {
                return;
            }
            PathSetting newPathSetting = new PathSetting();
            newPathSetting.parserXml(pathSettingNode);
            Log.w("TraderSetting", "checkPathSettingFromVersionXml PathSetting version code=" + newPathSetting.getCode());
            // 如果版本號太低，提升為最新版
            if (newPathSetting.getCode() < versionInfo.versionCode) {
                newPathSetting.setCode(versionInfo.versionCode);
                Log.w("TraderSetting",
                        "checkPathSettingFromVersionXml get a old pathSetting Code, newVersionMsg.versionCode = " +
                                versionInfo.versionCode);
            }
            // With a selected company, the new setting always replaces the held one, whatever its
            // code.
            if (selectedCompany != null) {
                newPathSetting.getSavedSettings();
                defaultInstance.mPathSetting = newPathSetting;
                Log.i("TraderSetting", "set pathSettings for selectCompany :" + selectedCompany.getName() + ", pathSetting.versionCOde" + newPathSetting.getCode());
            } else {

                // Without a company, a lower code keeps the current setting: held 7 against new 5
                // leaves 7 in place. Equal codes let the new one replace it, and with nothing held
                // the new one is always taken.
                if (defaultInstance.mPathSetting != null
                        && defaultInstance.mPathSetting.getCode() > newPathSetting.getCode()) {
                    Log.w("TraderSetting",
                            "checkPathSettingFromVersionXml get a old path version ");
                } else {
                    newPathSetting.getSavedSettings();
                    defaultInstance.mPathSetting = newPathSetting;
                }
            }
        } catch (Throwable tr) {
            Log.e("TraderSetting", "checkPathSettingFromVersionXml", tr);
        }
    }

    private TraderVersion mTraderVersion = null;

    /**
     * Created once from the application context, then kept until a server company reset clears it.
     */
    public TraderVersion getTraderVersion() {
        if (mTraderVersion == null) {
            mTraderVersion = new TraderVersion(
                    TraderApplication.getTrader().mAppContext);
        }

        return mTraderVersion;
    }


    private TraderCommonSettings mResetPasswordSetting = null;

    public TraderCommonSettings getResetPasswordSetting() {
        return mResetPasswordSetting;
    }

    public void setResetPasswordSetting(TraderCommonSettings resetPasswordSetting) {
        mResetPasswordSetting = resetPasswordSetting;
    }

    private AppSetting mAppSetting = null;

    public void checkAppSettingFromXml(Node appSettingNode) {

        try {
            AppSetting newAppSettings = new AppSetting();
            newAppSettings.parserXml(appSettingNode);
            // Assigned only after parsing succeeds, so a parse failure leaves the earlier app
            // setting held.
            defaultInstance.mAppSetting = newAppSettings;
        } catch (Throwable tr) {
            Log.e("TraderSetting", "checkPathSettingFromVersionXml", tr);
        }
    }

    public AppSetting getAppSetting() {
        if (mAppSetting == null) {
            Node appSettingNode = MyDom.getNodeFromResource(
                    R.raw.config, "config");
            checkAppSettingFromXml(appSettingNode);
            // When the assets config.xml is present, it is parsed into the same object after the
            // raw resource, so its values are applied second.
            appSettingNode = MyDom.getNodeFromAssets("config.xml", "config");
            if (appSettingNode != null) {
                mAppSetting.parserXml(appSettingNode);
            }
        }
        return mAppSetting;
    }

    private Boolean isNewInstalled = null;

    /**
     * Reports whether the installed version code is higher than the one recorded at the last
     * check, and records the current code. The result is cached for the process, so only the first
     * call compares.
     */
    public Boolean getIsNewInstalled() {
        try {
            if (isNewInstalled == null) {
                Context ctx = TraderApplication.getTrader().getAppContext();
                SharedPreferences preferences = TraderFunc.getSharedPreferences(ctx);
                // Falls back to -1 when nothing is stored, so a first run gives true for any
                // non-negative version code.
                int oldVersionCode = preferences.getInt("OldVersion", -1);
                int currVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                isNewInstalled = (oldVersionCode < currVersionCode);
                android.content.SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("OldVersion", currVersionCode);
                // commit writes synchronously, so the code is stored before returning; a later
                // process compares against it and gets false unless the version rose.
                editor.commit();
            }
        } catch (Throwable tr) {
            // Any failure while reading package info or preferences is treated as a new install.
            isNewInstalled = true;
            Log.e("TraderSetting", "checkPathSettingFromVersionXml", tr);
        }
        return isNewInstalled;
    }

    public ServerCompany getServerCompany() {
        return mServerCompany;
    }

    /**
     * Clears the settings tied to the chosen company: the version and path settings are rebuilt
     * lazily by their getters, while the reset password setting stays null until set again. The
     * server company list is kept.
     */
    public void resetForServerCompanyChange() {
        mTraderVersion = null;
        mPathSetting = null;
        mResetPasswordSetting = null;

    }

    /**
     * Clears the same three fields as resetForServerCompanyChange, so either outcome makes the
     * next reads rebuild.
     */
    public void resetForServerCompanyChangeFailed() {
        mTraderVersion = null;
        mPathSetting = null;
        mResetPasswordSetting = null;
    }

    private ServerCompany mServerCompany = null;

    /**
     * Creates and initializes the server company list from the application context on the first
     * call. getServerCompany returns null until this has run.
     */
    public static ServerCompany checkServerCompany() {
        if (defaultInstance.mServerCompany == null) {
            ServerCompany serverCompany = new ServerCompany();
            serverCompany.init(TraderApplication.getTrader().getAppContext());
            defaultInstance.mServerCompany = serverCompany;
        }
        return defaultInstance.mServerCompany;
    }

}
