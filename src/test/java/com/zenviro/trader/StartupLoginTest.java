/*
 * Robolectric tests that drive the app's start and login screens against a local trading server
 * held in the inherited server field. Most tests run the start up to the login screen, then act on
 * views and check the next started activity, a toast, an alert dialog, a saved setting or a loaded
 * URL. Tests that change settings, the server's theme offer, the server itself or SDK_INT undo the
 * change in a finally block or at their end, so later tests begin from the usual start.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.activity.TabUrlShowActivity;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.widget.MyButtonBar;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.TradingServer;

@RunWith(RobolectricTestRunner.class)
public class StartupLoginTest extends AppTestBase {

    /** The README's way in: from the launcher to the login screen, saved as target/login-screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherReachesLoginScreen() throws Exception {
        Intent next = startToLogin();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Runs the main looper's posted work for 500 ms before the drawing, so the picture shows
        // the screen after that work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = login.getWindow().getDecorView();
        // createBitmap throws when the width or height is 0, so the decor view must already be
        // laid out by setup().
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A newer theme code in the served version.xml's PathSetting: the start downloads theme.xml and applies it. */
    @Test
    public void newerThemeOfferedByTheServerIsAppliedAtTheStart() throws Exception {
        // Five above the app's own version code, so the served theme code is always newer than the
        // one the app holds.
        server.setOfferedThemeCode(TraderSetting.getInstance().getTraderVersion().getVerCode() + 5);
        try {
            startToLogin();
            // The expected header text colour is the one the start applied from the downloaded
            // theme.
            assertEquals(Color.parseColor("#FFFFD54F"), MyTheme.getHeadTextColor());
        } finally {
            // Code 0 ends the offer; it runs in finally so a failed assertion cannot leave the
            // newer theme for later starts.
            server.setOfferedThemeCode(0);
            restoreSettings();
        }
    }

    /** The agreement dialog's links show without underline, as MainActivity.MyClickSpan draws them. */
    @Test
    public void agreementLinksAreNotUnderlined() throws Exception {
        // The cast fails if the text is plain rather than spanned, as it is when the dialog shows
        // no links.
        Spanned text = (Spanned) ((TextView) startToAgreement().findViewById(R.id.text1)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            TextPaint paint = new TextPaint();
            // ClickableSpan's own updateDrawState turns underlining on, so false here shows the
            // span's override.
            link.updateDrawState(paint);
            assertFalse(paint.isUnderlineText());
        }
    }

    /** A link that starts the app carries a scheme and no extras: the start runs as from the launcher. */
    @Test
    public void linkWithoutExtrasStartsTheApp() throws Exception {
        // Unsigned, the start shows the agreement dialog whose positive button is clicked below.
        TraderSetting.getTraderSystemSetting().setAgreementSigned(false);
        // Granting these two beforehand lets the start go on without asking for them.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_WIFI_STATE);
        TraderApplication.getTrader().setStartedCount(0);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("trader://open")).setClass(app(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, link).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(20000).getComponent().getClassName());
        restoreSettings(); // a later start then reads version.xml again
    }

    /** On API level 23, where runtime permissions begin, the start asks for those it lacks and goes on once granted. */
    @Test
    public void apiLevel23AsksForMissingPermissions() throws Exception {
        // An unsigned agreement makes MainActivity show the dialog clicked in the try block.
        TraderSetting.getTraderSystemSetting().setAgreementSigned(false);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher only starts MainActivity, so its intent is taken from the app's started
        // activities and built here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        int level = Build.VERSION.SDK_INT;
        // Set after setup, so only the code run by the agreement click sees level 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertNotNull(asked);
            // Removing this intent keeps nextStarted from returning it in place of the login
            // screen.
            shadowOf(app()).getNextStartedActivity(); // the system's permission dialog
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
            // A fresh int array is all zeros and PackageManager.PERMISSION_GRANTED is 0, so every
            // permission reports as granted, e.g. two asked give {0, 0}.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            assertEquals(LoginActivity.class.getName(), nextStarted(20000).getComponent().getClassName());
        } finally {
            // Restored in finally because the static field would otherwise keep 23 for the rest of
            // the run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
            restoreSettings(); // a later start then reads version.xml again
        }
    }

    @Test
    public void loginOpensMainScreenWithAccountData() throws Exception {
        Intent main = login("demo", "demo123");
        assertEquals(TabTraderPhoneActivity.class.getName(), main.getComponent().getClassName());
        // The account code comes from the server's reply to the login.
        assertEquals("DEMO001", TraderApplication.getTrader().getAccount().Code);
    }

    /** Waits for the login's failure message and checks that no screen opened. */
    private static void assertLoginFailsWith(int messageRes) throws InterruptedException {
        String message = app().getString(messageRes);
        // Compares the whole text of the latest alert dialog's message; the wait's result is
        // asserted, so a message that never appears within 20000 ms fails the test.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
        // A refused login must start no activity at all.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessage() throws Exception {
        typeLogin("demo", "wrong");
        assertLoginFailsWith(R.string.LoginFailed);
    }

    @Test
    public void unreachableServerIsNotReportedAsAWrongPassword() throws Exception {
        // With the server stopped the login cannot connect, so the message must be the
        // communication error rather than LoginFailed.
        server.stop();
        try {
            typeLogin("demo", "demo123");
            assertLoginFailsWith(R.string.CommunicationErrorPlsRetry);
        } finally {
            // A new server on the same three ports replaces the stopped one in the field, so later
            // tests find it where the app looks.
            server = TradingServer.start(9443, 9480, 9490);
        }
    }

    @Test
    public void emptyFieldShowsItsMessage() throws Exception {
        // A user name of one space must count as empty for this toast to be the user-name message.
        typeLogin(" ", "demo123");
        assertEquals(app().getString(R.string.Login_PleaseInputUserName), ShadowToast.getTextOfLatestToast());
        typeLogin("demo", "");
        assertEquals(app().getString(R.string.Login_PleaseInputPassword), ShadowToast.getTextOfLatestToast());
        // The condition is never true, so this just runs the looper for 500 ms, giving any wrongly
        // started login time to open a screen before the check.
        idleUntil(() -> false, 500);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void rememberedPasswordFillsTheNextLoginScreen() throws Exception {
        // Built without an intent, so the screen loads whatever name and password were saved
        // earlier.
        Activity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) first.findViewById(R.id.remember_pass_checkbox)).setChecked(true);
        ((EditText) first.findViewById(R.id.username_edit)).setText("trader2");
        ((EditText) first.findViewById(R.id.password_edit)).setText("pass456");
        first.findViewById(R.id.signin_button).performClick();
        // The sign-in must reach the next screen within 30000 ms; the remembered values are saved
        // by then.
        assertNotNull(nextStarted(30000));

        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("trader2", ((EditText) again.findViewById(R.id.username_edit)).getText().toString());
        assertEquals("pass456", ((EditText) again.findViewById(R.id.password_edit)).getText().toString());
        ((CheckBox) again.findViewById(R.id.remember_pass_checkbox)).setChecked(false);
        Activity forgotten = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", ((EditText) forgotten.findViewById(R.id.password_edit)).getText().toString());
    }

    /** The real/demo switch chooses the server; the links open the server's reset-password and register pages. */
    @Test
    public void serverSwitchAndLinksWork() throws Exception {
        // Button index 1 of the bar is the demo server, as the ?demo register URL below shows.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startToLogin()).setup().get();
        ((MyButtonBar) login.findViewById(R.id.buttonBar1)).getButtons()[1].performClick();
        assertEquals(1, TraderSetting.getPathSetting().getSelectedServerIndex());
        // A newly built login screen reads the saved index back and marks the same button
        // selected.
        assertTrue(((MyButtonBar) Robolectric.buildActivity(LoginActivity.class).setup().get()
                .findViewById(R.id.buttonBar1)).getButtons()[1].isSelected());

        login.findViewById(R.id.text_registerAccount).performClick();
        assertEquals("http://localhost:9480/register.html?demo", shownUrl(login));
        // The forget-password link may only show after a delay; the wait's result is not asserted,
        // so the click follows either way.
        idleUntil(() -> login.findViewById(R.id.forgetpassword_text).getVisibility() == View.VISIBLE, 2000);
        login.findViewById(R.id.forgetpassword_text).performClick();
        assertEquals("http://localhost:9480/resetPassword.html", shownUrl(login));
    }

    /** The code_geg login with the demo server saved: register opens the demo account's page. */
    @Test
    public void brandedLoginRegistersForTheSavedDemoServer() throws Exception {
        // The start runs with the usual config; the branded config applies only to the login
        // screen built next.
        Intent next = startToLogin();
        useConfig("<companyCode>code_geg</companyCode>");
        try {
            // Saved before the activity is built, so the screen starts with the demo server
            // chosen.
            TraderSetting.getPathSetting().setSelectedServerIndex(1);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            login.findViewById(R.id.text_registerAccount).performClick();
            assertEquals("http://localhost:9480/register.html?demo", shownUrl(login));
        } finally {
            restoreSettings();
        }
    }

    /** The URL loaded by the page dialog just opened; the dialog is closed again. */
    private static String shownUrl(LoginActivity activity) throws InterruptedException {
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand the found fragment out.
        TabUrlShowActivity.UrlShowDialogFragment[] page = new TabUrlShowActivity.UrlShowDialogFragment[1];
        assertTrue(idleUntil(() -> (page[0] = (TabUrlShowActivity.UrlShowDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("TabUrlShowActivity")) != null, 5000));
        // The dialog fragment's _view holds the WebView; its shadow records the last URL passed to
        // it.
        String url = shadowOf((WebView) page[0]._view.findViewById(R.id.webview)).getLastLoadedUrl();
        page[0].dismiss();
        // Waiting for the fragment to go keeps a later call from finding this old dialog under the
        // same tag.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TabUrlShowActivity") == null, 2000);
        return url;
    }
}
