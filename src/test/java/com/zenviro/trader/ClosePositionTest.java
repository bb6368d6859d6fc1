/*
 * Tests closing EURUSD positions through the close dialog of the new order screen. loginTo must
 * run first to find the instrument. openOrder then creates a new MakeOrder and screen in the
 * fields that pick, submit and row use, so each test reopens the screen before each close. open
 * places executed DQ opens, and openCloseDialog switches the screen to sell-to-close and waits
 * until the dialog fragment lists its rows. The checks cover partial and full closes, with the
 * balance moving by the profit less 5 per lot closed, a close lot above the position refused by
 * the picker, and a pair close that removes both sides.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.activity.CloseOrderActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClosePositionTest extends AppTestBase {

    /**
     * Found by loginTo; null if the account lists no EURUSD.
     */
    private Instrument eurusd;
    private MakeOrder order;
    /**
     * Set by each openOrder and used by pick to pause and resume the order screen around the
     * picker.
     */
    private ActivityController<NewOrderActivity> screen;

    private Account account() {
        return TraderApplication.getTrader().getAccount();
    }

    private void loginTo(String user, String password) throws Exception {
        login(user, password);
        runStartedServices();
        for (Instrument ins : account().getInstruments()) {
            if ("EURUSD".equals(ins.Code)) {
                eurusd = ins;
            }
        }
    }

    /** Opens the new order of EURUSD as the main screen does when it is tapped. */
    private Activity openOrder() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        order = new MakeOrder(eurusd);
        TraderApplication.getTrader().startNewOrderActivity(host, order);
        screen = Robolectric.buildActivity(NewOrderActivity.class, nextStarted(5000)).setup();
        return screen.get();
    }

    /** Types the value into the number picker that was just started (over the order screen) and takes it. */
    private void pick(String value) throws Exception {
        // The order screen is paused while the picker is in front and resumed only after the
        // picker has taken the value and been destroyed, as Android would do.
        screen.pause();
        ActivityController<NumberPickDlgActivity> picker =
                Robolectric.buildActivity(NumberPickDlgActivity.class, nextStarted(5000)).setup();
        ((EditText) picker.get().findViewById(R.id.edit_pick_value)).setText(value);
        picker.get().findViewById(R.id.button_pick_ok).performClick();
        picker.destroy();
        screen.resume();
    }

    /** Places the order and waits for its result line; returns the id of its (first) placed order. */
    private UUID submit(Activity a, int resultId) throws Exception {
        a.findViewById(R.id.button_order_submit).performClick();
        String expected = app().getString(resultId);
        TextView results = (TextView) a.findViewById(R.id.text_order_result);
        assertTrue(results.getText().toString(), idleUntil(() -> results.getText().toString().contains(expected), 20000));
        // Returns the id of the first order in the placing instruction, which is how the one order
        // of a simple close or open is found.
        return order.getPlacingInstruction().PlaceOrders.get(0).Id;
    }

    /** A DQ open of the lot, executed; returns the new position. */
    private OpenPosition open(boolean buy, String lot) throws Exception {
        Activity a = openOrder();
        a.findViewById(buy ? R.id.radio_order_buy : R.id.radio_order_sell).performClick();
        a.findViewById(R.id.radio_order_open).performClick();
        a.findViewById(R.id.button_order_lot).performClick();
        pick(lot);
        // The new position is looked up by the id of the order that opened it.
        return account().getOpenPositionById(submit(a, R.string.ExecutedPhaseTitle));
    }

    /** A sell-to-close order screen with the close dialog open on its lot button. */
    private Dialog openCloseDialog(Activity a) throws Exception {
        a.findViewById(R.id.radio_order_sell).performClick();
        a.findViewById(R.id.radio_order_close).performClick();
        a.findViewById(R.id.button_order_lot).performClick();
        DialogFragment[] f = new DialogFragment[1];
        // Waits until the dialog fragment exists, has created its dialog, and its list has laid
        // out at least one row, so row views can be clicked.
        assertTrue(idleUntil(() -> (f[0] = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag(CloseOrderActivity.TAG)) != null && f[0].getDialog() != null
                && ((ListView) f[0].getDialog().findViewById(R.id.list_closeorder)).getChildCount() > 0, 5000));
        return f[0].getDialog();
    }

    /** The list row of the position, as the close dialog shows it. */
    private int row(OpenPosition p) {
        for (int i = 0; i < order.closeOrders.getListItems().size(); i++) {
            // Compares by reference: the row must hold the same OpenPosition object the account
            // returned.
            if (order.closeOrders.getListItems().get(i).openOrder == p) {
                return i;
            }
        }
        // fail throws, so the -1 is never returned.
        fail("position not listed");
        return -1;
    }

    /** The total lot the close dialog shows. */
    private BigDecimal total(Dialog d) {
        String text = ((TextView) d.findViewById(R.id.text_closeorder_total)).getText().toString();
        assertTrue(text, text.startsWith(app().getString(R.string.CloseLot) + ": "));
        // The total is the text after ": ", parsed as a BigDecimal.
        return new BigDecimal(text.substring(text.indexOf(": ") + 2));
    }

    private static boolean fitsInOneLine(TextView v) {
        // The text fits when the width left after padding is at least its measured width, which
        // needs the native graphics mode set on the test.
        return v.getWidth() - v.getTotalPaddingLeft() - v.getTotalPaddingRight() >= v.getPaint().measureText(v.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void positionIsClosedInPartThenInWhole() throws Exception {
        loginTo("demo", "demo123");
        OpenPosition position = open(true, "3");
        String openPrice = position.Price;

        // part: the row's lot picker takes 1 of the 3
        Activity a = openOrder();
        Dialog d = openCloseDialog(a);
        ListView list = (ListView) d.findViewById(R.id.list_closeorder);
        // the dialog is wide enough to read the position and both buttons in one line each
        assertTrue(fitsInOneLine(list.getChildAt(row(position)).findViewById(R.id.text_closeorder_detail)));
        assertTrue(fitsInOneLine(d.findViewById(R.id.button_closeorder_cancel)));
        // The row's lot button starts the number picker that pick then fills in.
        list.getChildAt(row(position)).findViewById(R.id.button_closeorder_lotset).performClick();
        pick("1");
        assertEquals(0, BigDecimal.ONE.compareTo(total(d)));
        d.findViewById(R.id.button_closeorder_ok).performClick();
        // OK carries the dialog's total into the order's lot.
        assertEquals(0, BigDecimal.ONE.compareTo(order.getLot()));
        BigDecimal before = account().accountFund.mFund.Balance;
        UUID close = submit(a, R.string.ExecutedPhaseTitle);

        // Closing 1 of the 3 lots leaves the same position object with 2.
        assertEquals(0, new BigDecimal("2").compareTo(position.Lot));
        BigDecimal closePrice = new BigDecimal(account().getWorkingOrderById(close).Price);
        BigDecimal profit = closePrice.subtract(new BigDecimal(openPrice)).multiply(eurusd.ContractSize);
        // The balance moves by the profit less 5 for the one lot closed: an open at 1.08500 and a
        // close at 1.08600 on a 100000 contract gives 100, so the balance rises by 95.
        assertEquals(0, before.add(profit).subtract(new BigDecimal(5)).compareTo(account().accountFund.mFund.Balance));

        // whole: a row tap takes the position off, a second tap takes all that is left of it
        a = openOrder();
        d = openCloseDialog(a);
        list = (ListView) d.findViewById(R.id.list_closeorder);
        int r = row(position);
        list.performItemClick(list.getChildAt(r), r, r);
        // The first tap on the row clears its check.
        assertFalse(order.closeOrders.getListItems().get(r).checked);
        list.performItemClick(list.getChildAt(r), r, r);
        // The second tap checks it again, now with all that is left of the position, so the total
        // is the remaining 2.
        assertEquals(0, new BigDecimal(2).compareTo(total(d)));
        d.findViewById(R.id.button_closeorder_ok).performClick();
        before = account().accountFund.mFund.Balance;
        close = submit(a, R.string.ExecutedPhaseTitle);

        assertNull(account().getOpenPositionById(position.Id));
        assertFalse(account().getPositions(eurusd.Id).listOpenPositions.contains(position));
        closePrice = new BigDecimal(account().getWorkingOrderById(close).Price);
        profit = closePrice.subtract(new BigDecimal(openPrice)).multiply(new BigDecimal(2)).multiply(eurusd.ContractSize);
        // For two lots the profit doubles and 10 is taken off, 5 per lot.
        assertEquals(0, before.add(profit).subtract(new BigDecimal(10)).compareTo(account().accountFund.mFund.Balance));
    }

    @Test
    public void closeLotOutsideThePickersLimitIsNotTaken() throws Exception {
        loginTo("trader2", "pass456");
        OpenPosition position = open(true, "1");

        Activity a = openOrder();
        Dialog d = openCloseDialog(a);
        // Kept so that the total can be shown to stay unchanged after the refused value.
        BigDecimal shownTotal = total(d);
        ((ListView) d.findViewById(R.id.list_closeorder)).getChildAt(row(position))
                .findViewById(R.id.button_closeorder_lotset).performClick();
        NumberPickDlgActivity picker = Robolectric.buildActivity(NumberPickDlgActivity.class, nextStarted(5000)).setup().get();
        ((EditText) picker.findViewById(R.id.edit_pick_value)).setText("3");
        picker.findViewById(R.id.button_pick_ok).performClick();

        assertFalse("the picker stays open", picker.isFinishing());
        CharSequence range = ((TextView) picker.findViewById(R.id.text_pick_range)).getText();
        // For a 1-lot position the picker allows only 0.01 up to 1.00, so 3 is out of range.
        assertEquals("0.01 - 1.00", range.toString());
        // The toast repeats the allowed range in the please-input message.
        assertEquals(app().getString(R.string.place_pleaseInput, range), ShadowToast.getTextOfLatestToast());
        // BigDecimal equals also compares scale, so the total must be unchanged in both value and
        // scale.
        assertEquals(shownTotal, total(d));
    }

    /** A pair close nets a buy against a sell and closes the rest of the buy: both positions go. */
    @Test
    public void pairCloseClosesBothSides() throws Exception {
        loginTo("demo", "demo123");
        OpenPosition bought = open(true, "2");
        OpenPosition sold = open(false, "1");

        Activity a = openOrder();
        Dialog d = openCloseDialog(a);
        ((CheckBox) d.findViewById(R.id.check_closeorder_pair)).performClick();
        ListView list = (ListView) d.findViewById(R.id.list_closeorder);
        // Ticking pair rebuilds the list, and the row views must match its items again before a
        // row index is clicked.
        assertTrue(idleUntil(() -> list.getChildCount() == order.closeOrders.getListItems().size(), 2000));
        int r = row(sold);
        list.performItemClick(list.getChildAt(r), r, r);
        // With the sold row added, the total is 3: the 2 bought plus the 1 sold.
        assertEquals(0, new BigDecimal(3).compareTo(total(d)));
        d.findViewById(R.id.button_closeorder_ok).performClick();
        submit(a, R.string.ExecutedPhaseTitle);

        // The executed result line can appear before the whole instruction has finished, so the
        // test waits for that before counting its orders.
        assertTrue(idleUntil(() -> order.getPlacingInstruction().isFinished(), 20000));
        // This pair close is placed as 3 orders.
        assertEquals(3, order.getPlacingInstruction().PlaceOrders.size());
        assertNull(account().getOpenPositionById(bought.Id));
        assertNull(account().getOpenPositionById(sold.Id));
    }
}
