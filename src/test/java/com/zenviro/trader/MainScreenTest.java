/*
 * Drives the logged-in main screen under Robolectric. Each test logs in through the inherited
 * helpers, runs the services that login started, then builds TabTraderPhoneActivity from the
 * returned intent. Asynchronous list updates are awaited with idleUntil, and started activities
 * are read with nextStarted. The checks cover the quote list against the account's instruments and
 * live quotes, the action bar under a brand config, prices over the quotation connection, logout,
 * and the back-key exit path. Tests that switch the config restore it in a finally block so later
 * tests see the shipped settings.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.activity.DepositFragment;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.MenuTraderActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.QuotationClient;

import java.security.Permission;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Login yields the intent that starts the main screen. The services it started are run before
     * the activity is built from that intent, and setup() takes the activity through create,
     * start, resume and visible.
     */
    private static TabTraderPhoneActivity openMainScreen(String user, String password) throws Exception {
        Intent main = login(user, password);
        runStartedServices();
        return Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
    }

    /**
     * Reads the bid text of the first visible row. It needs at least one laid-out child, which is
     * why callers first wait for getChildCount() > 0.
     */
    private static String shownBid(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.quote_bid)).getText().toString();
    }

    @Test
    public void listsInstrumentsWithPricesThatFollowPushes() throws Exception {
        TabTraderPhoneActivity a = openMainScreen("demo", "demo123");
        assertNotNull(a.getSupportActionBar());
        assertEquals("the account's organization titles the bar", "Zenviro Demo Desk", String.valueOf(a.getActionBar().getTitle()));
        ListView list = a.findViewById(R.id.quote_list);
        // Rows appear asynchronously, so the looper is idled for up to 5000 ms until the first one
        // is laid out.
        idleUntil(() -> list.getChildCount() > 0, 5000);
        Instrument first = TraderApplication.getTrader().getAccount().getInstruments().get(0);
        assertEquals(TraderApplication.getTrader().getAccount().getInstruments().size(), list.getAdapter().getCount());
        assertEquals(first.Code, ((TextView) list.getChildAt(0).findViewById(R.id.quote_code)).getText().toString());
        String before = shownBid(list);
        assertFalse(before.isEmpty());

        // A push may leave the bid unchanged, so up to ten pushes are made, each waiting up to
        // 1000 ms. The loop stops as soon as the shown bid differs from the first reading.
        for (int i = 0; i < 10 && shownBid(list).equals(before); i++) {
            server.movePrices();
            idleUntil(() -> !shownBid(list).equals(before), 1000);
        }
        assertNotEquals(before, shownBid(list));
        // The shown text must equal the Bid held in the quotes for the first instrument's Id, so
        // the row shows the stored quote.
        assertEquals(TraderApplication.getTrader().getTraderData().getQuotes().getQuotation(first.Id).Bid, shownBid(list));

        // Tapping the first row opens NewOrderActivity. The new order's instrument must be that
        // very Instrument object, checked by identity with assertSame.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(NewOrderActivity.class.getName(), nextStarted(2000).getComponent().getClassName());
        assertSame(first, TraderApplication.getTrader().getTraderData().getNewOrder().getInstrument());
    }

    /** The code_geg brand: the launcher chooses the Default style, so the main screen shows the brand's logo header. */
    @Test
    public void codeGegMainScreenShowsTheBrandsLogoHeader() throws Exception {
        // The company code is switched before startToLogin so the start-up path runs under it. The
        // finally block restores settings even when an assertion fails.
        useConfig("<companyCode>code_geg</companyCode>");
        try {
            startToLogin();
            TabTraderPhoneActivity a = openMainScreen("demo", "demo123");
            int options = a.getActionBar().getDisplayOptions();
            // Masking with both flags checks two bits at once: the logo bit must be set and the
            // title bit clear. Options of USE_LOGO|SHOW_HOME mask to USE_LOGO and pass;
            // USE_LOGO|SHOW_TITLE mask to both and fail.
            assertEquals(ActionBar.DISPLAY_USE_LOGO, options & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE));
            assertNotNull(shadowOf(a).getOptionsMenu().findItem(MenuTraderActivity.MENU_LOGOUT));
            ListView list = a.findViewById(R.id.quote_list);
            // Unlike the first test, this wait is asserted, and it also needs a non-empty bid, so
            // rows with no price yet do not count.
            assertTrue(idleUntil(() -> list.getChildCount() > 0 && !shownBid(list).isEmpty(), 5000));
        } finally {
            restoreSettings();
        }
    }

    @Test
    public void pricesComeThroughTheQuotationConnectionWhenItIsOn() throws Exception {
        // a deployment with config.xml's quotationServerEnable on; PathSetting names the quotation port
        useConfig("<quotationServerEnable>true</quotationServerEnable>");
        try {
            TabTraderPhoneActivity a = openMainScreen("trader2", "pass456");
            QuotationClient quotation = TraderApplication.getTrader().getAccount().getQuotationClientInfo();
            // The quotation client is taken from the account, and its login is awaited for up to
            // 10000 ms before any price is checked.
            assertTrue("no quotation login", idleUntil(quotation::isAuthenticated, 10000));
            // from here the trading connection pushes this session no prices
            ListView list = a.findViewById(R.id.quote_list);
            idleUntil(() -> list.getChildCount() > 0, 5000);
            assertEquals("EURUSD", ((TextView) list.getChildAt(0).findViewById(R.id.quote_code)).getText().toString());
            // The bid is parsed as a number so the check below compares values, not text.
            double before = Double.parseDouble(shownBid(list));
            server.moveBid("EURUSD", 3000);
            // The moved price must exceed the starting bid by more than 0.02 within 10000 ms. A
            // start of 1.1000 needs a shown bid above 1.1200.
            assertTrue("the moved price is not shown", idleUntil(() -> Double.parseDouble(shownBid(list)) > before + 0.02, 10000));
        } finally {
            restoreSettings();
        }
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        TabTraderPhoneActivity a = openMainScreen("trader2", "pass456");
        shadowOf(a).clickMenuItem(MenuTraderActivity.MENU_LOGOUT);
        Intent next = nextStarted(10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After logout the main screen finishes itself and the trader holds no account.
        assertTrue(a.isFinishing());
        assertNull(TraderApplication.getTrader().getAccount());
        // kickout must return 0 for trader2; a nonzero result fails with the message that the
        // server session is still live.
        assertEquals("the server session is still live", 0, server.kickout("trader2"));
    }

    /**
     * A private exception type, so the catch below accepts only the exit trapped by the test's
     * security manager and lets any other SecurityException fail the test.
     */
    private static class ExitTrapped extends SecurityException {
    }

    @Test
    public void backTwiceExits() throws Exception {
        TabTraderPhoneActivity a = openMainScreen("demo", "demo123");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The deposit menu is opened first so the first back press has something to close.
        shadowOf(a).clickMenuItem(MenuTraderActivity.MENU_DEPOSIT);
        assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(DepositFragment.TAG) != null, 2000));
        // dispatchKeyEvent returns true when the key is handled; this press must close only the
        // deposit fragment.
        assertTrue(a.dispatchKeyEvent(back));
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(DepositFragment.TAG) == null, 2000);
        assertNull("back closed the deposit menu only", a.getSupportFragmentManager().findFragmentByTag(DepositFragment.TAG));
        // No toast yet: closing a menu must not count as the first step toward exit.
        assertNull(ShadowToast.getLatestToast());

        assertTrue(a.dispatchKeyEvent(back));
        assertEquals(app().getString(R.string.str_for_exit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // System.exit would end the test JVM, so a security manager is installed whose checkExit
        // throws instead. Its empty checkPermission allows every other check, including the later
        // reset to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            // This third back press must reach System.exit; falling through to fail means it did
            // not.
            a.dispatchKeyEvent(back);
            fail("second back did not exit");
        } catch (ExitTrapped expected) {
        } finally {
            // Cleared in finally so no later test runs under the exit trap.
            System.setSecurityManager(null);
        }
        // Before exiting, the screen starts MainActivity with a KeyFlag extra of 0. The default of
        // -1 tells an absent extra apart from a zero.
        Intent exit = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(0, exit.getIntExtra("KeyFlag", -1));
    }
}
