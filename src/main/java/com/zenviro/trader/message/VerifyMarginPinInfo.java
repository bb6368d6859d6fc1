package com.zenviro.trader.message;

import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * The margin PIN the user typed, to be checked by the server for an account.
 */
public class VerifyMarginPinInfo extends BMessage {
    public UUID AccountId;
    public String MarginPin;
    /** The Result's content_result: the server took it. */
    public boolean Success = false;

    @Override
    public boolean setValue(org.w3c.dom.Node item) {
        if (item.getNodeName().equalsIgnoreCase("content_result")) {
            Success = MyDom.parseBool(item);
            return true;
        }
        return false;
    }

    public VerifyMarginPinInfo(UUID accountId, String marginPin) {
        this.AccountId = accountId;
        this.MarginPin = marginPin;
    }

    /**
     * {@code <VerifyMarginPin AccountId=".." MarginPin=".."/>}
     */
    @Override
    public Element createElement() {
        Element e = new Element("VerifyMarginPin");
        e.addAttribute(new Attribute("AccountId", AccountId == null ? "" : AccountId.toString()));
        e.addAttribute(new Attribute("MarginPin", MarginPin == null ? "" : MarginPin));
        return e;
    }
}
