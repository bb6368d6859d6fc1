/*
 * Exercises the deposit menu opened from the main screen: payment instructions, adding and editing
 * bank accounts, payment approval, account transfers, the payment request page and a bank fetch
 * that ends after its menu is left. openMenu must run first; it stores the main screen in menu,
 * and every fragment lookup goes through that activity's fragment manager by tag. Each form is a
 * dialog fragment whose rows are layouts holding an inner button or edit field, reached through
 * button and edit. Server answers are awaited as a showing AlertDialog with an exact formatted
 * message, within twenty seconds.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.activity.AccountTransfer;
import com.zenviro.trader.activity.BankAccountManager;
import com.zenviro.trader.activity.DepositFragment;
import com.zenviro.trader.activity.DepositingActivity;
import com.zenviro.trader.activity.MenuTraderActivity;
import com.zenviro.trader.activity.PaymentActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DepositTest extends AppTestBase {

    /**
     * Set by openMenu; the fragment helpers read from it, so they fail if called before it.
     */
    private FragmentActivity menu;

    @Test
    public void paymentInstructionWithSavedBankAccount() throws Exception {
        openMenu();
        clickRow(R.string.Margin_PaymentInstructionTitle);
        View form = dialogView(DepositingActivity.TAG);
        button(form, R.id.layout2).performClick();
        // Choosing the saved bank account fills the holder name row from that account.
        choose("Demo Customer-Bank of China-6222DEMO001");
        assertEquals("Demo Customer", edit(form, R.id.layout3).getText().toString());
        Button submit = (Button) form.findViewById(R.id.button_submit);
        // Submit starts disabled with no amount; the click must still be answered with the
        // please-input message for the amount.
        assertFalse(submit.isEnabled());
        submit.performClick();
        awaitMessage(string(R.string.place_pleaseInput, string(R.string.Margin_Amount)));

        // An amount of 200000 is refused by the server; 250 is accepted, and entering it enables
        // submit.
        edit(form, R.id.layout1).setText("200000");
        submit.performClick();
        awaitMessage(string(R.string.Deposit_Refused, string(R.string.Margin_PaymentInstructionTitle)));
        edit(form, R.id.layout1).setText("250");
        assertTrue(submit.isEnabled());
        submit.performClick();
        awaitMessage(string(R.string.Deposit_Accepted, string(R.string.Margin_PaymentInstructionTitle)));
    }

    @Test
    public void emptyAmountTakingFocusStaysEmptyAndIsCutOnLeaving() throws Exception {
        openMenu();
        clickRow(R.string.Margin_PaymentInstructionTitle);
        View form = dialogView(DepositingActivity.TAG);
        EditText amount = edit(form, R.id.layout1);
        // Empty text that takes focus must stay empty rather than be filled in.
        amount.setText("");
        assertTrue(amount.requestFocus());
        assertEquals("", amount.getText().toString());
        amount.setText("12.345");
        // Moving focus to another row brings the amount to two decimals: 12.345 becomes 12.34.
        edit(form, R.id.layout0).requestFocus();
        assertEquals("12.34", amount.getText().toString());
    }

    @Test
    public void bankAccountAddedForCountryLoadedOnChoice() throws Exception {
        openMenu();
        clickRow(R.string.BankAccount);
        View manager = dialogView(BankAccountManager.TAG_MANAGER);
        manager.findViewById(R.id.button_right).performClick();
        View form = dialogView(BankAccountManager.TAG_EDIT);
        final Button bank = button(form, R.id.layout1);
        // The bank row shows "-" until a country is chosen; choosing one loads that country's
        // banks and puts the first one on the button.
        assertEquals("-", bank.getText().toString());
        button(form, R.id.layout0).performClick();
        choose("United Kingdom");
        // The bank list is fetched after the choice, so this waits up to twenty seconds.
        assertTrue("banks of the chosen country", idleUntil(() -> "Barclays".equals(bank.getText().toString()), 20000));
        bank.performClick();
        choose("Lloyds Bank");
        edit(form, R.id.layout8).setText("Test Holder");
        edit(form, R.id.layout10).setText("GB0012345678");
        edit(form, R.id.layout13).setText("P1234567");
        Button submit = (Button) form.findViewById(R.id.button_submit);
        // With country, bank, holder, account number and id filled, submit is enabled.
        assertTrue(submit.isEnabled());
        submit.performClick();
        awaitMessage(string(R.string.Deposit_Accepted, string(R.string.BankAccount)));

        ListAdapter approved = ((ListView) manager.findViewById(R.id.listview_deposit)).getAdapter();
        // The manager list now holds the existing account plus the new one at index 1, labelled
        // holder-bank-account number.
        assertEquals(2, approved.getCount());
        assertEquals("Test Holder-Lloyds Bank-GB0012345678", approved.getItem(1));
    }

    @Test
    public void bankAccountOpenedFromTheListIsModified() throws Exception {
        openMenu();
        clickRow(R.string.BankAccount);
        ListView list = (ListView) dialogView(BankAccountManager.TAG_MANAGER).findViewById(R.id.listview_deposit);
        int count = list.getAdapter().getCount();
        // Tapping a row opens the edit form for that account instead of a blank one.
        list.performItemClick(null, 0, 0);
        View form = dialogView(BankAccountManager.TAG_EDIT);
        edit(form, R.id.layout13).setText("P7654321");
        form.findViewById(R.id.button_submit).performClick();
        awaitMessage(string(R.string.Deposit_Accepted, string(R.string.BankAccount)));
        // An unchanged count shows the submit updated the account instead of adding one; the check
        // reads the first account in the client's map.
        assertEquals(count, list.getAdapter().getCount());
        assertEquals("P7654321", TraderApplication.getTrader().getTraderData().getAccountBanks()
                .BankAccounts.values().iterator().next().IdNo);
    }

    @Test
    public void approvePaymentAndAccountTransferSubmit() throws Exception {
        openMenu();
        clickRow(R.string.approvePayment);
        View approve = dialogView(PaymentActivity.TAG);
        edit(approve, R.id.layout0).setText("500");
        approve.findViewById(R.id.button_submit).performClick();
        awaitMessage(string(R.string.Deposit_Accepted, string(R.string.approvePayment)));

        // Balance before the transfer; after the accepted transfer of 100 the pushed balance must
        // equal it minus 100.
        final BigDecimal before = TraderApplication.getTrader().getAccount().accountFund.mFund.Balance;
        clickRow(R.string.MarginDocument_AccountTransfer);
        View transfer = dialogView(AccountTransfer.TAG);
        // An unknown target account is refused; the same amount to a known account is then
        // accepted.
        edit(transfer, R.id.layout0).setText("NOSUCH");
        edit(transfer, R.id.layout1).setText("100");
        transfer.findViewById(R.id.button_submit).performClick();
        awaitMessage(string(R.string.Deposit_Refused, string(R.string.MarginDocument_AccountTransfer)));
        edit(transfer, R.id.layout0).setText("TR2001");
        transfer.findViewById(R.id.button_submit).performClick();
        awaitMessage(string(R.string.Deposit_Accepted, string(R.string.MarginDocument_AccountTransfer)));
        assertTrue("pushed balance", idleUntil(() -> before.subtract(new BigDecimal(100)).compareTo(
                TraderApplication.getTrader().getAccount().accountFund.mFund.Balance) == 0, 10000));
    }

    @Test
    public void paymentRequestPageOpensInBrowser() throws Exception {
        openMenu();
        clickRow(R.string.PaymentRequest);
        Intent view = shadowOf(app()).getNextStartedActivity();
        // Other activities may have been started first; only the first ACTION_VIEW intent is the
        // browser page.
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()))
            view = shadowOf(app()).getNextStartedActivity();
        assertNotNull(view);
        Uri uri = view.getData();
        assertEquals("/paymentRequest.html", uri.getPath());
        // The page URL carries the account id and the customer code as query parameters.
        assertEquals(TraderApplication.getTrader().getAccount().getId().toString(), uri.getQueryParameter("accountId"));
        assertEquals("DEMO", uri.getQueryParameter("customer"));
    }

    /** The menu is left while its bank fetch runs: the fetch, ending later, opens no dialog. */
    @Test
    public void bankFetchOfALeftMenuOpensNoDialog() throws Exception {
        openMenu();
        List<Runnable> fetch = new ArrayList<>();
        // AsyncTasks now queue their runnable in fetch instead of running, so the fetch can be
        // held until the menu is gone.
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        clickRow(R.string.Margin_PaymentInstructionTitle);
        // The menu is left before the fetch runs; the queued fetch is taken as the first runnable
        // recorded.
        menu.getSupportFragmentManager().popBackStackImmediate();
        fetch.get(0).run();
        // Idling lets the fetch's main-thread completion run; no payment instruction dialog may
        // appear afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(DepositingActivity.TAG));
    }

    /** Logs in and opens the deposit menu from the main screen's menu. */
    private void openMenu() throws Exception {
        Intent main = login("demo", "demo123");
        // The services the login started must run before the main screen opens.
        runStartedServices();
        menu = Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
        shadowOf(menu).clickMenuItem(MenuTraderActivity.MENU_DEPOSIT);
        // The deposit menu is ready only when its fragment exists and has a view, since clickRow
        // reads its list.
        assertTrue(idleUntil(() -> fragment(DepositFragment.TAG) != null && fragment(DepositFragment.TAG).getView() != null, 5000));
    }

    private void clickRow(int labelResId) {
        ListView list = ((DepositFragment) fragment(DepositFragment.TAG)).mList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row view is built for each position to read its label; the matching view and
            // position go to performItemClick.
            View row = list.getAdapter().getView(i, null, list);
            if (string(labelResId).equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        fail("no menu row " + string(labelResId));
    }

    private Fragment fragment(String tag) {
        return menu.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view of the dialog fragment shown under tag, once it is up. */
    private View dialogView(String tag) throws Exception {
        // The fragment and its view must both exist; the wait allows up to twenty seconds.
        assertTrue("dialog " + tag, idleUntil(() -> fragment(tag) != null && fragment(tag).getView() != null, 20000));
        return fragment(tag).getView();
    }

    /** Picks the item in the latest choice dialog and confirms it. */
    private static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items match by exact toString text; the choice is clicked, confirmed with the
            // positive button, and the main looper idled so its effects run before the caller
            // continues.
            if (item.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no choice " + item);
    }

    private static void awaitMessage(String text) throws Exception {
        assertTrue("message " + text, idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // String.valueOf turns a missing message into "null", so the exact match keeps waiting
            // instead of throwing.
            return d instanceof AlertDialog && d.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }, 20000));
    }

    private static Button button(View form, int rowId) {
        // Each form row is a layout whose inner button1 holds the control; rows are addressed by
        // their layout ids.
        return (Button) form.findViewById(rowId).findViewById(R.id.button1);
    }

    private static EditText edit(View form, int rowId) {
        // Like button, but returns the row's value_edit field.
        return (EditText) form.findViewById(rowId).findViewById(R.id.value_edit);
    }

    private static String string(int resId, Object... args) {
        // Formats a resource string with the given arguments through the application context.
        return app().getString(resId, args);
    }
}
