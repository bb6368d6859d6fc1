/*
 * Drives the logged-in app against the test server through its connection life: login notice and
 * heartbeats, recovery after a server restart, a second login of the same account from a raw
 * socket, idle logout, and a limit order that is placed and later executed. Each test starts with
 * openMainScreen, which creates the TraderService that the login started and keeps its controller
 * in a field so the After hook can destroy it. Progress is checked by polling app state, dialogs
 * and started intents through idleUntil with fixed time limits. placeLimit keeps the order
 * screen's controller in orderScreen, and its callers destroy it.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.activity.AlertReLoginActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.tcp.TcpConnection;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestBase {
    /**
     * Null until openMainScreen creates the service, so a test that fails before that leaves
     * nothing for destroyService to tear down.
     */
    private ServiceController<TraderService> service;

    /** Logs in, runs the service the login started (receive loop, heartbeat) and opens the main screen. */
    private Activity openMainScreen() throws Exception {
        Intent main = login("demo", "demo123");
        Intent started = shadowOf(app()).getNextStartedService();
        // The login must have started TraderService, and that same intent is reused so the service
        // is built exactly as the app asked for it.
        assertEquals(TraderService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself; create() runs the service's startup
        // here, before the main screen is built.
        service = Robolectric.buildService(TraderService.class, started).create();
        return Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
    }

    @After
    public void destroyService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void mainScreenNotifiesLoginAndHeartbeatIsAnswered() throws Exception {
        openMainScreen();
        Trader trader = TraderApplication.getTrader();
        assertTrue("no login notice", idleUntil(() -> trader.getTraderData().getCustomer().getLoginInfo()
                .isNotifyLogin(), 5000));
        long start = System.currentTimeMillis();
        // Heartbeats are driven directly on the test thread, three in a row.
        for (int i = 0; i < 3; i++) {
            trader.onHeartbeat(); // two of three ticks are skipped after recent I/O; one waits for its answer
        }
        // This is a wall-clock bound, not the fake looper clock: a heartbeat stuck waiting for an
        // answer that never came would push the loop past 5000 ms.
        assertTrue("heartbeat not answered", System.currentTimeMillis() - start < 5000);
        assertEquals(AppControl.Recover_None, AppControl.getRecoverState());
    }

    @Test
    public void serverRestartIsRecoveredWithPromptAndPricesFlowAgain() throws Exception {
        openMainScreen();
        server.restart();
        String prompt = app().getString(R.string.recover_prompt);
        assertTrue("no recovery", idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Recovery counts as done only when the progress dialog with the recover prompt has
            // been shown and dismissed and the recover state is back to Recover_None.
            return d instanceof ProgressDialog && !d.isShowing()
                    && prompt.equals(shadowOf((ProgressDialog) d).getMessage().toString())
                    && AppControl.getRecoverState() == AppControl.Recover_None;
        }, 20000));
        Quotation q = TraderApplication.getTrader().getTraderData().getQuotes().getQuotations().get(0);
        // The lambda below rereads q.Timestamp, so it passes only if prices after recovery update
        // this same Quotation object in the list.
        Date recovered = q.Timestamp;
        assertTrue("no prices after recovery", idleUntil(() -> q.Timestamp.after(recovered), 8000));
    }

    @Test
    public void secondLoginElsewhereShowsReLoginPrompt() throws Exception {
        openMainScreen();
        // A second, independent connection logs in with the same account, so the server should end
        // the app's session.
        TcpConnection other = new TcpConnection(true);
        other.setServer("localhost", 9443);
        other.prepareTcpConnect();
        try {
            byte[] login = ("<Request InvokeId=\"" + UUID.randomUUID() + "\" Method=\"Login\"><Arguments>"
                    + "<loginId>demo</loginId><password>demo123</password><version>ENG</version>"
                    + "<appType>10</appType></Arguments></Request>").getBytes("UTF-8");
            // PacketBuilder.Build frames the XML login request; the flush sends it at once rather
            // than leaving it in the stream's buffer.
            other.get_os().write(PacketBuilder.Build((byte) 0, new byte[0], login));
            other.get_os().flush();
            Intent next = nextStarted(10000);
            assertNotNull("no re-login prompt", next);
            assertEquals(AlertReLoginActivity.class.getName(), next.getComponent().getClassName());
            // The extra is false here, setting this forced re-login apart from the idle-timeout
            // case in the next test, where it is true.
            assertFalse(next.getBooleanExtra("IsLogoutForTimeout", false));
            assertEquals(AppControl.APP_PENDING_RELOGIN, AppControl.getAppState());
        } finally {
            // Closed in finally so the extra socket does not outlive a failed assertion.
            other.close();
        }
    }

    @Test
    public void idleSessionIsLoggedOutOnlyWhenIdle() throws Exception {
        openMainScreen();
        // Two minutes of fake time with a recent user action must not log the session out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull("logged out while active", shadowOf(app()).getNextStartedActivity());

        // Backdating the last user action by 31 minutes makes the session look idle without
        // waiting; 61 seconds of fake time then lets the idle check run and start
        // AlertReLoginActivity.
        TraderApplication.getTrader().getTraderData().getMessageManager()
                .setLastUserActionTime(System.currentTimeMillis() - Duration.ofMinutes(31).toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("idle session not logged out", next);
        assertEquals(AlertReLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsLogoutForTimeout", false));
        // The logout also goes to the server: the message manager's process state must reach 2
        // within ten seconds.
        assertTrue("no Logout answered", idleUntil(() -> TraderApplication.getTrader().getTraderData()
                .getMessageManager().getProcessStateForLastUserActionTime() == 2, 10000));
    }

    /** Taps EURUSD on the main screen and submits a buy limit 0.00500 below its Ask; returns the limit. */
    private String placeLimit(Activity main) throws Exception {
        ListView quotes = (ListView) main.findViewById(R.id.quote_list);
        int row = 0;
        // Walks the quote list until the EURUSD row; the adapter items are Instrument objects.
        while (!"EURUSD".equals(((Instrument) quotes.getAdapter().getItem(row)).Code)) {
            row++;
        }
        Instrument eurusd = (Instrument) quotes.getAdapter().getItem(row);
        // BigDecimal keeps the subtraction exact, and toPlainString gives the limit without an
        // exponent, since this string is typed into the picker and later searched in the server
        // logs.
        String limit = new BigDecimal(eurusd.getQuotation().getAsk()).subtract(new BigDecimal("0.00500")).toPlainString();
        // Tapping the row starts NewOrderActivity; nextStarted fetches that intent so the test can
        // build the screen itself.
        quotes.performItemClick(null, row, row);
        orderScreen = Robolectric.buildActivity(NewOrderActivity.class, nextStarted(5000)).setup();
        Activity a = orderScreen.get();
        a.findViewById(R.id.radio_order_buy).performClick();
        a.findViewById(R.id.radio_order_ls).performClick();
        // The limit button opens NumberPickDlgActivity, built from the next started intent;
        // setting its text and tapping OK hands the price back to the order screen.
        a.findViewById(R.id.button_order_limit).performClick();
        ActivityController<NumberPickDlgActivity> picker = Robolectric.buildActivity(NumberPickDlgActivity.class, nextStarted(5000)).setup();
        ((EditText) picker.get().findViewById(R.id.edit_pick_value)).setText(limit);
        picker.get().findViewById(R.id.button_pick_ok).performClick();
        picker.destroy();
        a.findViewById(R.id.button_order_submit).performClick();
        return limit;
    }

    /**
     * Set by placeLimit and left open so the order result can arrive; each caller destroys it
     * afterwards.
     */
    private ActivityController<NewOrderActivity> orderScreen;

    @Test
    public void limitExecutedWhileOnTheMainScreenShowsInTheNoticeDialog() throws Exception {
        Activity main = openMainScreen();
        List<WorkingOrder> workings = TraderApplication.getTrader().getTraderData().getWorkings().getWorkingOrders();
        placeLimit(main);
        // The new working order is expected at the end of the list, at the index of the old count,
        // which the next line reads.
        assertTrue(idleUntil(() -> TraderApplication.getTrader().getTraderData().getWorkings().getWorkingOrders().size()
                > workings.size(), 20000));
        WorkingOrder order = TraderApplication.getTrader().getTraderData().getWorkings().getWorkingOrders().get(workings.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after placing, the message queue must still be empty: placing alone raises
        // no notice.
        assertFalse("placed order noticed", TraderApplication.getTrader().getTraderData().getMsgQueue().hasMsg());
        // Closing the order screen returns to the main screen, where the execution notice must
        // appear.
        orderScreen.destroy();

        // Moving the bid down lets the server execute the buy limit set below the Ask.
        server.moveBid("EURUSD", -1000);
        String executed = app().getString(R.string.ExecutedPhaseTitle);
        // The latest AlertDialog must be showing and its message must hold the order code followed
        // by a space and the executed-phase title.
        assertTrue("no notice", idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && notice().contains(order.Code + " ")
                && notice().contains(executed), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming dismisses the dialog and leaves no queued message behind.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(TraderApplication.getTrader().getTraderData().getMsgQueue().hasMsg());
    }

    private static String notice() {
        // Reads the text of the platform's standard message view in the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void placingIsSavedInTheServersRunLog() throws Exception {
        String limit = placeLimit(openMainScreen());
        assertTrue(idleUntil(() -> {
            for (String log : server.getLogs("demo")) {
                // A matching log line starts with "Placing ", carries the account label and
                // contains the exact limit string placeLimit returned.
                if (log.startsWith("Placing ") && log.contains("demo (DEMO001)") && log.contains(limit)) {
                    return true;
                }
            }
            return false;
        }, 10000));
        orderScreen.destroy();
    }
}
