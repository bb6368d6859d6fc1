package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * The price alerts whose state the user changed, sent in one request.
 */
public class PriceAlertRequestInfo extends BMessage {
    public final List<UUID> PriceAlertIds = new ArrayList<UUID>();
    /**
     * The state the alerts are set to.
     */
    public int State;
    /**
     * The Result's content_result: the server took the new state.
     */
    public boolean Succeeded;

    @Override
    public boolean setValue(org.w3c.dom.Node item) {
        if (!item.getNodeName().equals("content_result"))
            return false;
        Succeeded = MyDom.parseBool(item);
        return true;
    }

    public void addPriceAlert(UUID id) {
        if (id != null && !PriceAlertIds.contains(id))
            PriceAlertIds.add(id);
    }

    /**
     * The ids joined by ','; empty when there is nothing to send.
     */
    public String getPriceAlertIDs() {
        StringBuilder sb = new StringBuilder();
        for (UUID id : PriceAlertIds) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(id.toString());
        }
        return sb.toString();
    }

    /**
     * {@code <PriceAlerts State=".." Ids="id1,id2"/>}
     */
    @Override
    public Element createElement() {
        Element e = new Element("PriceAlerts");
        e.addAttribute(new Attribute("State", Integer.toString(State)));
        e.addAttribute(new Attribute("Ids", getPriceAlertIDs()));
        return e;
    }
}
