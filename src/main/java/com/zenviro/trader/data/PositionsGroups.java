package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The open positions of the account, grouped by instrument. WorkingOrderManager hands every
 * received order to update(): an executed open order with a lot balance is (or stays) a
 * position, anything else leaves the list. Positions of physical instruments are PhysicalOrders.
 */
public class PositionsGroups {
    private final Map<UUID, Positions> mGroups = new LinkedHashMap<UUID, Positions>();

    /**
     * Rebuilds the positions from the orders WorkingOrderManager holds (after init data, or
     * emptied on an account change).
     */
    public void InitData() {
        synchronized (mGroups) {
            mGroups.clear();
        }
        WorkingOrderManager workings = TraderApplication.getTrader().getTraderData().getWorkings();
        if (workings != null) {
            for (Order order : workings.getOrders())
                update(order);
        }
    }

    /**
     * The positions of an instrument; an empty group when it has none.
     */
    public Positions getPositions(UUID instrumentId) {
        synchronized (mGroups) {
            Positions p = mGroups.get(instrumentId);
            if (p == null) {
                p = new Positions(instrumentId);
                mGroups.put(instrumentId, p);
            }
            return p;
        }
    }

    /**
     * Instruments that have at least one open position, in order of arrival.
     */
    public List<Positions> getGroups() {
        List<Positions> ret = new ArrayList<Positions>();
        synchronized (mGroups) {
            for (Positions p : mGroups.values()) {
                if (p.size() > 0)
                    ret.add(p);
            }
        }
        return ret;
    }

    public List<OpenPosition> getAllOpenPositions() {
        List<OpenPosition> ret = new ArrayList<OpenPosition>();
        for (Positions p : getGroups()) {
            synchronized (p) {
                ret.addAll(p.listOpenPositions);
            }
        }
        return ret;
    }

    public OpenPosition getOpenPositionById(UUID id) {
        if (id == null)
            return null;
        List<Positions> groups;
        synchronized (mGroups) {
            groups = new ArrayList<Positions>(mGroups.values());
        }
        for (Positions p : groups) {
            OpenPosition o = p.getOpenPositionById(id);
            if (o != null)
                return o;
        }
        return null;
    }

    public static boolean isOpenPosition(Order order) {
        return order.IsOpen
                && (order.getPhase() == TraderEnums.Phase.Executed || order.getPhase() == TraderEnums.Phase.Completed)
                && order.getLotBalance() != null
                && order.getLotBalance().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Takes the latest state of an order. An existing position object is updated in place, so
     * its check mark survives.
     */
    public void update(Order order) {
        if (order.Id == null)
            return;
        OpenPosition old = getOpenPositionById(order.Id);
        if (isOpenPosition(order)) {
            if (old != null && (old instanceof PhysicalOrder || !isPhysical(order))) {
                old.copyFrom(order);
            } else {
                if (old != null)
                    getPositions(old.InstrumentId).remove(old.Id);
                OpenPosition p = isPhysical(order) ? new PhysicalOrder(order) : new OpenPosition(order);
                getPositions(order.InstrumentId).put(p);
            }
        } else if (old != null) {
            getPositions(old.InstrumentId).remove(old.Id);
        }
    }

    /**
     * Turns positions of physical instruments that arrived before their instrument into
     * PhysicalOrders.
     */
    void checkPhysicalPositions() {
        for (OpenPosition p : getAllOpenPositions()) {
            if (!(p instanceof PhysicalOrder) && isPhysical(p)) {
                Positions group = getPositions(p.InstrumentId);
                group.remove(p.Id);
                PhysicalOrder physical = new PhysicalOrder();
                physical.copyFrom(p);
                physical.Lot = p.Lot;
                physical.OrderLot = p.OrderLot;
                group.put(physical);
            }
        }
    }

    private static boolean isPhysical(Order order) {
        if (order.InstrumentId == null)
            return false;
        Instrument ins = TraderApplication.getTrader().getAccount().getInstrumentById(order.InstrumentId);
        return ins != null && ins.isPhysical();
    }
}
