/*
 * Gathers the app's shared constants: names for stored user and setting values, timeout lengths in
 * milliseconds, display colors, and the names of the broadcast actions the app's components
 * exchange. The keys and timeouts are final, but the action names are plain static strings. They
 * start from a fixed package-style prefix and are rebuilt from the running package name by
 * updateActionName, so any code that reads them before that call sees the fixed prefix.
 */
package com.zenviro.trader;

import android.graphics.Color;

public class TraderPreferences {

    /**
     * Each key's string value is the stored name itself, so changing a value here makes anything
     * saved under the old name unreachable through that constant.
     */
    public static final String FORCE_SCREEN_ORIENTATION_PORTRAIT_BOOL_KEY = "bForceSOP";
    public static final String REMEMBERPSW_BOOL_KEY = "bRemberPSW";
    public static final String REMEMBERNAME_BOOL_KEY = "bRemberName";
    public static final String LOGINACCOUNT_STRING_KEY = "strAccountId";
    public static final String PASSWORD_STRING_KEY = "strPassword";
    public static final String USERNAME_STRING_KEY = "strUserName";

    public static final String THEMESSTYLE_INT_KEY = "iThemesStyle";
    public static final String THEMESSTYLE_INT_CODE = "iThemesSytleCode";
    public static final String THEMESSTYLE_DOWNVERSION = "bThemeHaveDown";
    public static final String THEMESSTYLE_PermissionMessageShowVersion = "strPermissionMessageShowVersion";
    public static final String SETTING_AGREEMENT_SIGNED_BOOL_KEY = "bAgreementSigned";
    public static final String SETTING_NOTIFICATION_BOOL_KEY = "bNotification";
    public static final String SETTING_LOGCATVISIBLE_BOOL_KEY = "bLogCatVisible";
    public static final String SETTING_TIME_INT_KEY = "iSettingTime";
    public static final String SETTING_MKTTYPE_INT_KEY = "iSettingMKTType";
    public static final String SETTING_DEFAULTNEWLOT_STRING_KEY = "strDefaultNewLot";
    public static final String SETTING_DEFAULTNEWLOT_BOOL_KEY = "bDefaultNewLot";
    public static final String SETTING_SLECTCOMPANYNAME_STRING_KEY = "strSlectCompanyName";
    public static final String SETTING_SLECTCOMPANYCODE_STRING_KEY = "strSlectCompanyCode";
    public static final String SETTING_LANGUAGE_STRING_KEY = "strLaguage";
    /**
     * Holds the same string as LOGINACCOUNT_STRING_KEY, so both constants read and write one
     * stored entry.
     */
    public static final String SETTING_ID_STRING_KEY = "strAccountId";
    public static final String SETTING_ID_DeviceID_KEY = "strDeviceID";
    public static final String SETTING_PADHPUI_BOOL_KEY = "bPadHPlayUI";

    public static final String SETTING_SHORTCUT_BOOL_KEY = "bShortCut";
    public static final String SHARE_FILE_NAME = "fUserLocalInfo";
    public static final String SETTING_PATH_Company_INT_KEY = "iPathCompany";
    public static final String SETTING_PATH_SERVER_INT_KEY = "iPathSever";
    public static final String SETTING_PATH_CONNECT_INT_KEY = "iPathConnect";
    public static final String SETTING_PATH_USERDEFINED_BOOL_KEY = "bPathUserDefined";
    public static final String SETTING_PATH_USERDEFINED_String_KEY = "strPathUserDefined";

    public static final String SETTING_DefaultTraderOption_INT_KEY = "iDefaultTraderOption";

    public static final String SETTING_BOSOUND_BOOL_KEY = "bBOSoundEnable";

    public static final String SETTING_DEFAULT_LOT_DECIMAL_KEY = "decimalLotDefaultValue";
    public static final String SETTING_DEFAULT_MOVEPIPS_INT_KEY = "iMovepipsDefaultValue";
    public static final String SETTING_DefaultCloseLotSettingOption_INT_KEY = "iDefaultCloseLotSettingOption";

    /**
     * The (long) cast applies to 1000 before the multiply, so the 60,000 ms product is computed in
     * long arithmetic. The int constants below stay far inside int range, since their largest
     * product is also 60,000.
     */
    public static final long NORMAL_TIMEOUT = (long) 1000 * 60;

    public static final long NORMAL_REQUEST_TIMEOUT = (long) 1000 * 120; // 120 seconds
    public static final int NORMAL_SOCKET_TIMEOUT = 1000 * 60;
    /**
     * Ten seconds (10,000 ms); TraderService sleeps this long before each heartbeat call, so
     * changing it changes the heartbeat rate.
     */
    public static final int NORMAL_HEARTBEAT_TIMEOUT = 1000 * 10;
    public static final int NORMAL_SOCKETRECOVER_TIMEOUT = 1000 * 30;
    /**
     * Logout and connection-recovery waits are one minute each, while the DQ wait below matches
     * the two-minute request timeout.
     */
    public static final long NORMAL_TIMEOUT_Logout = (long) 1000 * 60;
    public static final long NORMAL_TcpRecover_TIMEOUT = (long) 1000 * 60;
    public static final long NORMAL_DQWAITING_TIMEOUT = (long) 1000 * 120; // 120 seconds

