package com.zenviro.trader.message;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A pushed price command: the quotations that changed. parserXml reads every child
 * {@code <Quotation>} of the node it is given (see Quotation for its elements).
 */
public class QuotationCmd extends BMessage {
    private final ArrayList<Quotation> mUpdateQuotes = new ArrayList<Quotation>();

    public ArrayList<Quotation> getUpdateQuotes() {
        return mUpdateQuotes;
    }

    @Override
    public boolean setValue(Node item) {
        if (item.getNodeName().equalsIgnoreCase("Quotation")) {
            Quotation q = new Quotation();
            q.parserXml(item);
            if (q.InstrumentId != null)
                mUpdateQuotes.add(q);
            return true;
        }
        return false;
    }
}
