/*
 * Holds a currency parsed from XML and converts amounts between currencies. setValue matches node
 * names ignoring case and keeps RateIn and RateOut at one when a rate is missing. ExchangeTo
 * multiplies by this currency's RateIn to reach the account currency, then divides by the target's
 * RateIn, rounding to the target's decimals. The shared comparator orders currencies by code.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * A currency of the account: &lt;Currency Id Code Name Decimals RateIn RateOut/&gt;. RateIn turns
 * an amount of this currency into the account currency.
 */
public class Currency extends BMessage {
    public UUID Id;
    public String Code = "";
    public String Name = "";
    public int Decimals = 2;
    public BigDecimal RateIn = BigDecimal.ONE;
    public BigDecimal RateOut = BigDecimal.ONE;

    /**
     * One stateless instance serves every caller; a null code sorts as the empty string, so before
     * any other code.
     */
    private static final Comparator<Currency> COMPARATOR = new Comparator<Currency>() {
        @Override
        public int compare(Currency a, Currency b) {
            String ca = a.Code == null ? "" : a.Code;
            String cb = b.Code == null ? "" : b.Code;
            return ca.compareTo(cb);
        }
    };

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("Code")) {
            Code = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("Name")) {
            Name = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("Decimals")) {
            Decimals = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("RateIn")) {
            BigDecimal v = MyDom.parseBigDecimal(item);
            // When parsing yields null the rate stays one, so a conversion with it leaves the
            // amount's value unchanged instead of failing on null.
            RateIn = v == null ? BigDecimal.ONE : v;
        } else if (nodeName.equalsIgnoreCase("RateOut")) {
            BigDecimal v = MyDom.parseBigDecimal(item);
            RateOut = v == null ? BigDecimal.ONE : v;
        } else {
            ret = false;
        }
        return ret;
    }

    public UUID getId() {
        return Id;
    }

    public String getCode() {
        return Code;
    }

    /**
     * The name shown to the user; the code when the name is empty.
     */
    public String getName() {
        return Name == null || Name.length() == 0 ? Code : Name;
    }

    public int getDecimals() {
        return Decimals;
    }

    /**
     * amount of this currency in target currency (through the account currency), rounded HALF_UP
     * to target's decimals.
     */
    public BigDecimal ExchangeTo(BigDecimal amount, Currency target) {
        if (amount == null) {
            return null;
        }
        // The same currency (same object or same Id) gets no rate, only rounding to the target's
        // decimals; a null target returns the amount untouched, unrounded.
        if (target == null || target == this || (Id != null && Id.equals(target.Id))) {
            return target == null ? amount : amount.setScale(target.Decimals, RoundingMode.HALF_UP);
        }
        // Example: 100 with RateIn 7.8 gives 780 in the account currency; a target with RateIn 1.3
        // and 2 decimals then yields 600.00.
        BigDecimal inAccount = amount.multiply(RateIn);
        // A missing or zero target rate is treated as one, so the division never divides by zero.
        BigDecimal rate = target.RateIn == null || target.RateIn.signum() == 0 ? BigDecimal.ONE : target.RateIn;
        return inAccount.divide(rate, target.Decimals, RoundingMode.HALF_UP);
    }

    public static Comparator<Currency> getComparatorInstance() {
        return COMPARATOR;
    }

    @Override
    public String toString() {
        return getName();
    }
}
