/*
 * Places orders through the new order screen end to end. openOrder logs in, runs the started
 * services, and finds EURUSD among the account's instruments. It then lets the trader start
 * NewOrderActivity from a plain host activity and builds that screen from the captured intent. The
 * MakeOrder it creates is kept in a field so tests can read the commit order, and the first placed
 * order's Id, after submitting. pick drives the number picker each value button opens. Tests wait
 * on the result text or a dialog, check positions, working orders and balance in the account, and
 * destroy the screen at the end.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.activity.IfDoneActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewOrderTest extends AppTestBase {

    /**
     * Controller of the open order screen, kept so each test can destroy it when done.
     */
    private ActivityController<NewOrderActivity> screen;
    /**
     * The order handed to startNewOrderActivity; tests read its commit order and placing
     * instruction through it.
     */
    private MakeOrder order;

    /** Logs in and opens the new order of EURUSD as the main screen does when it is tapped. */
    private Activity openOrder(String user, String password) throws Exception {
        login(user, password);
        runStartedServices();
        Account account = TraderApplication.getTrader().getAccount();
        Instrument eurusd = null;
        // The whole list is scanned and the last instrument coded EURUSD is kept; if none matches,
        // eurusd stays null.
        for (Instrument ins : account.getInstruments()) {
            if ("EURUSD".equals(ins.Code)) {
                eurusd = ins;
            }
        }
        // A bare activity is the host to start from. Robolectric records started activities rather
        // than launching them, so the intent is captured with nextStarted and used to build the
        // real screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        order = new MakeOrder(eurusd);
        TraderApplication.getTrader().startNewOrderActivity(host, order);
        Intent intent = nextStarted(5000);
        assertEquals(NewOrderActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(NewOrderActivity.class, intent).setup();
        return screen.get();
    }

    /** Taps the view, then types the value into the number picker it opens and takes it. */
    private void pick(Activity a, int buttonId, String value) throws Exception {
        a.findViewById(buttonId).performClick();
        ActivityController<NumberPickDlgActivity> picker =
                Robolectric.buildActivity(NumberPickDlgActivity.class, nextStarted(5000)).setup();
        ((EditText) picker.get().findViewById(R.id.edit_pick_value)).setText(value != null ? value : lowEnd(picker.get()));
        picker.get().findViewById(R.id.button_pick_ok).performClick();
        // The picker is destroyed after its OK click so its controller leaves no live activity
        // behind.
        picker.destroy();
    }

    private String results(Activity a) {
        return ((TextView) a.findViewById(R.id.text_order_result)).getText().toString();
    }

    private UUID placedId() {
        // Id of the first order in the placing instruction: the key tests use to look the order up
        // as a position or working order.
        return order.getPlacingInstruction().PlaceOrders.get(0).Id;
    }

    @Test
    public void dqBuyExecutesIntoPositionsAndBalance() throws Exception {
        Activity a = openOrder("demo", "demo123");
        Account account = TraderApplication.getTrader().getAccount();
        BigDecimal before = account.accountFund.mFund.Balance;
        a.findViewById(R.id.radio_order_buy).performClick();
        pick(a, R.id.button_order_lot, "2");
        a.findViewById(R.id.button_order_submit).performClick();

        String executed = app().getString(R.string.ExecutedPhaseTitle);
        // Execution is awaited for up to 20000 ms. The current result text is the failure message,
        // so a timeout shows what the screen said.
        assertTrue(results(a), idleUntil(() -> results(a).contains(executed), 20000));
        OpenPosition position = account.getOpenPositionById(placedId());
        assertNotNull(position);
        assertTrue(position.IsBuy);
        // compareTo is used rather than equals because BigDecimal.equals also compares scale: 2
        // and 2.00 are unequal under equals but compare as 0.
        assertEquals(0, new BigDecimal("2").compareTo(position.Lot));
        assertTrue(account.getPositions(position.InstrumentId).listOpenPositions.contains(position));
        // 5 per lot commission
        assertEquals(0, before.subtract(new BigDecimal("10")).compareTo(account.accountFund.mFund.Balance));
        screen.destroy();
    }

    @Test
    public void limitOrderStaysWorking() throws Exception {
        Activity a = openOrder("demo", "demo123");
        a.findViewById(R.id.radio_order_buy).performClick();
        a.findViewById(R.id.radio_order_ls).performClick();
        pick(a, R.id.button_order_limit, null); // the farthest buy limit offered, well below the market
        a.findViewById(R.id.button_order_submit).performClick();

        String placed = app().getString(R.string.OrderPlaced);
        // Both conditions are polled together, since the placed message alone does not show the
        // order reached the account's working orders.
        assertTrue(results(a), idleUntil(() -> results(a).contains(placed)
                && TraderApplication.getTrader().getAccount().getWorkingOrderById(placedId()) != null, 20000));
        WorkingOrder working = TraderApplication.getTrader().getAccount().getWorkingOrderById(placedId());
        // The limit order stays Placed with a Better trade option and opens no position under its
        // Id.
        assertEquals(TraderEnums.Phase.Placed, working.getPhase());
        assertEquals(TraderEnums.TradeOptionType.Better, working.TradeOption);
        assertNull(TraderApplication.getTrader().getAccount().getOpenPositionById(placedId()));
        screen.destroy();
    }

    @Test
    public void sideChangedInTheOrderDropsTheLimitSetForTheOldSide() throws Exception {
        Activity a = openOrder("demo", "demo123");
        a.findViewById(R.id.radio_order_buy).performClick();
        a.findViewById(R.id.radio_order_ls).performClick();
        pick(a, R.id.button_order_limit, null);
        assertNotNull(order.getCommitOrder().setPriceLimit);
        // Switching to sell after a buy limit was picked must clear setPriceLimit on the commit
        // order.
        order.setIsBuy(false);
        assertNull(order.getCommitOrder().setPriceLimit);
        screen.destroy();
    }

    /** Confirming the DQ if-done screen with neither price set leaves the order without if-done. */
    @Test
    public void dqIfDoneConfirmedWithoutPricesStaysOff() throws Exception {
        Activity a = openOrder("demo", "demo123");
        a.findViewById(R.id.button_order_ifdone).performClick();
        ActivityController<IfDoneActivity> ifDone = Robolectric.buildActivity(IfDoneActivity.class, nextStarted(5000)).setup();
        // The right button confirms the if-done screen with no price picked.
        ifDone.get().findViewById(R.id.button_right).performClick();
        assertFalse(order.getCommitOrder().bIfDoneOpen);
        ifDone.destroy();
        screen.destroy();
    }

    /** A DQ lot above the quote lot is quoted first; the server then refuses it for its margin. */
    @Test
    public void quotedOrderBeyondTheMarginIsRefusedWithItsMessage() throws Exception {
        Activity a = openOrder("trader2", "pass456");
        a.findViewById(R.id.radio_order_buy).performClick();
        pick(a, R.id.button_order_lot, "50");
        a.findViewById(R.id.button_order_submit).performClick();

        // A quote is shown as an AlertDialog; the poll waits up to 20000 ms for one that is
        // showing. Its positive button accepts the quote, so the order goes on to the server.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String refused = app().getString(R.string.TransactionError_MarginIsNotEnough);
        assertTrue(results(a), idleUntil(() -> results(a).contains(refused), 20000));
        // The refusal leaves no open position under the placed Id.
        assertNull(TraderApplication.getTrader().getAccount().getOpenPositionById(placedId()));
        screen.destroy();
    }
}
