/*
 * Drives the account status screen through the app's own login and menu path against the test
 * server, then checks the name/value rows it lists. openStatus logs in, creates the recorded
 * TraderService so the receive loop runs, and opens the screen from the main screen's menu. shown
 * finds a row by asking the list adapter for every row and matching its name text. buy places a DQ
 * buy through the new order screen and the number picker. Each test then changes state on the
 * server or the account and keeps running the main looper with idleUntil until the screen shows
 * the result, because updates arrive asynchronously.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.activity.AccountStatusActivity;
import com.zenviro.trader.activity.MenuTraderActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest extends AppTestBase {

    /** Logs in and opens the account status screen from the main screen's menu. */
    private static AccountStatusActivity openStatus(String user, String password) throws Exception {
        Intent main = login(user, password);
        // Robolectric only records startService, so TraderService must be created here; without it
        // no account or price updates reach the screens these tests read.
        runStartedServices();
        TabTraderPhoneActivity a = Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
        shadowOf(a).clickMenuItem(MenuTraderActivity.MENU_ACCOUNT_STATUS);
        // nextStarted gives up after 5000 ms and returns null, so a missing menu action fails on
        // the next line.
        Intent status = nextStarted(5000);
        assertEquals(AccountStatusActivity.class.getName(), status.getComponent().getClassName());
        return Robolectric.buildActivity(AccountStatusActivity.class, status).setup().get();
    }

    /** The value the list shows in the row with this name; null when no such row is shown. */
    private static String shown(AccountStatusActivity a, int nameRes) {
        // Assumes the screen's content view has a ListView as its first child; any other layout
        // fails with a ClassCastException.
        ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row from its current data, so the
            // value is read even for rows not laid out on screen.
            View row = adapter.getView(i, null, list);
            // The first row whose name matches the resource string wins.
            if (a.getString(nameRes).equals(text(row, R.id.text_itemAccountState_name))) {
                return text(row, R.id.text_itemAccountState_value);
            }
        }
        // Tests rely on this null to prove that a row is hidden.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static BigDecimal number(AccountStatusActivity a, int nameRes) {
        // The shown text must parse as a plain BigDecimal; a missing row gives null, which the
        // BigDecimal constructor rejects with an exception.
        return new BigDecimal(shown(a, nameRes));
    }

    /** A DQ buy on the new order screen, as the main screen opens it; returns once it is executed. */
    private static Instrument buy(Activity from, String code, String lot) throws Exception {
        Instrument ins = null;
        // The last instrument with this code is kept; if none matches, ins stays null.
        for (Instrument i : TraderApplication.getTrader().getAccount().getInstruments()) {
            if (i.Code.equals(code)) {
                ins = i;
            }
        }
        TraderApplication.getTrader().startNewOrderActivity(from, new MakeOrder(ins));
        Activity order = Robolectric.buildActivity(NewOrderActivity.class, nextStarted(5000)).setup().get();
        order.findViewById(R.id.radio_order_buy).performClick();
        // The lot button starts NumberPickDlgActivity, which is picked up below as the next
        // started intent.
        order.findViewById(R.id.button_order_lot).performClick();
        ActivityController<NumberPickDlgActivity> picker =
                Robolectric.buildActivity(NumberPickDlgActivity.class, nextStarted(5000)).setup();
        ((EditText) picker.get().findViewById(R.id.edit_pick_value)).setText(lot);
        // OK hands the typed lot back to the order screen before the order is submitted.
        picker.get().findViewById(R.id.button_pick_ok).performClick();
        order.findViewById(R.id.button_order_submit).performClick();
        TextView results = order.findViewById(R.id.text_order_result);
        String executed = app().getString(R.string.ExecutedPhaseTitle);
        // The result line is filled in on the main thread, so the looper has to keep running for
        // up to 20 s until it reports execution.
        assertTrue(idleUntil(() -> results.getText().toString().contains(executed), 20000));
        return ins;
    }

    @Test
    public void listShowsFundsThatFollowATrade() throws Exception {
        AccountStatusActivity a = openStatus("demo", "demo123");
        int necessary = R.string._AccountInfor__necessaryCaption;
        // Balance and held margin are captured before the trade so that later values can be
        // compared with them.
        BigDecimal balance = number(a, R.string.Balance);
        BigDecimal held = number(a, necessary);
        // Under the default settings the net asset row is left out of the list.
        assertNull("net asset is shown only when enabled", shown(a, R.string._AccountInfor__NetAsset));

        Instrument eurusd = buy(a, "EURUSD", "1");
        // Each round moves the server's prices, so that an update is pushed, until the held margin
        // differs from its value before the trade.
        assertTrue(idleUntil(() -> {
            server.movePrices();
            return number(a, necessary).compareTo(held) != 0;
        }, 10000));
        // The expected rise in held margin is the open price times 1000 (100000 / 100): an open at
        // 1.08500 adds 1085.00. setScale(2) matters because assertEquals on BigDecimal also
        // compares scale.
        String openPrice = TraderApplication.getTrader().getTraderData().getmPositionsGroup()
                .getPositions(eurusd.Id).listOpenPositions.get(0).Price;
        // 1 lot of 100000 at leverage 100
        assertEquals(held.add(new BigDecimal(openPrice).multiply(new BigDecimal(1000))).setScale(2), number(a, necessary));
        assertNotEquals(balance, number(a, R.string.Balance));
        // Equity must equal balance plus floating P/L. The check uses equals, so the shown values
        // must also have the same scale.
        assertEquals(number(a, R.string.Balance).add(number(a, R.string.TradePLFloat)), number(a, R.string.Equity));
        // Usable funds are equity less the held margin.
        assertEquals(number(a, R.string.Equity).subtract(number(a, necessary)), number(a, R.string.Usable));
    }

    /** The account takes this Account message, as from the server's init data. */
    private static void receive(Account account, String xml) throws Exception {
        // The XML string is parsed into a DOM element and handed to the account's own parser, as
        // the server's Account message would be.
        account.parserXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        // Init is called only after the parse, so it runs on the values just read.
        account.Init();
    }

    @Test
    public void multiCurrencyRowHiddenWhileZeroShowsAgainWithAValue() throws Exception {
        AccountStatusActivity a = openStatus("demo", "demo123");
        Account account = TraderApplication.getTrader().getAccount();
        // nameUUIDFromBytes gives the same UUID for the same bytes, so the currency and its fund
        // refer to the same id in both messages. %s takes the balance.
        String fund = "<CurrencyFunds><Fund CurrencyId='" + UUID.nameUUIDFromBytes("JPY".getBytes()) + "' Balance='%s'/></CurrencyFunds>";
        // Switches the account to multi-currency with one JPY currency and a zero fund.
        receive(account, "<Account><IsMultiCurrency>true</IsMultiCurrency><Currencies><Currency Id='"
                + UUID.nameUUIDFromBytes("JPY".getBytes()) + "' Code='JPY' Name='JPY' Decimals='0'/></Currencies>"
                + String.format(fund, "0") + "</Account>");
        // With the only fund at 0, the Equity row has to disappear once a price update refreshes
        // the screen.
        assertTrue(idleUntil(() -> {
            server.movePrices();
            return shown(a, R.string.Equity) == null;
        }, 10000));
        // This message carries only the fund, now 5000, and that alone must bring the row back.
        receive(account, "<Account>" + String.format(fund, "5000") + "</Account>");
        assertTrue(idleUntil(() -> {
            server.movePrices();
            return shown(a, R.string.Equity) != null;
        }, 10000));
    }

    @Test
    public void alertLevelPromptResetsTheLevel() throws Exception {
        AccountStatusActivity a = openStatus("trader2", "pass456");
        // 14 lots of gold hold about 28400 of trader2's 50000: a margin rate near 170%, alert level 1.
        buy(a, "XAUUSD", "14");
        // The server's own price timer may raise the level before or after this move.
        server.movePrices();
        String level1 = a.getString(R.string.AlertLevel1Prompt);
        // Polls for the latest dialog that is showing with the level 1 prompt text. An earlier
        // dialog or a different message does not count.
        assertTrue(idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && level1.equals(String.valueOf(shadowOf(d).getMessage()));
        }, 10000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The level the server holds for the user must match the prompt shown.
        assertEquals(1, server.getAlertLevel("trader2"));

        // The positive button of the prompt must clear the level both in the app's account and on
        // the server.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> TraderApplication.getTrader().getAccount().getAlertLevel() == 0, 10000));
        assertEquals(0, server.getAlertLevel("trader2"));
    }

    @Test
    public void priceAlertCancelledOnTheScreenIsCancelledOnTheServer() throws Exception {
        // Unlike openStatus, the main screen is built directly from the login intent before the
        // services are created.
        TabTraderPhoneActivity main = Robolectric.buildActivity(TabTraderPhoneActivity.class, login("demo", "demo123")).setup().get();
        runStartedServices();
        // PriceAlertController is a shared instance that holds the alerts received for the
        // logged-in account.
        PriceAlertController controller = PriceAlertController.getInstance();
        PriceAlertController.PriceAlert alert = controller.getPriceAlerts().get(0);
        // State 0 on the server is the alert's pending state, as the list text below shows.
        assertEquals(0, server.getPriceAlertState("demo", alert.Id));

        shadowOf(main).clickMenuItem(R.string.menu_price_alerts);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EURUSD at 1.09000: Pending", shadowOf(list).getItems()[0].toString());
        // The first tap opens the alert's own actions, and the first of those cancels it.
        shadowOf(list).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Cancel this alert
        // The list has to be showing again with the alert's new state before the server state is
        // checked.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "EURUSD at 1.09000: Cancelled"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString()), 10000));
        // After the cancel, the server holds state 1 for the alert.
        assertEquals(1, server.getPriceAlertState("demo", alert.Id));

        // updateState returns false for an id the account has no alert for.
        assertFalse("an alert the account lacks is refused", controller.updateState(0, UUID.randomUUID()));
        // The refused update leaves the first alert at state 1.
        assertEquals(1, controller.getPriceAlerts().get(0).State);
    }
}
