package com.zenviro.trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;

import java.io.StringReader;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;

import stubserver.TradingServer;

/** Shared harness: the stand-in server on the ports PathSetting.xml names, and the app's own login path. */
public abstract class AppTestBase {
    protected static TradingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TradingServer.start(9443, 9480, 9490);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Leaves the test's session as quitting the app does, so its receive thread stops: the next
     * login of the same user would otherwise kick it out and its re-login prompt would hit the next test.
     */
    @After
    public void closeSession() throws InterruptedException {
        AppControl.setAppState(AppControl.APP_EXIT);
        if (TraderApplication.getTrader() != null) {
            TraderApplication.getTrader().stopConnect();
        }
        // TraderService's heartbeat thread serves TraderApplication.getTrader(), which the next test
        // replaces: interrupted while the app is exiting, it ends instead of starting a recovery there.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(TraderService.class.getName())) {
                    t.interrupt();
                    t.join(2000);
                    break;
                }
            }
        }
    }

    /** The low end of the range the number picker shows. */
    protected static String lowEnd(Activity picker) {
        return ((TextView) picker.findViewById(R.id.text_pick_range)).getText().toString().split(" - ")[0];
    }

    /** Reads these settings into the app's config, as TraderSetting reads res/raw/config.xml. */
    protected static void useConfig(String settings) throws Exception {
        TraderSetting.getInstance().getAppSetting().parserXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<config>" + settings + "</config>"))).getDocumentElement());
    }

    /** Puts back the shipped config, the default system settings, path setting, style and theme. */
    protected static void restoreSettings() {
        TraderSetting.getInstance().checkAppSettingFromXml(MyDom.getNodeFromResource(R.raw.config, "config"));
        TraderSetting.getTraderSystemSetting().setDefault();
        TraderSetting.getInstance().resetForServerCompanyChange();
        TraderSetting.setTraderMobileStyle(TraderEnums.TraderMobileStyle.Style1);
        MyTheme.getDefaultTheme();
        MyTheme.initData();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (advancing its clock) until the condition holds or the time is up. */
    protected static boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        return true;
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected static Intent nextStarted(long ms) throws InterruptedException {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    /** Creates the services the app started (Robolectric only records startService): TraderService runs the receive loop. */
    protected static void runStartedServices() {
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            if (TraderService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(TraderService.class, service).create();
            }
        }
    }

    /** Starts the app from its launcher as Android does, as newly installed, and returns the agreement dialog it shows. */
    protected static AlertDialog startToAgreement() {
        TraderSetting.getTraderSystemSetting().setAgreementSigned(false);
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_WIFI_STATE);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the app from its launcher, accepts the agreement and returns the login screen's intent. */
    protected static Intent startToLogin() throws InterruptedException {
        startToAgreement().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return nextStarted(20000);
    }

    /** Opens the login screen, types the user and password and taps sign in. */
    protected static ActivityController<LoginActivity> typeLogin(String user, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity a = login.get();
        ((EditText) a.findViewById(R.id.username_edit)).setText(user);
        ((EditText) a.findViewById(R.id.password_edit)).setText(password);
        a.findViewById(R.id.signin_button).performClick();
        return login;
    }

    /** Logs in through the login screen and returns the intent of the main screen it opens. */
    protected static Intent login(String user, String password) throws InterruptedException {
        typeLogin(user, password);
        Intent main = nextStarted(30000);
        assertNotNull("login did not open the main screen", main);
        return main;
    }
}
