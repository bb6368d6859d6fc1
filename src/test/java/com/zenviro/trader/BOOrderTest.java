/*
 * Tests binary option orders from the main screen's menu to settlement on the server. openBOOrder
 * logs in, creates TraderService, picks the single instrument offered and opens the order screen,
 * and placeUpOptionOf100 fills that screen and waits until the option is executed. Settlement
 * happens only when the test calls server.settleOptions with a chosen time, so each test controls
 * when the option expires. The checks follow the balance in the account's fund: the stake is taken
 * at booking and either returned with the 0.85 payout or kept.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenviro.trader.activity.BOOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.data.TraderData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BOOrderTest extends AppTestBase {

    /** Logs in, opens "Binary option" from the main screen's menu and picks its only instrument. */
    private static Activity openBOOrder(String user, String password) throws Exception {
        TabTraderPhoneActivity main = Robolectric.buildActivity(TabTraderPhoneActivity.class, login(user, password)).setup().get();
        runStartedServices();
        // The menu shows a pick dialog of instruments, and this user is offered only EURUSD.
        shadowOf(main).clickMenuItem(R.string.menu_bo_order);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertArrayEquals(new CharSequence[]{"EURUSD"}, shadowOf(pick).getItems());
        shadowOf(pick).clickOnItem(0);
        return Robolectric.buildActivity(BOOrderActivity.class, nextStarted(5000)).setup().get();
    }

    private static String result(Activity a) {
        return ((TextView) a.findViewById(R.id.text_bo_result)).getText().toString();
    }

    private static BigDecimal balance() {
        // Reads the balance straight from the account's fund data, which the receive loop updates.
        return TraderApplication.getTrader().getAccount().accountFund.mFund.Balance;
    }

    /** Places an up option of 100 on the second option offered, and waits until it is executed. */
    private static void placeUpOptionOf100(Activity a) throws InterruptedException {
        ((Spinner) a.findViewById(R.id.spinner_bo_option)).setSelection(1);
        ((EditText) a.findViewById(R.id.edit_bo_amount)).setText("100");
        // The second option in the spinner is the one the test expects with a 60 s frequency and
        // 0.85 odds.
        a.findViewById(R.id.radio_bo_up).performClick();
        a.findViewById(R.id.button_bo_submit).performClick();
        String executed = app().getString(R.string.ExecutedPhaseTitle);
        // The result text is passed as the assertion message, so a refusal shows its reason.
        assertTrue(result(a), idleUntil(() -> result(a).contains(executed), 20000));
    }

    @Test
    public void upOptionIsBookedThenSettlesFromThePriceMove() throws Exception {
        Activity a = openBOOrder("demo", "demo123");
        BigDecimal before = balance();
        placeUpOptionOf100(a);
        MakeBOOrder made = TraderApplication.getTrader().getTraderData().getNewBOOrder();
        // The placed option is read back from the placing instruction of the order the screen
        // made.
        BOOrder bo = made.getPlacedBOOrder(made.getPlacingInstruction());
        assertEquals(60, bo.BOFrequency);
        assertEquals(0, new BigDecimal("0.85").compareTo(bo.BOOdds));
        // Booking takes the 100 stake: a balance of 10000 drops to 9900.
        assertTrue(idleUntil(() -> before.subtract(new BigDecimal(100)).compareTo(balance()) == 0, 5000));
        // Settling at the current time settles nothing, because the 60 s frequency has not yet
        // passed.
        assertEquals("settled before its frequency", 0, server.settleOptions(System.currentTimeMillis()));

        server.movePrices();
        // A time 61000 ms ahead is past the frequency, so exactly this one option settles.
        assertEquals(1, server.settleOptions(System.currentTimeMillis() + 61000));
        assertTrue(result(a), idleUntil(() -> bo.getPhase() == TraderEnums.Phase.Completed, 10000));
        // The option wins only if the settle price is strictly above the entry price; an equal
        // price counts as a loss here.
        boolean won = new BigDecimal(bo.BOSettlePrice).compareTo(new BigDecimal(bo.Price)) > 0;
        String shown = won ? app().getString(R.string.bo_won, bo.BOSettlePrice, "85.00")
                : app().getString(R.string.bo_lost, bo.BOSettlePrice, "100");
        assertTrue(result(a), idleUntil(() -> result(a).endsWith(shown), 5000));
        // A win leaves the balance 85 above where it started (100 stake back plus 0.85 × 100), and
        // a loss leaves it 100 below.
        assertEquals(0, before.add(new BigDecimal(won ? 85 : -100)).compareTo(balance()));
        Account account = TraderApplication.getTrader().getAccount();
        assertNull("an option is no position", account.getOpenPositionById(bo.Id));
    }

    @Test
    public void amountAboveTheBalanceIsRefusedWithItsReason() throws Exception {
        Activity a = openBOOrder("trader2", "pass456");
        BigDecimal before = balance();
        ((EditText) a.findViewById(R.id.edit_bo_amount)).setText("60000");
        a.findViewById(R.id.button_bo_submit).performClick();

        String refused = app().getString(R.string.TransactionError_BalanceOrEquityIsShort);
        assertTrue(result(a), idleUntil(() -> result(a).equals(refused), 20000));
        // After a refusal the submit button is enabled again, so the order can be retried.
        assertTrue(a.findViewById(R.id.button_bo_submit).isEnabled());
        assertEquals(0, before.compareTo(balance()));
        assertTrue(TraderApplication.getTrader().getTraderData().getBOOrderManager().getBOOrders().isEmpty());
    }

    @Test
    public void accountChangeKeepsNoOptionOfTheAccountLeft() throws Exception {
        Activity a = openBOOrder("demo", "demo123");
        placeUpOptionOf100(a);
        TraderData data = TraderApplication.getTrader().getTraderData();
        assertFalse(data.getBOOrderManager().getBOOrders().isEmpty());
        // prepareForAccountChange must empty the option list of the account being left.
        data.prepareForAccountChange();
        assertTrue(data.getBOOrderManager().getBOOrders().isEmpty());
        // Settles a day ahead on the server whatever option this test left open there.
        server.settleOptions(System.currentTimeMillis() + 86400000L);
    }
}
