/*
 * Fills one pending delivery record from server XML: setValue is called with each child node in
 * turn and stores the field whose name matches exactly, returning false for any other name.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * A delivery request of physical inventory that the server has accepted and not yet completed.
 */
public class PendingInventory extends BMessage {
    public UUID Id;
    public UUID InstrumentId;
    /**
     * RequireLot and Charge start at zero, so they are non-null even when the reply has no such
     * node.
     */
    public BigDecimal RequireLot = BigDecimal.ZERO;
    public BigDecimal Charge = BigDecimal.ZERO;
    public Date DeliveryTime;
    public String Status;

    public PendingInventory() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        // An unmatched node name leaves every field unchanged and makes setValue return false.
        if (nodeName.equals("Id"))
            Id = MyDom.parseUUID(item);
        else if (nodeName.equals("InstrumentId"))
            InstrumentId = MyDom.parseUUID(item);
        else if (nodeName.equals("RequireLot"))
            RequireLot = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("Charge"))
            Charge = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("DeliveryTime"))
            DeliveryTime = MyDom.parseDate(item);
        else if (nodeName.equals("Status"))
            Status = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }
}
