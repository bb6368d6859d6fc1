package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A province of the bank-account reference data: &lt;Province Id Name CountryId/&gt;. Its cities are
 * linked by AccountBanks.UpdateAccountBanks.
 */
public class Province extends BMessage {
    public String Id;
    public String Name;
    public String CountryId;
    public List<City> Cities = new ArrayList<City>();

    public Province() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.getString(item);
        else if (nodeName.equals("Name"))
            Name = MyDom.getString(item);
        else if (nodeName.equals("CountryId"))
            CountryId = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }

    public List<City> get_Cities() {
        return Cities;
    }

    /**
     * Names in the order of Cities, so a chosen index picks the city at that index.
     */
    public String[] getCityNames() {
        String[] ret = new String[Cities.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = Cities.get(i).Name;
        return ret;
    }

    @Override
    public String toString() {
        return Name;
    }
}
