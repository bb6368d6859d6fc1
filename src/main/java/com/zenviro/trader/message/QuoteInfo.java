package com.zenviro.trader.message;

import com.zenviro.trader.data.MakeOrder;

import java.math.BigDecimal;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * A request for a dealer quote before a large DQ order: instrument, side and lot.
 */
public class QuoteInfo extends BMessage {
    /**
     * Seconds the order waits for the answer.
     */
    public int QuoteTimeout = 30;
    public UUID InstrumentId;
    public BigDecimal Lot;
    public boolean IsBuy;
    public boolean IsOpen;

    /**
     * Takes the order's instrument, side and lot; a pair close asks for its net lot.
     */
    public void setQuote(MakeOrder order) {
        CommitOrder commit = order.getCommitOrder();
        InstrumentId = order.getInstrument().Id;
        IsBuy = commit.IsBuy;
        IsOpen = commit.IsOpen;
        if (order.closeOrders != null && order.closeOrders.isPairClose())
            Lot = commit.getPairCloseLot(true, true).abs();
        else
            Lot = commit.Lot;
    }

    /**
     * {@code <Quote InstrumentId=".." Lot=".." IsBuy="true|false" IsOpen="true|false"/>}
     */
    @Override
    public Element createElement() {
        Element e = new Element("Quote");
        e.addAttribute(new Attribute("InstrumentId", InstrumentId == null ? "" : InstrumentId.toString()));
        e.addAttribute(new Attribute("Lot", Lot == null ? "0" : Lot.toPlainString()));
        e.addAttribute(new Attribute("IsBuy", Boolean.toString(IsBuy)));
        e.addAttribute(new Attribute("IsOpen", Boolean.toString(IsOpen)));
        return e;
    }
}
