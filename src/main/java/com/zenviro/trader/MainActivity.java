/*
 * Startup screen that starts LoginActivity only after three checks have reported: a background
 * update and configuration check, an optional user agreement dialog, and a runtime permission
 * request. Each check writes its outcome into a PreActionResult held in a concurrent map keyed by
 * ActionType. Each completion posts a message to a static Handler, which passes it back to the
 * MainActivity instance carried in msg.obj. That path ends in prepareLoginActivity, which waits
 * while any result is still Unknown, exits the process if the agreement was rejected, and
 * otherwise starts LoginActivity once. onStart runs this sequence only for a FLAG_START launch
 * with a started count of zero; every other start exits the process.
 */
package com.zenviro.trader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabUrlShowActivity;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends FragmentActivity {
    /**
     * Values for the KEY_FLAG intent extra. onStart continues only for FLAG_START; any other
     * value, or no flag at all, leads to exitApp.
     */
    public final static int FLAG_EXIT = 0;
    public final static int FLAG_START = 1;
    public final static int FLAG_ERROR_STOP = 2;
    public final static String KEY_FLAG = "KeyFlag";

    private final static String TAG = "MainActivity";

    /**
     * Message codes used in msg.what. For every message, msg.obj carries the MainActivity instance
     * that should handle it.
     */
    private final static int MSG_LOAD_FINISH = 1;
    private final static int MSG_LOAD_THEME_FINISH = 2;
    private final static int MSG_CHECK_FAILED = 3;
    private final static int MSG_CHECK_TIME_OUT = 4;
    private final static int MSG_CheckPermission_FINISH = 5;
    private final static int MSG_CheckAgreement_FINISH = 6;

    /**
     * Progress of the background update check. The worker thread sets Running and later Finished.
     * Failure messages take effect only while the state is still Running, so only the first
     * failure or expiry counts, and later steps are skipped once the state has left Running.
     */
    private enum CheckState {Empty, Running, Finished, Failed,TimeOut}
    private CheckState mCheckState = CheckState.Empty;
    /**
     * Guarded by synchronized(this). It is cleared after LoginActivity starts or the agreement is
     * rejected, so LoginActivity starts at most once even when several checks report late.
     */
    private boolean isAutoRun = true ;
    /**
     * Static so messages can outlive a single activity instance. A no-argument Handler binds to
     * the looper of the thread that first loads this class. Messages without a MainActivity in obj
     * are ignored, and exceptions from dispatch are logged rather than thrown on the looper.
     */
    private static Handler _Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof MainActivity) {
                try {
                    ((MainActivity) msg.obj).handleMessage(msg);
                } catch (Exception e) {
                    TraderLog.e(TAG, "handleMessage", e);
                }
            }
        }
    };
    /**
     * Runs on the handler's thread. checkUpdateResult comes from the map filled in initForStart,
     * so messages must not arrive before initForStart has run.
     */
    private void handleMessage(Message msg) {
        PreActionResult checkUpdateResult =_PreActionResults.get(ActionType.CheckUpdate);;
        switch (msg.what) {
            case MSG_LOAD_FINISH:
                // Reached through checkTheme, then initMyTheme, then this message, so the update
                // check counts as successful only after the theme data has been initialised.
                checkUpdateResult.Result = ActionResultType.Success;
                prepareLoginActivity();
                break;
            case MSG_LOAD_THEME_FINISH:
                initMyTheme();
                break;
            // Sent twice: after 60 seconds by checkUpdate as an upper time bound, and at once by
            // the worker if it throws. Whichever arrives first while the state is Running marks
            // the check NeedRetry, and later ones are ignored.
            case MSG_CHECK_FAILED: {
                Log.e(TAG, "MSG_CHECK_FAILED");
                if (getCheckState() == CheckState.Running) {
                    setCheckState(CheckState.Failed);
                    // NeedRetry is not Unknown, so prepareLoginActivity still proceeds to login
                    // when the other checks have reported.
                    checkUpdateResult.Result = ActionResultType.NeedRetry;
                    prepareLoginActivity();
                }
                break;
            }
            case MSG_CHECK_TIME_OUT:
                if (getCheckState() == CheckState.Running) {
                    setCheckState(CheckState.TimeOut);
                    TraderLog.e(TAG,"MSG_CHECK_TIME_OUT");
                    checkUpdateResult.Result = ActionResultType.NeedRetry;
                    prepareLoginActivity();
                }
                break;
            // Both completion messages only re-evaluate readiness. The results themselves were
            // already written before the message was posted.
            case MSG_CheckPermission_FINISH:
                prepareLoginActivity();
                break;
            case MSG_CheckAgreement_FINISH:
                prepareLoginActivity();
                break;
        }
    }

    private void initForStart() {
        setContentView(R.layout.activity_main);
        View layout = findViewById(R.id.layout_main);
        // Splash background, logo and version text are set before any check starts, so the screen
        // is filled while the checks run.
        layout.setBackgroundResource(TraderApplication.getTrader().getMobileApi().getLoaderDrawableId());

        ImageView logoImage = (ImageView) layout.findViewById(R.id.image_logo);
        int loadLogo = TraderApplication.getTrader().getMobileApi().getLoaderLogoId();
        // A negative loader logo id means there is none, so the general logo drawable is used
        // instead.
        if (loadLogo < 0) {
            loadLogo = TraderApplication.getTrader().getMobileApi().getLogoDrawableId();
        }
        logoImage.setImageResource(loadLogo);

        TextView text1 = (TextView) layout.findViewById(R.id.text1);
        text1.setText(TraderSetting.getInstance().getTraderVersion().getVerName());

            // 初始化状态
        final PreActionResult checkAgreementResult =new PreActionResult(ActionType.CheckAgreement);
        // All three results start as Unknown and must be in the map before checkUpdate starts its
        // thread, because handleMessage and prepareLoginActivity fetch them from the map without
        // null checks.
        _PreActionResults.put(ActionType.CheckAgreement, checkAgreementResult);
        final PreActionResult checkPermissionResult =new PreActionResult(ActionType.CheckPermission);
        _PreActionResults.put(ActionType.CheckPermission, checkPermissionResult);
        final PreActionResult checkUpdateResult =new PreActionResult(ActionType.CheckUpdate);
        _PreActionResults.put(ActionType.CheckUpdate, checkUpdateResult);


        // Read before the agreement decision, because its signed flag decides whether the dialog
        // is shown.
        final TraderSystemSetting setting = getSystemSetting();
        setCheckState(CheckState.Empty);

        // Started first, so the update check runs in the background while the agreement dialog and
        // permission prompt wait for the user.
        checkUpdate();

        // The dialog appears only when the agreement feature is enabled and not yet signed.
        // Signing is saved, so later launches skip straight to the permission check.
        if (TraderSetting.getInstance().getAppSetting().isAgreementEnable() && !setting.isAgreementSigned()) {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkAgreementResult.Result = ActionResultType.Success;
                    setting.setAgreementSigned(true);
                    setting.putSaveSetting();
                    // The message is only queued here, so it is handled after this click handler
                    // returns; by then CheckPermission has already set Success when nothing is
                    // missing, and prepareLoginActivity sees the final permission result.
                    Message msg = _Handler.obtainMessage(MSG_CheckAgreement_FINISH, MainActivity.this);
                    _Handler.sendMessage(msg);
                    CheckPermission(checkPermissionResult);
                }
            };
            // Rejection marks the agreement Failed without checking permissions.
            // prepareLoginActivity then exits the app, whatever the other results are.
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkAgreementResult.Result = ActionResultType.Failed;
                    Message msg = _Handler.obtainMessage(MSG_CheckAgreement_FINISH, MainActivity.this);
                    _Handler.sendMessage(msg);
                }
            };
            getAgreementDialog(confirmListener, cancelListener).show();
        }
        else {
            // No dialog is needed, so the agreement counts as accepted at once and the permission
            // check follows directly.
            checkAgreementResult.Result = ActionResultType.Success;
            CheckPermission(checkPermissionResult);
        }
    }
    /**
     * Builds the agreement dialog from an HTML string resource and redirects each of its links to
     * a localised page, which opens inside the app.
     */
    @SuppressLint("InflateParams")
    private AlertDialog getAgreementDialog(DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_agreement_title);

        LayoutInflater factory = LayoutInflater.from(this);
        View setView = factory.inflate(R.layout.layout_dialog_agreement, null);
        builder.setView(setView);

        TextView text_app_agreement = (TextView) setView.findViewById(R.id.text1);
        text_app_agreement.setText(Html.fromHtml(getString(R.string.app_agreement)));
        // LinkMovementMethod is required for clicks on ClickableSpans in a TextView to reach their
        // onClick.
        text_app_agreement.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence app_agreement = text_app_agreement.getText();
        String agreementBaseUrl = TraderSetting.getInstance().getAppSetting().getAgreementUrl();

        if(app_agreement instanceof Spannable) {
            int end = app_agreement.length();
            Spannable sp = (Spannable)app_agreement ;
            URLSpan urls[] = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(app_agreement);
            // All spans are removed from the copy, and only the link spans are added back as
            // MyClickSpans. Clicks therefore go to MyClickSpan.onClick and not to the default URL
            // handling, and no other HTML styling stays on the copy.
            style.clearSpans();

            for (URLSpan url : urls) {
                // The target is built as base + href + "." + language + ".html". For example, base
                // "B", href "terms" and a language value of "en" give "Bterms.en.html".
                MyClickSpan  myURLSpan = new MyClickSpan(agreementBaseUrl+url.getURL()+"."+ TraderFunc.getLanguageType(this)+".html");
                // Start and end are read from the original spannable, and they match the copy
                // because the text itself is identical.
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text_app_agreement.setText(style);
        }
        builder.setPositiveButton(R.string.app_agreement_accept, confirmListener);
        builder.setNegativeButton(R.string.app_agreement_reject, cancelListener);
        return builder.create();
    }

    /**
     * From API level 23, missing permissions are requested and the result arrives in
     * onRequestPermissionsResult. Otherwise permission counts as Success immediately, without a
     * message.
     */
    private void CheckPermission(PreActionResult checkPermissionResult) {
        if (TraderFunc.getAndroidBuildApiLevel()>=23) {
            if (!myCheckSelfPermission()) {
                // UNKNROW marks a pending request. The permission result stays Unknown until
                // onRequestPermissionsResult reports through CheckPermissionFinish.
                mPermissionState = CheckPermissionState.UNKNROW;
                startRequestPermission();
            } else {
                mPermissionState = CheckPermissionState.GRANTED;
                // Every permission is already granted, so the result is set directly. No message
                // is posted, because the caller's message or the later update message triggers the
                // readiness check.
                checkPermissionResult.Result = ActionResultType.Success;
            }
        }
        else {
            checkPermissionResult.Result = ActionResultType.Success;
        }
    }

    /**
     * Exceptions from reading the setting or from doChangeConfig are logged and not thrown. The
     * caller may then receive null, or a setting whose config change did not complete.
     */
    private TraderSystemSetting getSystemSetting() {
        TraderSystemSetting setting = null;

        try {
            setting = TraderSetting.getTraderSystemSetting();
            setting.doChangeConfig(this);

        } catch (Exception e) {
            Log.e(TAG, "MainActivity", e);
        }
        return setting;
    }

    /**
     * Called after each check reports, and possibly several times. For example, if the update
     * check is NeedRetry, permission is Success and the agreement is Success, LoginActivity
     * starts. If the permission result is still Unknown, the call only logs and waits for the next
     * report.
     */
    private void prepareLoginActivity() {
        PreActionResult checkUpdateResult =_PreActionResults.get(ActionType.CheckUpdate);;
        PreActionResult checkPermissionResult =_PreActionResults.get(ActionType.CheckPermission);
        PreActionResult checkAgreementResult =_PreActionResults.get(ActionType.CheckAgreement);

        // Agreement rejection takes precedence even while other checks are still Unknown. Clearing
        // isAutoRun first stops any later call from starting LoginActivity before the process
        // exits.
        if ( checkAgreementResult.Result ==ActionResultType.Failed) {
            TraderLog.i(TAG,"prepareLoginActivity() not ready");
            synchronized (this) {
                isAutoRun = false;
                TraderLog.i(TAG,"prepareLoginActivity() checkAgreementResult failed!");
            }
            exitApp();
        }
        else if (checkUpdateResult.Result ==ActionResultType.Unknown || checkPermissionResult.Result ==ActionResultType.Unknown
                || checkAgreementResult.Result ==ActionResultType.Unknown) {
            TraderLog.i(TAG,"prepareLoginActivity() not ready");
        }
        else {
            synchronized (this) {
                // The flag is checked and cleared under the same lock, so two reports arriving
                // close together start LoginActivity only once.
                if (isAutoRun) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    isAutoRun = false;
                }
            }
            Log.d(TAG, "prepareLoginActivity() isAutoRun  = "+isAutoRun+" mPermissionState = "+mPermissionState);
        }
    }

    /**
     * The worker thread and the main thread both read and write mCheckState, so both accessors
     * lock on this activity.
     */
    public void setCheckState(CheckState checkState) {
        synchronized (this) {
            mCheckState = checkState;
        }
    }

    public CheckState getCheckState() {
        synchronized (this) {
            return mCheckState;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and setContentView happens
        // later, in initForStart called from onStart.
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        TraderPreferences.updateActionName();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        int startedCount = -1;
        int keyFlag = -1;

        final Bundle intentBundle = getIntent().getExtras();
        final String intentScheme = getIntent().getScheme();
        if (!MyStringHelper.isNullOrEmpty(intentScheme)) {
            // A missing bundle on a scheme launch counts as FLAG_START, and the started count is
            // increased on every such start.
            keyFlag = intentBundle != null ? intentBundle.getInt(KEY_FLAG, FLAG_START) : FLAG_START;
            startedCount = TraderApplication.getTrader().getStartedCount();
            TraderApplication.getTrader().setStartedCount(startedCount + 1);
        } else if (intentBundle != null) {
            // Without a scheme, a missing KEY_FLAG gives -1, and the count is increased only for
            // FLAG_START.
            keyFlag = intentBundle.getInt(KEY_FLAG, -1);

            if (keyFlag == FLAG_START && TraderApplication.getTrader() != null) {
                startedCount = TraderApplication.getTrader().getStartedCount();
                TraderApplication.getTrader().setStartedCount(startedCount + 1);
            }
        }
        Log.d(TAG, "intentScheme = " + intentScheme);
        Log.d(TAG, "keyFlag = " + keyFlag);
        Log.d(TAG, "startedCount = " + startedCount);

        // Only the very first counted start initialises. An intent with neither a scheme nor
        // extras keeps both values at -1 and ends in exitApp.
        if (keyFlag == FLAG_START && startedCount == 0) {
            initForStart();
            if (intentBundle != null) intentBundle.putInt(KEY_FLAG, -1);
            Log.d(TAG, "onStart Init for FLAG_START");
        } else  {
            exitApp();
        }
    }
    /**
     * Mutable holder for one check's outcome. Result starts as Unknown, and dialog listeners, the
     * permission callbacks and the handler overwrite it.
     */
    class PreActionResult {
        ActionType Type;
        ActionResultType Result;
        public PreActionResult(ActionType type) {
            Type = type;
            Result = ActionResultType.Unknown;
        }
    }
    private enum ActionType {CheckUpdate, CheckPermission, CheckAgreement}
    /**
     * In prepareLoginActivity, Unknown means the check has not reported yet. Any other value
     * counts as reported, and only a Failed agreement stops the launch.
     */
    private enum ActionResultType {Unknown, Running, Success, Failed, NeedRetry}
    /**
     * Filled in initForStart with one entry per ActionType, and read by the handler and the
     * permission code.
     */
    private ConcurrentHashMap<ActionType, PreActionResult>  _PreActionResults = new ConcurrentHashMap<>();
    /**
     * Posts the 60-second failure message as an upper time bound, then runs the steps in order on
     * a worker thread. Each step after the first is skipped once the state has left Running.
     * Success is reported not by Finished but by the theme messages that checkTheme starts.
     */
    private void checkUpdate() {
        Message msg = _Handler.obtainMessage(MSG_CHECK_FAILED, MainActivity.this);
        _Handler.sendMessageDelayed(msg, 60000);
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    setCheckState(CheckState.Running);

                    Log.d(TAG, "---checkUpdate checkServerCompany() start---");
                    checkServerCompany();

                    Log.d(TAG, "---checkUpdate getTraderVersion() start---");
                    TraderVersion v = TraderSetting.getInstance().getTraderVersion();
                    if (getCheckState() == CheckState.Running) {
                        Log.d(TAG, "---checkUpdate v.prepare() start---");
                        v.prepare();
                    }

                    if (getCheckState() == CheckState.Running) {
                        Log.d(TAG, "---checkUpdate checkServer() start---");
                        checkServer();
                    }

                    if (getCheckState() == CheckState.Running) {
                        Log.d(TAG, "---checkUpdate checkResetPasswordSetting() start---");
                        checkResetPasswordSetting();
                    }

                    // 判断皮肤
                    Log.d(TAG, "---checkUpdate checkTheme() start---");
                    if (getCheckState() == CheckState.Running) {
                        checkTheme();
                    }

                    Log.d(TAG, "---checkUpdate  Finished---");
                    // Finished turns the pending 60-second failure message into a no-op when it
                    // arrives.
                    setCheckState(CheckState.Finished);
                } catch (Exception e) {
                    // Reported at once. handleMessage applies it only if the state is still
                    // Running, which it is, because the worker set Running at its start.
                    Message msg = _Handler.obtainMessage(MSG_CHECK_FAILED, MainActivity.this);
                    _Handler.sendMessage(msg);
                    TraderLog.e(TAG, "checkUpdate()", e);
                }
            }
        };
        th.start();
    }

    /**
     * Its only lasting effect is the TraderSetting.checkServerCompany call; the selection result
     * is only logged here.
     */
    private void checkServerCompany() {
        if (TraderSetting.IsServerCompanyEnable()) {
            ServerCompany serverCompany = TraderSetting.checkServerCompany();
            if (serverCompany.IsCompanySelected()) {
                Log.d(TAG, "checkServerCompany() serverCompany.Isslected()");
            } else {
                Log.d(TAG, "checkServerCompany() serverCompany.Isslected() = false");
            }
        } else {
            Log.d(TAG, "checkServerCompany() ServerCompany not enable.");
        }
    }

    /**
     * Copies the URL from the path setting into the trader application object for later use.
     */
    private void checkServer() {
        PathSetting ps = TraderSetting.getPathSetting();
        PathSetting.MyUrl url = ps.getUrl();
        TraderApplication.getTrader().setServerUrl(url);
    }

    /**
     * Builds the reset-password settings on the worker thread and stores them in TraderSetting.
     */
    private void checkResetPasswordSetting() {
        TraderCommonSettings setting = new TraderCommonSettings();
        setting.prepareAsync();
        setting.prepareAllBNodes();
        TraderSetting.getInstance().setResetPasswordSetting(setting);
    }

    /**
     * Picks which theme to load. Whichever branch runs, MSG_LOAD_THEME_FINISH is posted, and the
     * update check needs it to reach Success.
     */
    private void checkTheme() {

        if (TraderSetting.getInstance().getServerCompany() != null && TraderSetting.getInstance().getServerCompany().IsCompanySelected()) {
            // 不需要检查服务器端皮肤. 根据服务器端公司设置皮肤信息来应用皮肤
            checkThemeForServerCompanyChanged();
        } else {
            int themeVersionCode = MyTheme.getCurrentThemeCode(); // 本地
            int traderVersionCode = TraderSetting.getInstance().getTraderVersion().getVerCode(); // trader
            int serverThemeCode = TraderSetting.getPathSetting().getThemeVersionCode(); // 服务器

            Log.d(TAG, "themeVersionCode = " + themeVersionCode + " traderVersionCode = " + traderVersionCode + " serverThemeCode " + serverThemeCode);

            // 何时需要默认皮肤： current -1 trader0 or current 0 trader0 // 版本0，说明没做皮肤更新
            if (traderVersionCode >= themeVersionCode && traderVersionCode >= serverThemeCode) {
                // For example, trader 5, local 3 and server 4 give the default theme, because the
                // trader version is at least both of the others.
                MyTheme.getDefaultTheme();
                Log.d(TAG, "getDefaultTheme");
            } else if (themeVersionCode > 0 && themeVersionCode >= serverThemeCode) { // 本地已经更新，大于服务器
                Log.d(TAG, "local is new than server");
            } else {
                try {
                    // Reached, for example, with trader 5, local 6 and server 8. Any Throwable,
                    // including Errors, falls back to the default theme, so the message below is
                    // still posted.
                    MyTheme.getTheme();
                    Log.d(TAG, "MyTheme.getTheme()");
                } catch (Throwable e) {
                    TraderLog.e(TAG, "checkTheme()", e);
                    MyTheme.getDefaultTheme();
                }
            }

            // Posted from the worker thread, so initMyTheme runs on the handler's thread.
            Message msg = _Handler.obtainMessage(MSG_LOAD_THEME_FINISH, this);
            _Handler.sendMessage(msg);
        }
    }

    /**
     * With a selected server company, no server version is compared: a local code of zero or below
     * means the default theme, and otherwise the current theme is loaded.
     */
    private void checkThemeForServerCompanyChanged() {
        int themeVersionCode = MyTheme.getCurrentThemeCode(); // 本地

        if (themeVersionCode <= 0) {
            MyTheme.getDefaultTheme();
            Log.d(TAG, "getDefaultTheme");
        } else {
            try {
                MyTheme.getTheme();
                Log.d(TAG, "MyTheme.getTheme()");
            } catch (Throwable e) {
                TraderLog.e(TAG, "checkTheme()", e);
                MyTheme.getDefaultTheme();
            }
        }

        Message msg = _Handler.obtainMessage(MSG_LOAD_THEME_FINISH, this);
        _Handler.sendMessage(msg);

    }

    /**
     * Link span used in the agreement text. It opens its URL in a TabUrlShowActivity dialog with
     * an empty title.
     */
    class MyClickSpan extends ClickableSpan {
        private String _url;
        public MyClickSpan() {

        }

        public MyClickSpan(String url) {
            this();
            this._url = url;
        }
        public String get_url() {
            return _url;
        }
        public void set_url(String value) {
            _url = value;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // 去掉下划线
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
            TraderLog.d(TAG, "click link url = " + _url);
            TabUrlShowActivity.showDialog(MainActivity.this, "", _url);
        }
    }
    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }
    private enum CheckPermissionState{OK,UNKNROW,GRANTED,DENIED,OTHER};
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        TraderApplication.getTrader().doStopConnect();
    }

    /**
     * finish alone would leave the process running. System.exit(0) ends the whole process, so no
     * queued handler message is handled afterwards.
     */
    private void exitApp() {
        android.util.Log.d(TAG, "exitApp");
        MainActivity.this.finish();
        System.exit(0);
    }
    /**
     * Runs on the handler's thread after the theme has been chosen. The 100 ms delay postpones the
     * update Success and the readiness check that follows it.
     */
    private void initMyTheme() {
        MyTheme.initData();

        Message msg = _Handler.obtainMessage(MSG_LOAD_FINISH, this);
        _Handler.sendMessageDelayed(msg, 100);
    }

    //---------权限控制代码----BEGIN-------
    public final int REQUEST_CODE_PERMISSION = 0X101;
    public final int RESULT_CODE_PERMISSION = 0X102;
    /**
     * Requested as a group. myCheckSelfPermission reports failure if any one of them is denied.
     */
    private String[] mPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE
    };
    /**
     * Rebuilt on each myCheckSelfPermission call, and holds the permissions currently denied.
     */
    private ArrayList<String> mDenyPermissions = new ArrayList<>();
    /**
     * CheckPermissionFinish treats both OK and GRANTED as success, and any other state as
     * NeedRetry.
     */
    private CheckPermissionState mPermissionState = CheckPermissionState.OK;
    /**
     * Returns true only when no permission in mPermissions is denied. Even then,
     * startRequestPermission asks for the full list, not only the denied ones.
     */
    @SuppressLint("NewApi") private boolean myCheckSelfPermission() {
        boolean ret = true;
        mDenyPermissions.clear();
        for (int i = 0; i < mPermissions.length; i++) {
            if (checkSelfPermission(mPermissions[i]) == PackageManager.PERMISSION_DENIED) {
                mDenyPermissions.add(mPermissions[i]);
                ret = false;
            }
        }
        return ret;
    }
    @SuppressLint("NewApi") private void startRequestPermission(){
        requestPermissions(mPermissions, REQUEST_CODE_PERMISSION);
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details screen for this package, where the user can grant permissions
        // by hand.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
    @Override
    @SuppressLint("NewApi") public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (TraderFunc.getAndroidBuildApiLevel() >= 23) {
            if (requestCode == REQUEST_CODE_PERMISSION) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        // 用户已点击“不再提醒”
                        showDialogTipUserGoToAppSetting();
                    } else {
                        mPermissionState = CheckPermissionState.DENIED;
                        CheckPermissionFinish();
                    }
                } else {
                    mPermissionState = CheckPermissionState.GRANTED;
                    CheckPermissionFinish();
                }
            }
        }
    }
    /**
     * Shows the go-to-settings prompt at most once per app version name. When it was already shown
     * for this version, the permission is reported as OTHER at once, which leads to NeedRetry.
     */
    private void showDialogTipUserGoToAppSetting() {
        try {
            SharedPreferences sharedPreferences = TraderFunc.getSharedPreferences(this);
            String ShowedVersionName = sharedPreferences.getString("strPermissionMessageShowVersion", "");
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!versionName.equals(ShowedVersionName)) {
                TraderFunc.getSharedPreferenceString(this, "strPermissionMessageShowVersion", "");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.AppPermissionMessage_STORAGE)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startAppSettings();
                                // The activity finishes without reporting a permission result, so
                                // this instance never starts LoginActivity.
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPermissionState = CheckPermissionState.DENIED;
                                CheckPermissionFinish();
                            }
                        })
                        .setCancelable(false)
                        .show();

                // save
                SharedPreferences.Editor e = sharedPreferences.edit();
                // The stored version name suppresses the prompt until versionName changes. commit
                // writes synchronously.
                e.putString("strPermissionMessageShowVersion", versionName);
                e.commit();
            } else {
                mPermissionState = CheckPermissionState.OTHER;
                CheckPermissionFinish();
            }
        }
        catch(Exception e) {
            Log.e(TAG, "showDialogTipUserGoToAppSetting()", e);
            // Any failure, such as a package lookup error, still reports a result, so startup goes
            // on with NeedRetry.
            mPermissionState = CheckPermissionState.OTHER;
            CheckPermissionFinish();
        }
    }
    /**
     * Maps mPermissionState to the permission result, then posts a message so the readiness check
     * runs on the handler's thread. A DENIED or OTHER state gives NeedRetry, which still lets
     * login start.
     */
    private void CheckPermissionFinish() {
        PreActionResult checkPermissionResult =_PreActionResults.get(ActionType.CheckPermission);
        if (mPermissionState == CheckPermissionState.OK || mPermissionState == CheckPermissionState.GRANTED){
            checkPermissionResult.Result = ActionResultType.Success;
        } else {
            checkPermissionResult.Result = ActionResultType.NeedRetry;
        }

        Message msg = _Handler.obtainMessage(MSG_CheckPermission_FINISH, this);
        _Handler.sendMessage(msg);
    }
}
