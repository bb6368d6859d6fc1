/*
 * Checks physical delivery and instalment payoff of held inventory orders against the test server,
 * driven through the main screen's inventory menu. Before each test the account logs in, the
 * started services run and the main screen is built; helpers find held orders by code, read the
 * balance and the latest alert's message, and open and fill the delivery form. A delivery or
 * payoff is judged by the dialog text it produces and by the held lot and balance changing on the
 * client. The last test parses one specification element with no server involved.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.message.DeliverySpecification;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PhysicalOrder;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: physical delivery from the held inventory, and instalment payoff (demo: GB0001 in full, GB0002 by instalments). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DeliveryTest extends AppTestBase {
    /**
     * Kept so deliveryFormComesBackWhenTheScreenIsRecreated can recreate the activity; main is
     * then reassigned to the new instance.
     */
    private ActivityController<TabTraderPhoneActivity> screen;
    private TabTraderPhoneActivity main;

    @Before
    public void openMainScreen() throws Exception {
        Intent intent = login("demo", "demo123");
        runStartedServices();
        screen = Robolectric.buildActivity(TabTraderPhoneActivity.class, intent).setup();
        main = screen.get();
    }

    /**
     * Searches every inventory group for the first order with this code; returns null when none is
     * held, and callers then fail on their getLot or flag call.
     */
    private static PhysicalOrder held(String code) {
        for (PhysicalOrderGroup g : TraderApplication.getTrader().getTraderData().getPhysicalOrderManager()
                .getInventoryOrderGroups().values())
            for (PhysicalOrder o : g.getPhysicalOrders())
                if (code.equals(o.Code))
                    return o;
        return null;
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Empty string when no alert has been shown or it has no message, so the contains and
        // equals checks in idleUntil simply keep waiting.
        CharSequence m = d == null ? null : shadowOf(d).getMessage();
        return m == null ? "" : m.toString();
    }

    private static BigDecimal balance() {
        return TraderApplication.getTrader().getAccount().accountFund.mFund.Balance;
    }

    /** Opens the inventory from the main screen's menu and taps the order. */
    private void choose(String code) {
        shadowOf(main).clickMenuItem(R.string.menu_physical_inventory);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(list).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().contains(code)) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        fail(code + " not in " + Arrays.toString(items));
    }

    /** The delivery form of the order, once its delivery addresses have arrived. */
    private View openDelivery(String code) throws Exception {
        choose(code);
        // One-element array so the lambda can store the view it found while the outer method
        // returns it.
        View[] form = new View[1];
        assertTrue(idleUntil(() -> (form[0] = formView()) != null
                && ((Spinner) form[0].findViewById(R.id.spinner1)).getCount() == 2, 10000));
        return form[0];
    }

    private View formView() {
        // The fragment is looked up by tag in main's fragment manager, so after a recreate this
        // reads the new activity's fragments.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("DeliveryDialogFragment");
        return f == null ? null : f.getView();
    }

    /** Types the value into the number picker the app opened and taps OK. */
    private void pick(String value) throws Exception {
        Intent intent = nextStarted(5000);
        // The app must have opened the number picker; the test builds it from that intent, since
        // Robolectric does not launch it.
        assertEquals(NumberPickDlgActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NumberPickDlgActivity> picker = Robolectric.buildActivity(NumberPickDlgActivity.class, intent).setup();
        ((EditText) picker.get().findViewById(R.id.edit_pick_value)).setText(value);
        picker.get().findViewById(R.id.button_pick_ok).performClick();
        picker.destroy();
    }

    /** Ticks a specification (row 0: 100 g bar, row 1: 50 g bar), which takes as many bars as the lot weighs. */
    private void chooseBars(View form, int row) throws Exception {
        form.findViewById(R.id.setting_item_about).performClick();
        AlertDialog specs = ShadowAlertDialog.getLatestAlertDialog();
        ExpandableListView list = specs.findViewById(R.id.expandableListView2);
        // The dialog's list must have three children before rows are tapped; specification row r
        // is child r + 1, so the first child is skipped.
        assertTrue(idleUntil(() -> list.getChildCount() == 3, 3000));
        list.getChildAt(row + 1).findViewById(R.id.checkbox_select).performClick();
        specs.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void deliversPartOfTheInventoryWithSpecificationDateAndAddress() throws Exception {
        // Lot and balance are read before the form opens so their changes can be checked after
        // submit.
        BigDecimal lot = held("GB0001").getLot();
        BigDecimal balance = balance();
        View form = openDelivery("GB0001");

        form.findViewById(R.id.button_lotset).performClick();
        // Two lots with 50 g bars come to four bars, shown as "4x50.00 (g)"; the charge field must
        // then read USD 30, with or without trailing zeros.
        pick("2");
        chooseBars(form, 1);
        assertEquals("4x50.00 (g)", ((TextView) form.findViewById(R.id.setting_item_about).findViewById(R.id.text2)).getText().toString());
        String charge = ((TextView) form.findViewById(R.id.edit_charge)).getText().toString();
        assertTrue(charge, charge.matches("USD 30(\\.0+)?"));

        form.findViewById(R.id.button_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The chosen day is the instrument's first delivery day plus seven days; the date button
        // must then show it in %tF form, year-month-day.
        day.setTime(held("GB0001").getInstrument().getDeliveryDay()[0]);
        day.add(Calendar.DAY_OF_MONTH, 7);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Button dateButton = form.findViewById(R.id.button_date);
        assertTrue(idleUntil(() -> String.format("%tF", day).equals(dateButton.getText().toString()), 3000));

        form.findViewById(R.id.button_submit).performClick();
        assertTrue(idleUntil(() -> message().contains("submitted"), 10000));
        // After the submitted message the held lot must drop by exactly 2 and the balance by the
        // 30 charged, compared with compareTo so differing scales do not matter.
        assertTrue(idleUntil(() -> held("GB0001").getLot().compareTo(lot.subtract(new BigDecimal(2))) == 0, 5000));
        assertEquals(0, balance.subtract(new BigDecimal(30)).compareTo(balance()));
    }

    /** Re-created with the screen (e.g. on rotation), the form comes back for the same instrument. */
    @Test
    public void deliveryFormComesBackWhenTheScreenIsRecreated() throws Exception {
        openDelivery("GB0001");
        // recreate() replaces the activity; main must point to the new one for formView to find
        // the restored fragment.
        main = screen.recreate().get();
        // The restored form must carry the delivery title with the same instrument's description
        // in parentheses.
        String title = main.getString(R.string.Physical_Delivery) + "(" + held("GB0001").getInstrument().Description + ")";
        assertTrue(idleUntil(() -> formView() != null
                && title.equals(((TextView) formView().findViewById(R.id.text_title)).getText().toString()), 5000));
    }

    @Test
    public void instalmentOrderIsPaidOff() throws Exception {
        assertTrue(held("GB0002").isInstalmentPayoffEnable());
        BigDecimal balance = balance();
        BigDecimal unpaid = held("GB0002").UnpaidAmount;
        choose("GB0002");
        // The second item in the order's action list opens the payoff confirmation, whose message
        // must show the amount due.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("USD 9114.00"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(idleUntil(() -> message().equals(main.getString(R.string.Instalment_PayoffDone, "Gold Bar")), 10000));
        assertTrue(idleUntil(() -> !held("GB0002").isInstalmentPayoffEnable(), 5000));
        // After payoff the payoff option is off and the balance has fallen by the unpaid amount
        // read before paying.
        assertTrue(idleUntil(() -> balance.subtract(unpaid).compareTo(balance()) == 0, 5000));
    }

    @Test
    public void specificationCodeIsReadFromItsElement() {
        // Parses one element offline; only the Code child is given, and its text must land in the
        // Code field.
        DeliverySpecification spec = new DeliverySpecification();
        spec.parserXml(MyDom.getNodeFromInputStream(new ByteArrayInputStream(
                "<DeliverySpecification><Code>GOLDBAR</Code></DeliverySpecification>".getBytes(StandardCharsets.UTF_8)),
                "DeliverySpecification"));
        assertEquals("GOLDBAR", spec.Code);
    }
}
