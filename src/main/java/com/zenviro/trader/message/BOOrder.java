package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * A binary-option order: a working order placed with a bet type; Lot is the bet amount, Price the
 * price it was booked at. Once settled (phase Completed) it carries the price it settled at and
 * its TradePL.
 */
public class BOOrder extends WorkingOrder {
    public int BOFrequency;
    public BigDecimal BOOdds;
    public String BOSettlePrice;

    public BOOrder() {
    }

    public BOOrder(WorkingOrder order) {
        copyFrom(order);
    }

    public UUID getBetTypeId() {
        return BOBetTypeId;
    }

    @Override
    public boolean setValue(org.w3c.dom.Node item) {
        if (super.setValue(item))
            return true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("BOFrequency")) {
            BOFrequency = MyDom.parseInteger(item);
            return true;
        } else if (nodeName.equals("BOOdds")) {
            BOOdds = MyDom.parseBigDecimal(item);
            return true;
        } else if (nodeName.equals("BOSettlePrice")) {
            BOSettlePrice = MyDom.getString(item);
            return true;
        }
        return false;
    }

    @Override
    public void copyFrom(Order o) {
        super.copyFrom(o);
        if (o instanceof BOOrder) {
            BOFrequency = ((BOOrder) o).BOFrequency;
            BOOdds = ((BOOrder) o).BOOdds;
            BOSettlePrice = ((BOOrder) o).BOSettlePrice;
        }
    }
}
