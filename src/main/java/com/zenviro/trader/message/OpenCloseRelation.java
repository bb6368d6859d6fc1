/*
 * Reads one open-to-close link from child nodes, builds a short log line for it and writes it back
 * as an element for a placing order. For the log line, getOpenInfoForLog looks the open position
 * up through the trader's account and fills in the code, time and price that the relation lacks.
 * Only OpenOrderId, CloseOrderId and ClosedLot are written by createElement.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.util.TimeHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Which open order a close order closes, and by how much.
 */
public class OpenCloseRelation extends BMessage {
    public UUID OpenOrderId;
    public UUID CloseOrderId;
    /**
     * Starts at zero, but setValue stores null for an empty or non-numeric ClosedLot node, and
     * getOpenInfoForLog then prints "x0".
     */
    public BigDecimal ClosedLot = BigDecimal.ZERO;
    public BigDecimal Price;
    public Date Time;

    public OpenCloseRelation() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        // Node names are matched case-sensitively; any other name returns false so the caller
        // knows the node was not taken.
        if (nodeName.equals("OpenOrderId"))
            OpenOrderId = MyDom.parseUUID(item);
        else if (nodeName.equals("CloseOrderId"))
            CloseOrderId = MyDom.parseUUID(item);
        else if (nodeName.equals("ClosedLot"))
            ClosedLot = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("Price"))
            Price = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("Time"))
            Time = MyDom.parseDate(item);
        else
            ret = false;
        return ret;
    }

    /**
     * "&lt;open code&gt; &lt;time&gt; &lt;price&gt; x&lt;closed lot&gt;", e.g. "O123 05-31 1.2345 x1"; parts
     * not known are left out.
     */
    public String getOpenInfoForLog() {
        StringBuilder sb = new StringBuilder();
        OpenPosition open = null;
        try {
            // Any exception from the lookup, such as no trader or account yet, is swallowed, and
            // the line is then built from this relation's own fields only.
            open = TraderApplication.getTrader().getAccount().getOpenPositionById(OpenOrderId);
        } catch (Exception e) {
            open = null;
        }
        if (open != null && open.Code != null)
            sb.append(open.Code).append(" ");
        // The relation's own Time and Price win over the open position's. For example, with Price
        // null and open.Price "1.2345", the line gets "1.2345 " from the position.
        Date time = Time != null ? Time : (open != null ? open.Time : null);
        if (time != null)
            sb.append(TimeHelper.getTimeString(time, "MM-dd")).append(" ");
        if (Price != null)
            sb.append(Price.toPlainString()).append(" ");
        else if (open != null && open.Price != null)
            sb.append(open.Price).append(" ");
        sb.append("x").append(ClosedLot == null ? "0" : ClosedLot.toPlainString());
        return sb.toString();
    }

    /**
     * &lt;OpenCloseRelation OpenOrderId CloseOrderId ClosedLot/&gt; as a placing order carries it.
     */
    @Override
    public Element createElement() {
        Element e = new Element("OpenCloseRelation");
        XmlElementHelper.addAttr(e, "OpenOrderId", OpenOrderId);
        // CloseOrderId is optional and is left out when null, while OpenOrderId and ClosedLot are
        // always handed to addAttr.
        if (CloseOrderId != null)
            XmlElementHelper.addAttr(e, "CloseOrderId", CloseOrderId);
        XmlElementHelper.addAttr(e, "ClosedLot", ClosedLot);
        return e;
    }
}
