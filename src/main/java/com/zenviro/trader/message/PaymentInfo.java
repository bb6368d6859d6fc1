package com.zenviro.trader.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A payment instruction (deposit notice) as the deposit form fills it in. The position numbers
 * checkNotEmptyAble returns are the form's rows (PaymentAdapter): 0 email/phone, 1 amount,
 * 3 beneficiary, 4 account number, 5 bank name, 6 bank address, 7 SWIFT code.
 */
public class PaymentInfo extends BMessage {
    public String emailOrPhoneNumber = "";
    public String currencyValue = "0";
    public String beneficiaryName = "";
    public String bankAccount = "";
    public String bankerName = "";
    public String bankerAddress = "";
    public String swiftCode = "";
    public String remarks = "";

    private Currency mCurrency = null;
    private BankAccount mBankAccount = null;
    private boolean mIsAccepted = false;

    public PaymentInfo() {
    }

    /**
     * The chosen currency, the account currency until one is chosen.
     */
    public Currency getCurrency() {
        if (mCurrency == null)
            mCurrency = getAccount().getCurrency();
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public String getCurrencyName() {
        Currency c = getCurrency();
        return c == null ? "" : c.Name;
    }

    public BankAccount getBankAccount() {
        return mBankAccount;
    }

    /**
     * Takes a saved bank account and fills the bank fields from it.
     */
    public void setBankAccount(BankAccount account) {
        mBankAccount = account;
        if (account != null) {
            beneficiaryName = nullToEmpty(account.AccountOpener);
            bankAccount = nullToEmpty(account.AccountBankNo);
            bankerName = nullToEmpty(account.getBankName());
            bankerAddress = nullToEmpty(account.BankAddress);
            swiftCode = nullToEmpty(account.SwiftCode);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lets the user choose the currency from the account's currencies (account currency first).
     * The choice is shown on button and the amount is cut to the new currency's decimals.
     */
    public void onCurrencyChange(final Context context, final Button button) {
        Account account = getAccount();
        final List<Currency> currencies = new ArrayList<Currency>();
        Currency accountCurrency = account.getCurrency();
        for (Currency c : account.Currencies.values()) {
            if (accountCurrency == null || !accountCurrency.Id.equals(c.Id))
                currencies.add(c);
        }
        Collections.sort(currencies, Currency.getComparatorInstance());
        if (accountCurrency != null)
            currencies.add(0, accountCurrency);
        String[] names = new String[currencies.size()];
        int selected = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = currencies.get(i).Name;
            if (currencies.get(i) == getCurrency())
                selected = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).setSingleChoiceItems(names, selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setCurrency(currencies.get(which));
                        BigDecimal value = MyStringHelper.getBigDecimal(currencyValue, BigDecimal.ZERO)
                                .setScale(getCurrency().Decimals, RoundingMode.DOWN);
                        currencyValue = value.toString();
                        button.setText(getCurrencyName());
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.Ok, null).create();
        dialog.show();
    }

    /**
     * -1 when the instruction can be sent, else the row of the first value missing or wrong. An
     * amount above zero is always needed and a typed email or phone must be valid; the email and
     * the bank fields are needed where the settings forbid them empty (bank fields never for an
     * IPS account).
     */
    public int checkNotEmptyAble() {
        CustomerSetting setting = TraderApplication.getTrader().getSettings();
        if (isBlank(emailOrPhoneNumber)) {
            if (setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.Email))
                return 0;
        } else if (!(MyStringHelper.isEmail(emailOrPhoneNumber) || MyStringHelper.isPhoneNumbers(emailOrPhoneNumber)))
            return 0;
        if (MyStringHelper.getBigDecimal(currencyValue, BigDecimal.ZERO).compareTo(BigDecimal.ZERO) <= 0)
            return 1;
        if (mBankAccount != null && mBankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS)
            return -1;
        if (setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BeneficiaryName)
                && isBlank(beneficiaryName))
            return 3;
        if (setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAccountNo)
                && isBlank(bankAccount))
            return 4;
        if (setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankName)
                && isBlank(bankerName))
            return 5;
        if (setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAddress)
                && isBlank(bankerAddress))
            return 6;
        if (setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.SwiftCode)
                && isBlank(swiftCode))
            return 7;
        return -1;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The reply's &lt;content_result&gt;: true (or "OK") when the instruction was accepted.
     */
    @Override
    public boolean setValue(Node item) {
        if (item.getNodeName().equals("content_result")) {
            String value = MyDom.getString(item);
            mIsAccepted = "true".equalsIgnoreCase(value) || "OK".equalsIgnoreCase(value);
            return true;
        }
        return false;
    }

    public boolean isAccepted() {
        return mIsAccepted;
    }
}
