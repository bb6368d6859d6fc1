package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An open position of a physical instrument: a bought one is inventory, a sold one a deficit.
 */
public class PhysicalOrder extends OpenPosition {

    public PhysicalOrder() {
    }

    public PhysicalOrder(Order order) {
        super(order);
    }

    public BigDecimal getLot() {
        return Lot;
    }

    /**
     * Inventory (a bought position) with a lot left can be delivered.
     */
    public boolean isDeliveryEnable() {
        return IsBuy && Lot != null && Lot.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Bought by instalments with an amount still unpaid: it can be paid off.
     */
    public boolean isInstalmentPayoffEnable() {
        return PaymentMode == TraderEnums.PaymentMode.Instalment && UnpaidAmount != null && UnpaidAmount.signum() > 0;
    }

    /**
     * The lot at the instrument's physical lot decimals, followed by the lot word when withUnit,
     * e.g. "2.50" or "2.50 Lot".
     */
    public String getLotString(boolean withUnit) {
        BigDecimal lot = Lot == null ? BigDecimal.ZERO : Lot;
        Instrument ins = getInstrument();
        if (ins != null)
            lot = lot.setScale(ins.getPhysicalLotDecimal(), RoundingMode.DOWN);
        String ret = lot.toPlainString();
        if (withUnit)
            ret += " " + TraderFunc.getResString(R.string.PlacingConfirmation_Lot);
        return ret;
    }

    /**
     * Weight held: lot × contract size × unit weight, then the unit, e.g. "100 g".
     */
    public String getWeightString() {
        Instrument ins = getInstrument();
        if (ins == null || Lot == null)
            return "";
        BigDecimal weight = Lot.multiply(ins.getContractSize());
        if (ins.getUnitWeight() != null)
            weight = weight.multiply(ins.getUnitWeight());
        String unit = ins.getUnit();
        return weight.stripTrailingZeros().toPlainString() + " " + (unit == null ? "" : unit);
    }
}
