package com.zenviro.trader.data;

import com.zenviro.trader.message.PhysicalOrder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The physical orders of one instrument on one side: the bought inventory or the sold deficit.
 */
public class PhysicalOrderGroup {
    public final UUID InstrumentId;
    private final List<PhysicalOrder> mPhysicalOrders = new ArrayList<PhysicalOrder>();

    public PhysicalOrderGroup(UUID instrumentId) {
        InstrumentId = instrumentId;
    }

    public List<PhysicalOrder> getPhysicalOrders() {
        return mPhysicalOrders;
    }

    public PhysicalOrder getPhysicalOrder(int index) {
        return mPhysicalOrders.get(index);
    }

    void add(PhysicalOrder order) {
        mPhysicalOrders.add(order);
    }

    /**
     * Sum of the lots held.
     */
    public BigDecimal getLots() {
        BigDecimal ret = BigDecimal.ZERO;
        for (PhysicalOrder o : mPhysicalOrders)
            ret = ret.add(o.getLot());
        return ret;
    }

    /**
     * Lot a new close of the given kind can still take from the orders on one side.
     */
    public BigDecimal getOpenLot(boolean isBuy, boolean isDQ, String type) {
        BigDecimal ret = BigDecimal.ZERO;
        for (PhysicalOrder o : mPhysicalOrders) {
            if (o.IsBuy == isBuy)
                ret = ret.add(o.getCloseAbleLot(isDQ, type));
        }
        return ret;
    }
}
