package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.WorkingOrderManager;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.List;

/**
 * An executed open order that still holds lots. Lot is the open balance (what a close can still
 * take); OrderLot keeps the lot the order was executed with.
 */
public class OpenPosition extends Order {
    public BigDecimal OrderLot = BigDecimal.ZERO;
    private boolean mIsChecked = false;

    public OpenPosition() {
    }

    /**
     * A position made from an executed open order; its Lot is the order's lot balance.
     */
    public OpenPosition(Order order) {
        copyFrom(order);
    }

    @Override
    public void copyFrom(Order o) {
        super.copyFrom(o);
        OrderLot = o.Lot;
        Lot = o.getLotBalance();
        LotBalance = Lot;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setIsChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    /**
     * Lot that a new close order of the given kind can still take. Pending (Placing or Placed)
     * close orders of this position hold their lots: limit closes ("Better") and stop closes
     * ("Stop") each count only against their own kind, since a limit and a stop close of one
     * position may stand together; "Better&amp;Stop" must leave room for both; a pending spot close
     * ("Invalid") holds its lot against every kind. Example: lot 5, a pending limit close of 2 and
     * a pending stop close of 3 give Better 3, Stop 2, Better&amp;Stop 2, Invalid 5.
     */
    public BigDecimal getCloseAbleLot(boolean isDQ, String type) {
        BigDecimal better = BigDecimal.ZERO;
        BigDecimal stop = BigDecimal.ZERO;
        BigDecimal spot = BigDecimal.ZERO;
        WorkingOrderManager workings = null;
        try {
            workings = TraderApplication.getTrader().getTraderData().getWorkings();
        } catch (Exception e) {
            workings = null;
        }
        if (workings != null) {
            List<WorkingOrder> orders = workings.getWorkingOrders();
            for (WorkingOrder w : orders) {
                if (w.IsOpen || w.OpenCloseRelations == null)
                    continue;
                if (w._Phase != TraderEnums.Phase.Placing && w._Phase != TraderEnums.Phase.Placed)
                    continue;
                for (OpenCloseRelation r : w.OpenCloseRelations) {
                    if (r.OpenOrderId == null || !r.OpenOrderId.equals(Id) || r.ClosedLot == null)
                        continue;
                    if (w.TradeOption == TraderEnums.TradeOptionType.Better)
                        better = better.add(r.ClosedLot);
                    else if (w.TradeOption == TraderEnums.TradeOptionType.Stop)
                        stop = stop.add(r.ClosedLot);
                    else
                        spot = spot.add(r.ClosedLot);
                }
            }
        }
        BigDecimal held;
        if (isDQ || TraderEnums.TradeOptionType.Invalid.name().equals(type))
            held = BigDecimal.ZERO;
        else if (TraderEnums.TradeOptionType.Better.name().equals(type))
            held = better;
        else if (TraderEnums.TradeOptionType.Stop.name().equals(type))
            held = stop;
        else
            held = better.max(stop);
        BigDecimal ret = Lot.subtract(held).subtract(spot);
        if (ret.compareTo(BigDecimal.ZERO) < 0)
            ret = BigDecimal.ZERO;
        return ret;
    }

    public boolean isCloseAble() {
        return getCloseAbleLot(true, TraderEnums.TradeOptionType.Invalid.name())
                .compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Result line of an executed placing, e.g. "O123 EURUSD Buy 1 1.2345 Executed".
     */
    public String getPlaceOrderResult() {
        StringBuilder sb = new StringBuilder();
        if (Code != null)
            sb.append(Code).append(" ");
        sb.append(getInstrumentName()).append(" ").append(getBuySellString()).append(" ")
                .append(OrderLot == null ? getLotString() : OrderLot.toPlainString()).append(" ")
                .append(getPriceString()).append(" ")
                .append(TraderFunc.getResString(R.string.ExecutedPhaseTitle));
        return sb.toString();
    }
}