    /**
     * Colors are packed ARGB ints, and every color here carries alpha 0xff, so each one draws
     * fully opaque.
     */
    public static final int COLOR_DOWN = Color.RED; // 0xffff0000;
    public static final int COLOR_UP = 0xFF15A0F5;
    /**
     * Color.rgb sets alpha to 255 and uses the same value for all three channels here, giving a
     * mid gray.
     */
    public static final int COLOR_DISABLE = Color.rgb(156, 156, 156); //0xff9c9c9c;

    public static final int COLOR_MAGENTA = 0xffff00ff;
    public static final int COLOR_PHASE = 0xff00dd50;
    public static final int COLOR_HighLight = 0xffff2222;

    public static final String IsLogoutForTimeout = "IsLogoutForTimeout";

    /**
     * Not final because updateActionName replaces it. Each name below is concatenated only once,
     * at class initialization, so reassigning this prefix alone would leave them all unchanged.
     */
    public static String ACTION_NAME_BASIC = "com.zenviro.trader.action.";
    public static String ACTION_NAME_ACCOUNT = ACTION_NAME_BASIC + "ACCOUNT";
    public static String ACTION_NAME_QUOTATION = ACTION_NAME_BASIC + "QUOTATION";
    public static String ACTION_NAME_ORDER = ACTION_NAME_BASIC + "ORDER";
    public static String ACTION_NAME_WORKING = ACTION_NAME_BASIC + "WORKING";
    public static String ACTION_NAME_INSTRUMENTSET = ACTION_NAME_BASIC + "INSTRUMENTSET";
    public static String ACTION_NAME_NOTIFY = ACTION_NAME_BASIC + "NOTIFY";
    public static String ACTION_NAME_SETTING = ACTION_NAME_BASIC + "SETTING";
    public static String ACTION_NAME_PRICECHART = ACTION_NAME_BASIC + "PRICECHART";
    public static String ACTION_NAME_FOUND = ACTION_NAME_BASIC + "FOUND";
    public static String ACTION_NAME_PRICEALERTHIT = ACTION_NAME_BASIC + "PRICEALERTHIT";
    public static String ACTION_NAME_PHYSICALORDER = ACTION_NAME_BASIC + "PHYSICALORDER";
    public static String ACTION_NAME_BOORDER = ACTION_NAME_BASIC + "BOORDER";
    public static String ACTION_NAME_ALERTLEVEL = ACTION_NAME_BASIC + "ALERTLEVEL";
    public static String ACTION_NAME_CHATMESSAGE = ACTION_NAME_BASIC + "CHATMSG";

    public static String ACTION_NAME_NEEDRELOGIN = ACTION_NAME_BASIC + "NeedReLogin";
    public static String ACTION_NAME_DISCONNECTION = ACTION_NAME_BASIC + "DISCONNECTION";
    public static String ACTION_NAME_LOGUPDATE = ACTION_NAME_BASIC + "LOGUPDATE";


    /**
     * A platform broadcast name rather than an app action, so updateActionName leaves it
     * untouched.
     */
    public static String ACTION_NAME_CONNECTIVITY_CHANGE =
            "android.net.conn.CONNECTIVITY_CHANGE";

    public static String receiveAddress = "receiver@mail.example";
    public static String BugReportEmailAddress = "bug.android@support.example,bug.mobile@support.example";

    /**
     * Needs TraderApplication.getTrader() to already return a working context, since the new
     * prefix is read from it. For a package named a.b, ACTION_NAME_BASIC becomes "a.b.action." and
     * ACTION_NAME_ACCOUNT becomes "a.b.action.ACCOUNT".
     */
    public static void updateActionName() {
        ACTION_NAME_BASIC = TraderApplication.getTrader().getAppContext().getPackageName() + ".action.";
        // Each derived name is reassigned here because it still holds the old prefix. An action
        // added to the field list above also needs a line here, or it keeps the fixed prefix while
        // the others change.
        ACTION_NAME_ACCOUNT = ACTION_NAME_BASIC + "ACCOUNT";
        ACTION_NAME_QUOTATION = ACTION_NAME_BASIC + "QUOTATION";
        ACTION_NAME_ORDER = ACTION_NAME_BASIC + "ORDER";
        ACTION_NAME_WORKING = ACTION_NAME_BASIC + "WORKING";
        ACTION_NAME_INSTRUMENTSET = ACTION_NAME_BASIC + "INSTRUMENTSET";
        ACTION_NAME_NOTIFY = ACTION_NAME_BASIC + "NOTIFY";
        ACTION_NAME_SETTING = ACTION_NAME_BASIC + "SETTING";
        ACTION_NAME_PRICECHART = ACTION_NAME_BASIC + "PRICECHART";
        ACTION_NAME_FOUND = ACTION_NAME_BASIC + "FOUND";
        ACTION_NAME_PRICEALERTHIT = ACTION_NAME_BASIC + "PRICEALERTHIT";
        ACTION_NAME_PHYSICALORDER = ACTION_NAME_BASIC + "PHYSICALORDER";
        ACTION_NAME_BOORDER = ACTION_NAME_BASIC + "BOORDER";
        ACTION_NAME_ALERTLEVEL = ACTION_NAME_BASIC + "ALERTLEVEL";
        ACTION_NAME_CHATMESSAGE = ACTION_NAME_BASIC + "CHATMSG";

        ACTION_NAME_NEEDRELOGIN = ACTION_NAME_BASIC + "NeedReLogin";
        ACTION_NAME_DISCONNECTION = ACTION_NAME_BASIC + "DISCONNECTION";
        ACTION_NAME_LOGUPDATE = ACTION_NAME_BASIC + "LOGUPDATE";
    }

}
