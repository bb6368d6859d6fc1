/*
 * Holds one city parsed from reference-data XML: setValue is called per node, stores Id, Name and
 * ProvinceId by exact, case-sensitive name, and returns false for any other name. Its display text
 * is the name.
 */
package com.zenviro.trader.message;

import org.w3c.dom.Node;

/**
 * A city of the bank-account reference data: &lt;City Id Name ProvinceId/&gt;.
 */
public class City extends BMessage {
    public String Id;
    public String Name;
    public String ProvinceId;

    public City() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.getString(item);
        else if (nodeName.equals("Name"))
            Name = MyDom.getString(item);
        else if (nodeName.equals("ProvinceId"))
            ProvinceId = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }

    @Override
    public String toString() {
        // Null until a Name node has been parsed.
        return Name;
    }
}
