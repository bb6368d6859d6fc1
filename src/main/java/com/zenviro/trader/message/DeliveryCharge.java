/*
 * Holds an instrument's delivery-charge terms parsed from XML: setValue matches ChargeBasis,
 * ChargeRate and MinCharge by exact, case-sensitive name, reading the basis as an enum name. The
 * getters return the values as parsed; until then the basis is a unit fixed amount with zero rate
 * and minimum.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;

import org.w3c.dom.Node;

/**
 * How an instrument charges for physical delivery: the basis, the rate and the minimum charge.
 */
public class DeliveryCharge extends BMessage {
    private TraderEnums.ChargeBasis ChargeBasis = TraderEnums.ChargeBasis.UnitFixAmount;
    private BigDecimal ChargeRate = BigDecimal.ZERO;
    private BigDecimal MinCharge = BigDecimal.ZERO;

    public DeliveryCharge() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        // Names must match exactly; a differently cased name falls through and is reported as
        // unhandled by returning false.
        if (nodeName.equals("ChargeBasis"))
            ChargeBasis = MyDom.parseEnumsType(item, TraderEnums.ChargeBasis.class);
        else if (nodeName.equals("ChargeRate"))
            ChargeRate = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("MinCharge"))
            MinCharge = MyDom.parseBigDecimal(item);
        else
            ret = false;
        return ret;
    }

    public TraderEnums.ChargeBasis getChargeBasis() {
        return ChargeBasis;
    }

    public BigDecimal getChargeRate() {
        return ChargeRate;
    }

    public BigDecimal getMinCharge() {
        return MinCharge;
    }
}
