/*
 * Drives the settings reached from the main screen's menu and from the login screen under
 * Robolectric. Each test runs under a config with the agreement rows off, restored after the test.
 * Helpers build the main screen from a login intent, open the settings dialog fragment, and click
 * dialogs' positive buttons while idling the main looper so the click's posted work runs. Tests
 * cover language change and relogin, head title styling, settings as their own activity,
 * forgetting a remembered password, the about and update dialogs, password change, and the
 * instrument list on the main screen.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.MenuTraderActivity;
import com.zenviro.trader.activity.TabSettingSystemActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.Arrays;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /** The shipped config shows the agreement rows only; these jobs run under a config without them. */
    @Before
    public void configWithoutAgreement() throws Exception {
        useConfig("<agreementEnable>false</agreementEnable>");
    }

    @After
    public void restore() {
        restoreSettings();
    }

    private static FragmentActivity mainScreen(Intent intent) {
        // Builds the main screen from a login intent and takes it through create, start, resume
        // and visible.
        return Robolectric.buildActivity(TabTraderPhoneActivity.class, intent).setup().get();
    }

    /** The main screen's Settings menu entry: the settings dialog's view. */
    private static View openSettings(final FragmentActivity main) throws Exception {
        shadowOf(main).clickMenuItem(MenuTraderActivity.MENU_SETTING);
        final Fragment[] f = new Fragment[1];
        // The fragment and its view appear asynchronously. The lambda stores the found fragment in
        // a one-element array, since captured locals must be effectively final, and the wait needs
        // both the fragment tagged SetSystemDialog and its view.
        assertTrue(idleUntil(() -> (f[0] = main.getSupportFragmentManager().findFragmentByTag("SetSystemDialog")) != null
                && f[0].getView() != null, 5000));
        return f[0].getView();
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickPositive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as the next dialog, before the
        // caller reads latestAlert.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void languageChangeAsksReloginAndScreensUseIt() throws Exception {
        View settings = openSettings(mainScreen(login("demo", "demo123")));
        settings.findViewById(R.id.setting_item_Language).performClick();
        shadowOf(latestAlert()).clickOnItem(3); // AUTO, English, 简体中文, 繁體中文
        // The first positive button takes the language; the settings head's back button then
        // raises a second dialog.
        clickPositive(latestAlert());
        settings.findViewById(R.id.button_headback).performClick();
        clickPositive(latestAlert()); // log in again now?

        Intent relogin = nextStarted(5000);
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
        // The rebuilt login screen already shows its sign-in label in the chosen Traditional
        // Chinese.
        assertEquals("登入", ((Button) login.findViewById(R.id.signin_button)).getText().toString());
        ((EditText) login.findViewById(R.id.username_edit)).setText("demo");
        ((EditText) login.findViewById(R.id.password_edit)).setText("demo123");
        login.findViewById(R.id.signin_button).performClick();
        // Up to 30000 ms is allowed for the sign-in to start the main screen, whose menu titles
        // are then checked in the same language.
        FragmentActivity main = mainScreen(nextStarted(30000));
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("入金", menu.findItem(MenuTraderActivity.MENU_DEPOSIT).getTitle().toString());
        assertEquals("帳戶狀態", menu.findItem(MenuTraderActivity.MENU_ACCOUNT_STATUS).getTitle().toString());
        assertEquals("登出", menu.findItem(MenuTraderActivity.MENU_LOGOUT).getTitle().toString());
        View again = openSettings(main);
        assertEquals("設定", ((TextView) again.findViewById(R.id.text_title)).getText().toString());
    }

    /** The head title inflated in a screen takes the theme's head text shadow. */
    @Test
    public void headTitleTakesTheThemeTextShadow() throws Exception {
        View settings = openSettings(mainScreen(login("demo", "demo123")));
        // A shadow radius of exactly 1 is expected, with zero tolerance.
        assertEquals(1f, ((TextView) settings.findViewById(R.id.text_title)).getShadowRadius(), 0f);
    }

    /** Started as an activity, the settings fill its content instead of showing as a dialog. */
    @Test
    public void settingsOpenAsTheirOwnScreen() throws Exception {
        // The system settings object is set as the control object before the activity is built.
        // The settings fragment then sits in android.R.id.content rather than in a dialog.
        TraderApplication.getTrader().getActCtl().setControlObject(TraderSetting.getTraderSystemSetting());
        FragmentActivity screen = Robolectric.buildActivity(TabSettingSystemActivity.class).setup().get();
        View settings = screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(app().getString(R.string.setting_agreement_title), ((TextView) settings.findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void clearRecordsForgetsRememberedPassword() throws Exception {
        // Signing in with remember checked keeps the password, so a new login screen opens with it
        // filled in.
        typeLoginRemembered();
        Intent main = nextStarted(30000);
        assertNotNull(main);
        assertEquals("demo123", passwordShownOnNewLoginScreen());

        View settings = openSettings(mainScreen(main));
        // Clearing records and confirming leaves the next login screen's password field empty.
        settings.findViewById(R.id.setting_item_clearInfo).performClick();
        clickPositive(latestAlert());
        assertEquals("", passwordShownOnNewLoginScreen());
    }

    private static void typeLoginRemembered() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username_edit)).setText("demo");
        ((EditText) a.findViewById(R.id.password_edit)).setText("demo123");
        ((CheckBox) a.findViewById(R.id.remember_pass_checkbox)).setChecked(true);
        a.findViewById(R.id.signin_button).performClick();
    }

    private static String passwordShownOnNewLoginScreen() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return ((EditText) a.findViewById(R.id.password_edit)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndOfferedUpdate() throws Exception {
        TraderSetting.getInstance().resetForServerCompanyChange();
        TraderVersion version = TraderSetting.getInstance().getTraderVersion();
        // The server offers a version code one above the installed one, so prepare sees an update
        // named V9.9.
        server.setOfferedVersion(version.getVerCode() + 1, "V9.9");
        version.prepare(); // as MainActivity's start-up check does

        // Building the login screen shows the update dialog. Accepting it opens the apk URL on the
        // server's HTTP port with ACTION_VIEW.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("V9.9"));
        clickPositive(latestAlert());
        Intent web = nextStarted(5000);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:" + server.getHttpPort() + "/Trader.apk", web.getDataString());

        // The about entry then lists both the installed and offered version names, and its
        // positive button reads as update.
        View settings = openSettings(mainScreen(login("demo", "demo123")));
        settings.findViewById(R.id.setting_item_about).performClick();
        String about = shadowOf(latestAlert()).getMessage().toString();
        assertTrue(about, about.contains(version.getVerName()) && about.contains("V9.9"));
        assertEquals(app().getString(R.string.str_update), latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndTakesEffect() throws Exception {
        Intent intent = login("trader2", "pass456");
        runStartedServices();
        FragmentActivity main = mainScreen(intent);
        // A wrong old password is refused with a toast. The right one changes the password, and
        // after logout the new password is the one that logs in.
        changePassword(main, "wrong", "newpw1");
        assertEquals(app().getString(R.string.security_refused), awaitToast());
        changePassword(main, "pass456", "newpw1");
        assertEquals(app().getString(R.string.RecoverPassword_Success), awaitToast());
        shadowOf(main).clickMenuItem(MenuTraderActivity.MENU_LOGOUT);
        assertEquals(LoginActivity.class.getName(), nextStarted(10000).getComponent().getClassName());
        assertEquals(TabTraderPhoneActivity.class.getName(), login("trader2", "newpw1").getComponent().getClassName());
    }

    @Test
    public void instrumentListChangeShowsOnTheMainScreenAtOnce() throws Exception {
        Intent intent = login("demo", "demo123");
        runStartedServices();
        FragmentActivity main = mainScreen(intent);
        // The menu entry is found by its string id, and item 3 of the account security list opens
        // the instrument chooser.
        shadowOf(main).clickMenuItem(R.string.menu_account_security);
        shadowOf(latestAlert()).clickOnItem(3);
        AlertDialog choose = latestAlert();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // lays the list out with its ticks
        List<CharSequence> names = Arrays.asList(shadowOf(choose).getItems());
        // Clicking the GBPUSD and XAGUSD rows and confirming must leave the main list with exactly
        // three instruments, EURUSD, XAUUSD and GOLDBAR in that order, each with a bid.
        shadowOf(choose).clickOnItem(names.indexOf("GBPUSD"));
        shadowOf(choose).clickOnItem(names.indexOf("XAGUSD"));
        clickPositive(choose);

        ListView list = main.findViewById(R.id.quote_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3, 10000));
        for (int i = 0; i < 3; i++) {
            // Rows are built straight from the adapter, so all three are checked whether or not
            // they are laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(Arrays.asList("EURUSD", "XAUUSD", "GOLDBAR").get(i), ((TextView) row.findViewById(R.id.quote_code)).getText().toString());
            assertFalse(((TextView) row.findViewById(R.id.quote_bid)).getText().toString().isEmpty());
        }
    }

    private static void changePassword(FragmentActivity main, String old, String changed) {
        // Toasts are reset first so awaitToast sees only the toast this change produces.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.string.menu_account_security);
        shadowOf(latestAlert()).clickOnItem(0);
        // The dialog's view holds three fields in order: old password, new password, and its
        // repeat.
        ViewGroup fields = (ViewGroup) shadowOf(latestAlert()).getView();
        ((EditText) fields.getChildAt(0)).setText(old);
        ((EditText) fields.getChildAt(1)).setText(changed);
        ((EditText) fields.getChildAt(2)).setText(changed);
        clickPositive(latestAlert());
    }

    private static String awaitToast() throws Exception {
        // Waits up to 10000 ms for any toast to appear, then returns its text.
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        return ShadowToast.getTextOfLatestToast();
    }
}
