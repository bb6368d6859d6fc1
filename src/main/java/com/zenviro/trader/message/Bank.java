package com.zenviro.trader.message;

import com.zenviro.trader.util.UUIDHelper;

import java.util.UUID;

import org.w3c.dom.Node;

/**
 * A bank of the bank-account reference data: &lt;Bank Id Name CountryId/&gt;.
 */
public class Bank extends BMessage {
    /**
     * The bank a user picks when his bank is not listed; he then types the bank name.
     */
    public static final Bank Others = new Bank(UUIDHelper.Empty, "Others", null);

    public UUID Id;
    public String Name;
    public String CountryId;

    public Bank() {
    }

    public Bank(UUID id, String name, String countryId) {
        Id = id;
        Name = name;
        CountryId = countryId;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.parseUUID(item);
        else if (nodeName.equals("Name"))
            Name = MyDom.getString(item);
        else if (nodeName.equals("CountryId"))
            CountryId = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }

    @Override
    public String toString() {
        return Name;
    }
}
