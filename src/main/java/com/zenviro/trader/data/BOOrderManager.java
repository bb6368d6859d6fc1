/*
 * Keeps binary-option orders keyed by id in insertion order, merging each incoming order into the
 * stored one and dropping it once its phase is Deleted. A public message goes out after every
 * accepted change. Every read and write locks the map, and getBOOrders returns a snapshot list so
 * callers can iterate while updates continue.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The account's binary-option orders by id (orders that carry a bet type), fed by
 * WorkingOrderManager. Each change is told to the screens as public message MSG_BOORDER.
 */
public class BOOrderManager {
    public static final int MSG_BOORDER = 10013;
    private final Map<UUID, BOOrder> mOrders = new LinkedHashMap<UUID, BOOrder>();

    public void update(BOOrder order) {
        // An order without an id is ignored and no message is sent.
        if (order.Id == null)
            return;
        synchronized (mOrders) {
            BOOrder old = mOrders.get(order.Id);
            // Deleted removes the entry. A known id is updated in place through copyFrom, so
            // references already handed out see the new values. Only an unknown id stores the
            // passed object itself.
            if (order.getPhase() == TraderEnums.Phase.Deleted)
                mOrders.remove(order.Id);
            else if (old != null)
                old.copyFrom(order);
            else
                mOrders.put(order.Id, order);
        }
        // Sent outside the lock, and also when a deleted id was never stored.
        TraderFunc.sendPublicMessage(MSG_BOORDER, TraderPreferences.ACTION_NAME_BOORDER);
    }

    public BOOrder getBOOrder(UUID id) {
        if (id == null)
            return null;
        synchronized (mOrders) {
            return mOrders.get(id);
        }
    }

    public List<BOOrder> getBOOrders() {
        synchronized (mOrders) {
            return new ArrayList<BOOrder>(mOrders.values());
        }
    }

    public void clear() {
        synchronized (mOrders) {
            mOrders.clear();
        }
    }
}
