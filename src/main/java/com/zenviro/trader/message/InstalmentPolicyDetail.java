/*
 * Holds one instalment plan parsed from XML: setValue matches each name exactly and
 * case-sensitively, returning false for unknown names, and get_MinDownPayment returns the lower
 * bound of the down-payment ratio. Until parsed, the ratio may range from 0 to 1, that is from no
 * down payment to full payment, and the interest rate is zero.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * One instalment plan of an instrument: number of periods, yearly interest rate and the allowed
 * down-payment ratio (0.3 = 30 %). An advance-payment plan has no periods: the rest is paid at
 * delivery.
 */
public class InstalmentPolicyDetail extends BMessage {
    public UUID Id;
    /**
     * Stays 0 until a Period node is parsed.
     */
    public int Period;
    public BigDecimal InterestRate = BigDecimal.ZERO;
    public BigDecimal MinDownPayment = BigDecimal.ZERO;
    public BigDecimal MaxDownPayment = BigDecimal.ONE;
    public boolean IsAdvancePayment;
    /**
     * Parsed as a flag; whether the plan is preselected is left to callers.
     */
    public boolean IsDefault;

    public InstalmentPolicyDetail() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.parseUUID(item);
        else if (nodeName.equals("Period"))
            Period = MyDom.parseInteger(item);
        else if (nodeName.equals("InterestRate"))
            InterestRate = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("MinDownPayment"))
            MinDownPayment = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("MaxDownPayment"))
            MaxDownPayment = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("IsAdvancePayment"))
            IsAdvancePayment = MyDom.parseBool(item);
        else if (nodeName.equals("IsDefault"))
            IsDefault = MyDom.parseBool(item);
        else
            ret = false;
        return ret;
    }

    public BigDecimal get_MinDownPayment() {
        return MinDownPayment;
    }
}
