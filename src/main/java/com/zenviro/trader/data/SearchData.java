/*
 * One object serves as both the request and the reply of an order-history query. createElement
 * builds the QueryOrder element from the account, instrument and time range. When the reply is
 * parsed, setValue picks out its Orders element, refills the order list and marks the search
 * ready. getOrders hands out a copy taken under the same lock that guards the refill.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.WorkingOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * An order-history query (instrument or all, and a time range) and the orders it found. The
 * reply holds &lt;Orders&gt;&lt;Order .../&gt;...&lt;/Orders&gt; in the working-order format.
 */
public class SearchData extends BMessage {
    public UUID AccountId;
    public UUID InstrumentId;
    public Date FromTime;
    public Date ToTime;
    private final List<WorkingOrder> mOrders = new ArrayList<WorkingOrder>();
    /**
     * Set only once an Orders element has been read, so an empty result can be told apart from no
     * reply yet.
     */
    private boolean mIsReady = false;

    public SearchData() {
    }

    /**
     * AccountId stays null here; createElement fills it from the current account.
     */
    public SearchData(UUID instrumentId, Date fromTime, Date toTime) {
        InstrumentId = instrumentId;
        FromTime = fromTime;
        ToTime = toTime;
    }

    @Override
    public boolean setValue(Node item) {
        if (item.getNodeName().equals("Orders")) {
            synchronized (mOrders) {
                // Clearing first makes a later reply replace the list rather than append to it.
                mOrders.clear();
                // Each Order child is read in the working-order format into its own entry.
                parseValuesToList(item, mOrders, new WorkingOrder(), "Order");
                mIsReady = true;
            }
            return true;
        }
        return false;
    }

    public List<WorkingOrder> getOrders() {
        synchronized (mOrders) {
            // A copy, so callers can walk the result while a new reply refills the list.
            return new ArrayList<WorkingOrder>(mOrders);
        }
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * &lt;QueryOrder AccountId [InstrumentId] [FromTime] [ToTime]/&gt;.
     */
    @Override
    public Element createElement() {
        // Filled on the first call and kept, so later calls reuse the same account id.
        if (AccountId == null)
            AccountId = TraderApplication.getTrader().getAccount().getId();
        Element e = new Element("QueryOrder");
        XmlElementHelper.addAttr(e, "AccountId", AccountId);
        XmlElementHelper.addAttr(e, "InstrumentId", InstrumentId);
        // An unset bound is left out of the element entirely.
        if (FromTime != null)
            XmlElementHelper.addAttr(e, "FromTime", MyDom.formatDate(FromTime));
        if (ToTime != null)
            XmlElementHelper.addAttr(e, "ToTime", MyDom.formatDate(ToTime));
        return e;
    }
}
