/*
 * Robolectric tests of the working-orders screen: each test places a buy limit order from the main
 * screen, opens the working-orders list from its menu, then views, modifies, cancels, queries or
 * clears that order through the list's dialogs. Rows are found by text, dialogs are reached
 * through Robolectric's latest-dialog record, and every change made on the server is waited for by
 * polling the client's list or order state.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.activity.WorkingOrdersActivity;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.message.WorkingOrder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkingOrdersTest extends AppTestBase {

    /**
     * Set by placeLimit and used by openWorkingOrders, so placeLimit must run first in each test.
     */
    private TabTraderPhoneActivity main;

    /** Logs in, places a buy limit of EURUSD at the lowest price offered from the main screen; returns it as the client holds it. */
    private WorkingOrder placeLimit() throws Exception {
        Intent intent = login("demo", "demo123");
        runStartedServices();
        main = Robolectric.buildActivity(TabTraderPhoneActivity.class, intent).setup().get();
        ListView quotes = (ListView) main.findViewById(R.id.quote_list);
        int eurusd = rowOf(quotes, "EURUSD");
        // The row's position serves as both position and id; no view is passed.
        quotes.performItemClick(null, eurusd, eurusd);
        // The quote click starts the new-order screen; its intent is taken and the screen built
        // here.
        ActivityController<NewOrderActivity> screen = Robolectric.buildActivity(NewOrderActivity.class, nextStarted(5000)).setup();
        Activity a = screen.get();
        a.findViewById(R.id.radio_order_buy).performClick();
        a.findViewById(R.id.radio_order_ls).performClick();
        // The limit button starts the number picker whose intent is read next.
        a.findViewById(R.id.button_order_limit).performClick();
        ActivityController<NumberPickDlgActivity> picker = Robolectric.buildActivity(NumberPickDlgActivity.class, nextStarted(5000)).setup();
        ((EditText) picker.get().findViewById(R.id.edit_pick_value)).setText(lowEnd(picker.get()));
        picker.get().findViewById(R.id.button_pick_ok).performClick();
        picker.destroy();
        // The list grows when the server confirms the order, and the new order is taken at the old
        // size, so it must be added at the end.
        int before = workings().size();
        a.findViewById(R.id.button_order_submit).performClick();
        assertTrue(idleUntil(() -> workings().size() > before, 20000));
        screen.destroy();
        return workings().get(before);
    }

    /**
     * Read again on each call, so polls see orders the server adds later.
     */
    private static List<WorkingOrder> workings() {
        return TraderApplication.getTrader().getTraderData().getWorkings().getWorkingOrders();
    }

    private WorkingOrdersActivity openWorkingOrders() throws Exception {
        // Opens the working-orders screen through the main screen's menu; needs main set by
        // placeLimit.
        shadowOf(main).clickMenuItem(R.string.menu_working_orders);
        Intent intent = nextStarted(5000);
        assertEquals(WorkingOrdersActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WorkingOrdersActivity.class, intent).setup().get();
    }

    /** Position of the first row whose text contains the text, -1 when none does. */
    private static int rowOf(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Working-order rows are plain strings and quote rows are instruments, for which the
            // code is matched; any other item type fails the cast.
            String shown = item instanceof String ? (String) item : ((com.zenviro.trader.message.Instrument) item).Code;
            // contains, not equals: the first row holding the text anywhere wins.
            if (shown.contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static AlertDialog open(ListView list, String code) {
        int row = rowOf(list, code);
        list.performItemClick(null, row, row);
        // If the click opens no dialog, the dialog returned is whichever one was shown last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The button hands its click on through a posted message, so the looper is idled to run it
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks depth first and collects views of the kind in layout order; it does not look inside a
     * matching view.
     */
    private static <T extends View> List<T> views(View root, Class<T> kind, List<T> found) {
        if (kind.isInstance(root)) {
            found.add(kind.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), kind, found);
            }
        }
        return found;
    }

    /** Taps Modify in the order's detail and enters the price. */
    private static void modify(ListView list, String code, String price) {
        // The detail's positive button opens the price dialog, which then becomes the latest
        // dialog.
        tap(open(list, code), AlertDialog.BUTTON_POSITIVE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The price goes into the first edit field of that dialog.
        views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText(price);
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void limitOrderShowsItsDetailIsModifiedAndCancelled() throws Exception {
        WorkingOrder order = placeLimit();
        WorkingOrdersActivity a = openWorkingOrders();
        ListView list = (ListView) a.findViewById(R.id.working_list);
        assertTrue(rowOf(list, order.Code) >= 0);

        AlertDialog detail = open(list, order.Code);
        // The detail's rows are in the first list view found in its window.
        ListView rows = views(detail.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is a map with name and value, joined as name=value for the checks below.
            Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
            shown.add(row.get("name") + "=" + row.get("value"));
        }
        // The shown rows are the failure message, so a miss prints what the detail held.
        assertTrue(shown.toString(), shown.contains(a.getString(R.string.OrderCode) + "=" + order.Code));
        assertTrue(shown.toString(), shown.contains(a.getString(R.string.Instruction_SetPirce) + "=" + order.Price));
        detail.dismiss();

        modify(list, order.Code, "0.99000");
        // rowOf is read again inside the condition since the row may move; the spaces keep e.g.
        // 10.99000 from matching, as its text holds 0.99000 but not with a space before it.
        assertTrue(idleUntil(() -> rowOf(list, order.Code) >= 0
                && ((String) list.getAdapter().getItem(rowOf(list, order.Code))).contains(" 0.99000 "), 20000));

        // The detail's negative button cancels the order.
        tap(open(list, order.Code), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(idleUntil(() -> rowOf(list, order.Code) < 0, 20000));
        // The order object returned by placeLimit is updated in place by the cancel.
        assertEquals(TraderEnums.Phase.Canceled, order.getPhase());
        assertEquals(a.getString(R.string.TransactionError_CustomerCanceled), order.getRemarkString());
    }

    /** A buy limit above the market is refused by the server; the order keeps its price. */
    @Test
    public void modifyToAPriceOnTheWrongSideIsRefused() throws Exception {
        WorkingOrder order = placeLimit();
        String placed = order.Price;
        WorkingOrdersActivity a = openWorkingOrders();
        ListView list = (ListView) a.findViewById(R.id.working_list);
        // 9.00000 is above the market, the wrong side for a buy limit.
        modify(list, order.Code, "9.00000");
        String refused = a.getString(R.string.TransactionError_InvalidPrice);
        assertTrue(idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The same order object, so an accepted change would show in its Price.
        assertEquals(placed, order.Price);
    }

    @Test
    public void queryListsTheOrdersOfTheDateRange() throws Exception {
        WorkingOrder order = placeLimit();
        WorkingOrdersActivity a = openWorkingOrders();
        ListView found = (ListView) a.findViewById(R.id.query_list);
        // With the range as the screen first sets it, the query includes the order just placed.
        a.findViewById(R.id.button_query).performClick();
        assertTrue(idleUntil(() -> rowOf(found, order.Code) >= 0, 20000));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        a.findViewById(R.id.button_query_to).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's months start at 0, as the date picker's do, so the month passes unchanged.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        tap(picker, AlertDialog.BUTTON_POSITIVE);
        a.findViewById(R.id.button_query).performClick();
        // With the range ending yesterday, the order placed today drops out of the results.
        assertTrue(idleUntil(() -> rowOf(found, order.Code) < 0, 20000));
    }

    /** A cancelled order found by the query is cleared: it leaves the list and the client forgets it. */
    @Test
    public void clearingACancelledOrderRemovesIt() throws Exception {
        WorkingOrder order = placeLimit();
        WorkOrderInfo cancel = new WorkOrderInfo(order);
        // Cancelled directly through the trader rather than from the screen; its success is read
        // right after the call returns.
        TraderApplication.getTrader().CancelWorkOrder(cancel);
        assertTrue(cancel.isSuccess());
        WorkingOrdersActivity a = openWorkingOrders();
        ListView found = (ListView) a.findViewById(R.id.query_list);
        a.findViewById(R.id.button_query).performClick();
        assertTrue(idleUntil(() -> rowOf(found, order.Code) >= 0, 20000));

        // For a cancelled order, the positive button of its dialog clears it.
        tap(open(found, order.Code), AlertDialog.BUTTON_POSITIVE);
        // Both must hold: gone from the query list and unknown to the account by its id.
        assertTrue(idleUntil(() -> rowOf(found, order.Code) < 0
                && TraderApplication.getTrader().getAccount().getWorkingOrderById(order.Id) == null, 20000));
    }
}
