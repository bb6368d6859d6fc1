package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The account's orders by id, in order of arrival. The server sends them inside &lt;Account&gt;
 * as &lt;Orders&gt;&lt;Order .../&gt;...&lt;/Orders&gt; (init data and every push); updateOrders takes such
 * a node. An order in phase Deleted leaves the list. Each order also updates the open positions
 * (PositionsGroups) and, for a bet, the binary-option orders (BOOrderManager); afterwards the
 * physical inventory is rebuilt and threads waiting for a placing result are woken.
 */
public class WorkingOrderManager {
    private final Map<UUID, WorkingOrder> mOrders = new LinkedHashMap<UUID, WorkingOrder>();

    /**
     * Runs after the init data arrived (Trader.prepareMainData): the orders it brought stay;
     * orders already deleted are dropped.
     */
    public void Init() {
        synchronized (mOrders) {
            List<UUID> deleted = new ArrayList<UUID>();
            for (WorkingOrder o : mOrders.values()) {
                if (o.getPhase() == TraderEnums.Phase.Deleted)
                    deleted.add(o.Id);
            }
            for (UUID id : deleted)
                mOrders.remove(id);
        }
    }

    /**
     * Forgets every order (account change), and so the positions made from them.
     */
    public void clear() {
        synchronized (mOrders) {
            mOrders.clear();
        }
        PositionsGroups groups = TraderApplication.getTrader().getTraderData().getmPositionsGroup();
        if (groups != null)
            groups.InitData();
    }

    public void updateOrders(Node ordersNode) {
        boolean queued = false;
        NodeList children = ordersNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("Order")) {
                WorkingOrder order = new WorkingOrder();
                order.parserXml(item);
                if (order.BOBetTypeId != null) {
                    BOOrder bo = new BOOrder();
                    bo.parserXml(item);
                    TraderApplication.getTrader().getTraderData().getBOOrderManager().update(bo);
                }
                queued |= update(order);
            }
        }
        TraderApplication.getTrader().getTraderData().getPhysicalOrderManager().updateData();
        PlacingInstruction.notifyOrdersChanged();
        if (queued)
            TraderFunc.sendPublicMessage(MsgQueue.MSG_NOTIFY, TraderPreferences.ACTION_NAME_NOTIFY);
    }

    /**
     * Takes the latest state of one order; an order already known is updated in place. A known
     * order that changed phase (not to Deleted) and that no placing screen follows is queued as a
     * work message; returns whether it was.
     */
    public boolean update(WorkingOrder order) {
        if (order.Id == null)
            return false;
        WorkingOrder old;
        TraderEnums.Phase phase;
        synchronized (mOrders) {
            old = mOrders.get(order.Id);
            phase = old == null ? null : old.getPhase();
            if (order.getPhase() == TraderEnums.Phase.Deleted) {
                mOrders.remove(order.Id);
            } else if (old != null) {
                old.copyFrom(order);
            } else {
                mOrders.put(order.Id, order);
            }
        }
        PositionsGroups groups = TraderApplication.getTrader().getTraderData().getmPositionsGroup();
        if (groups != null)
            groups.update(order);
        return old != null && old.getPhase() != phase && order.getPhase() != TraderEnums.Phase.Deleted
                && !PlacingInstruction.isWaiting(order.Id) && queue(old);
    }

    private static boolean queue(WorkingOrder order) {
        MsgQueue queue = TraderApplication.getTrader().getTraderData().getMsgQueue();
        if (queue == null || !queue.isEnable())
            return false;
        String format = TraderApplication.getTrader().getAccount().getSettings().getTimeOptionFormat(false);
        queue.addWorkMsg(TraderFunc.getTime(TimeHelper.getServerTimeInstance(), format) + " " + order.getPlaceWorkResult());
        return true;
    }

    public WorkingOrder getWorkingOrderById(UUID id) {
        if (id == null)
            return null;
        synchronized (mOrders) {
            return mOrders.get(id);
        }
    }

    /**
     * Orders split out of (assigned from) the order with this id.
     */
    public List<WorkingOrder> getAssigningOrder(UUID id) {
        List<WorkingOrder> ret = new ArrayList<WorkingOrder>();
        synchronized (mOrders) {
            for (WorkingOrder o : mOrders.values()) {
                if (o.AssigningOrderId != null && o.AssigningOrderId.equals(id))
                    ret.add(o);
            }
        }
        return ret;
    }

    /**
     * Orders still waiting (Placing or Placed), the working-order list.
     */
    public List<WorkingOrder> getWorkingOrders() {
        List<WorkingOrder> ret = new ArrayList<WorkingOrder>();
        synchronized (mOrders) {
            for (WorkingOrder o : mOrders.values()) {
                if (o.getPhase() == TraderEnums.Phase.Placing || o.getPhase() == TraderEnums.Phase.Placed)
                    ret.add(o);
            }
        }
        return ret;
    }

    public List<WorkingOrder> getOrders() {
        synchronized (mOrders) {
            return new ArrayList<WorkingOrder>(mOrders.values());
        }
    }
}
