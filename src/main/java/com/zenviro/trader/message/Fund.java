/*
 * Holds one currency's fund figures for an account: setValue fills the booked values from XML,
 * turning a null parse result into zero, Floating is set by other code, and calculate derives
 * equity, usable, rate and net asset. The string getters round each value to Decimals for display.
 * calculate must run after the booked values and Floating are current, or the derived fields keep
 * stale results.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * Money of the account in one currency. The server sends the booked values
 * (&lt;Fund CurrencyId Balance Necessary FrozenFund Credit TotalPaidAmount TotalUnpaidAmount
 * ValueAsMargin PartialPaymentPhysicalNecessary/&gt;); AccountFundHelper adds the floating
 * profit of the open positions at current prices and derives equity, usable margin, margin rate
 * and net asset.
 */
public class Fund extends BMessage {
    /** Currency of this fund. */
    public UUID Id;
    /**
     * Scale used by every string getter; setValue never reads it, so it stays two unless other
     * code sets it.
     */
    public int Decimals = 2;

    public BigDecimal Balance = BigDecimal.ZERO;
    public BigDecimal Necessary = BigDecimal.ZERO;
    public BigDecimal FrozenFund = BigDecimal.ZERO;
    public BigDecimal Credit = BigDecimal.ZERO;
    public BigDecimal TotalPaidAmount = BigDecimal.ZERO;
    public BigDecimal TotalUnpaidAmount = BigDecimal.ZERO;
    public BigDecimal ValueAsMargin = BigDecimal.ZERO;
    public BigDecimal PartialPaymentPhysicalNecessary = BigDecimal.ZERO;

    /** Computed by AccountFundHelper. */
    public BigDecimal Floating = BigDecimal.ZERO;
    public BigDecimal Equity = BigDecimal.ZERO;
    public BigDecimal Usable = BigDecimal.ZERO;
    /** Equity / Necessary in percent; null when nothing is needed. */
    public BigDecimal Rate = null;
    public BigDecimal NetAsset = BigDecimal.ZERO;

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        // Either name fills the currency Id, so both forms of the element are accepted.
        if (nodeName.equalsIgnoreCase("CurrencyId") || nodeName.equalsIgnoreCase("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("Balance")) {
            Balance = value(item);
        } else if (nodeName.equalsIgnoreCase("Necessary")) {
            Necessary = value(item);
        } else if (nodeName.equalsIgnoreCase("FrozenFund")) {
            FrozenFund = value(item);
        } else if (nodeName.equalsIgnoreCase("Credit")) {
            Credit = value(item);
        } else if (nodeName.equalsIgnoreCase("TotalPaidAmount")) {
            TotalPaidAmount = value(item);
        } else if (nodeName.equalsIgnoreCase("TotalUnpaidAmount")) {
            TotalUnpaidAmount = value(item);
        } else if (nodeName.equalsIgnoreCase("ValueAsMargin")) {
            ValueAsMargin = value(item);
        } else if (nodeName.equalsIgnoreCase("PartialPaymentPhysicalNecessary")) {
            PartialPaymentPhysicalNecessary = value(item);
        } else {
            ret = false;
        }
        return ret;
    }

    private static BigDecimal value(Node item) {
        BigDecimal v = MyDom.parseBigDecimal(item);
        // A null parse result becomes zero, keeping every booked field non-null for calculate.
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * Derives equity, usable, rate and net asset from the booked values and Floating.
     */
    public void calculate() {
        // Example: Balance 1000 and Floating -50 give Equity 950; with Credit 200, Necessary 400
        // and FrozenFund 100, Usable is 950 + 200 - 400 - 100 = 650.
        Equity = Balance.add(Floating);
        Usable = Equity.add(Credit).subtract(Necessary).subtract(FrozenFund);
        // Zero or negative Necessary gives no rate, which avoids dividing by zero and makes
        // getRate show "". With the figures above, Rate is 950 * 100 / 400 = 237.50.
        if (Necessary.signum() > 0) {
            Rate = Equity.multiply(new BigDecimal(100)).divide(Necessary, 2, RoundingMode.HALF_UP);
        } else {
            Rate = null;
        }
        // With ValueAsMargin 30 and TotalUnpaidAmount 80, NetAsset is 950 + 30 - 80 = 900.
        NetAsset = Equity.add(ValueAsMargin).subtract(TotalUnpaidAmount);
    }

    private String format(BigDecimal v) {
        if (v == null) {
            return "";
        }
        // HALF_UP at Decimals: 12.345 with 2 decimals shows "12.35"; toPlainString keeps large or
        // small values out of exponent notation.
        return v.setScale(Decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public String getBalance() {
        return format(Balance);
    }

    public String getTotalPaidAmountString() {
        return format(TotalPaidAmount);
    }

    public String getTotalUnpaidAmountString() {
        return format(TotalUnpaidAmount);
    }

    public String getValueAsMarginString() {
        return format(ValueAsMargin);
    }

    public String getPartialPaymentPhysicalNecessaryString() {
        return format(PartialPaymentPhysicalNecessary);
    }

    public String getFrozenFundString() {
        return format(FrozenFund);
    }

    public String getFloating() {
        return format(Floating);
    }

    public String getEquity() {
        return format(Equity);
    }

    public String getNecessary() {
        return format(Necessary);
    }

    public String getUsable() {
        return format(Usable);
    }

    /**
     * Margin rate as "123.45%"; "" when no margin is needed.
     */
    public String getRate() {
        // Rate already has two decimals from calculate, so it is shown without further rounding.
        return Rate == null ? "" : Rate.toPlainString() + "%";
    }

    public String getCreditAmount() {
        return format(Credit);
    }

    public String getNetAsset() {
        return format(NetAsset);
    }
}
