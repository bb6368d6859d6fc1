/*
 * Builds the request that carries the instrument ids chosen for an account, and reads back whether
 * the server accepted it. The constructor collects ids through addInstrumentId, which drops nulls
 * and repeats. createElement then writes those ids, in the order they were added, as Instrument
 * children of an Instruments element. setValue reads only the content_result node of the reply
 * into Success.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.data.InstrumentSelectableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * The instruments the user chose to trade, sent to update the account's instrument list.
 */
public class InstruementInfo extends BMessage {
    public UUID AccountId;
    public final List<UUID> InstrumentIds = new ArrayList<UUID>();
    /** The Result's content_result: the server took it. */
    public boolean Success = false;

    @Override
    public boolean setValue(org.w3c.dom.Node item) {
        // The reply node name is matched ignoring case; any other node is reported as unhandled.
        if (item.getNodeName().equalsIgnoreCase("content_result")) {
            Success = MyDom.parseBool(item);
            return true;
        }
        return false;
    }

    public InstruementInfo() {
    }

    /**
     * Takes every selected item of the instrument groups.
     */
    public InstruementInfo(UUID accountId, InstrumentSelectableItem[][] groups) {
        this.AccountId = accountId;
        // With null groups, the id list stays empty and only AccountId is set.
        if (groups != null)
            for (InstrumentSelectableItem[] group : groups)
                for (InstrumentSelectableItem item : group)
                    if (item != null && item.IsSelected)
                        addInstrumentId(item.Id);
    }

    public void addInstrumentId(UUID id) {
        // The contains check keeps each id once, in first-seen order. Example: adding a, b, a
        // gives [a, b].
        if (id != null && !InstrumentIds.contains(id))
            InstrumentIds.add(id);
    }

    /**
     * {@code <Instruments AccountId=".."><Instrument Id=".."/>...</Instruments>}
     */
    @Override
    public Element createElement() {
        Element e = new Element("Instruments");
        // When AccountId is null, the attribute is left out and the element is still written.
        if (AccountId != null)
            e.addAttribute(new Attribute("AccountId", AccountId.toString()));
        for (UUID id : InstrumentIds) {
            Element ie = new Element("Instrument");
            ie.addAttribute(new Attribute("Id", id.toString()));
            e.appendChild(ie);
        }
        return e;
    }
}
