package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * The current price of one instrument. Prices are kept as the strings the server sends, so their
 * scale (the instrument's price decimals) is kept as well.
 * <p>
 * XML (child elements, names ignore case):
 * {@code <Quotation><InstrumentId/><Ask/><Bid/><High/><Low/><Open/><PrevClose/><Timestamp/></Quotation>}
 * (or the same names as attributes) with Timestamp in MyDom.DATE_FORMAT.
 */
public class Quotation extends BMessage {
    public UUID InstrumentId;
    public String Ask;
    public String Bid;
    public String High;
    public String Low;
    public String Open;
    public String PrevClose;
    public Date Timestamp;

    public Quotation() {
    }

    public Quotation(UUID instrumentId, String ask, String bid, Date timestamp) {
        this.InstrumentId = instrumentId;
        this.Ask = ask;
        this.Bid = bid;
        this.Timestamp = timestamp;
    }

    public UUID getInstrumentId() {
        return InstrumentId;
    }

    public String getAsk() {
        return Ask;
    }

    public String getBid() {
        return Bid;
    }

    /**
     * The day's open price, or null when the server has not sent one.
     */
    public BigDecimal getOpenPrice() {
        return toDecimal(Open);
    }

    public BigDecimal getAskPrice() {
        return toDecimal(Ask);
    }

    public BigDecimal getBidPrice() {
        return toDecimal(Bid);
    }

    /**
     * Takes over every value the newer quotation carries; values it lacks are kept. High and Low
     * widen with the new Ask/Bid even when the push carries no High/Low of its own.
     */
    public void merge(Quotation newer) {
        if (newer == null)
            return;
        // the price held so far counts for the day's range too
        if (MyStringHelper.isNullOrEmpty(High))
            High = Bid;
        if (MyStringHelper.isNullOrEmpty(Low))
            Low = Bid;
        if (newer.InstrumentId != null)
            InstrumentId = newer.InstrumentId;
        if (!MyStringHelper.isNullOrEmpty(newer.Ask))
            Ask = newer.Ask;
        if (!MyStringHelper.isNullOrEmpty(newer.Bid))
            Bid = newer.Bid;
        if (!MyStringHelper.isNullOrEmpty(newer.Open))
            Open = newer.Open;
        if (!MyStringHelper.isNullOrEmpty(newer.PrevClose))
            PrevClose = newer.PrevClose;
        if (!MyStringHelper.isNullOrEmpty(newer.High))
            High = newer.High;
        if (!MyStringHelper.isNullOrEmpty(newer.Low))
            Low = newer.Low;
        if (newer.Timestamp != null)
            Timestamp = newer.Timestamp;
        BigDecimal bid = getBidPrice();
        if (bid != null) {
            BigDecimal high = toDecimal(High);
            BigDecimal low = toDecimal(Low);
            if (high == null || bid.compareTo(high) > 0)
                High = Bid;
            if (low == null || bid.compareTo(low) < 0)
                Low = Bid;
        }
    }

    public Quotation copy() {
        Quotation q = new Quotation(InstrumentId, Ask, Bid, Timestamp);
        q.High = High;
        q.Low = Low;
        q.Open = Open;
        q.PrevClose = PrevClose;
        return q;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("InstrumentId"))
            InstrumentId = MyDom.parseUUID(item);
        else if (nodeName.equalsIgnoreCase("Ask"))
            Ask = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("Bid"))
            Bid = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("High"))
            High = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("Low"))
            Low = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("Open"))
            Open = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("PrevClose"))
            PrevClose = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("Timestamp"))
            Timestamp = MyDom.parseDate(item);
        else
            ret = false;
        return ret;
    }

    @Override
    public String toString() {
        return "Quotation[" + InstrumentId + " " + Bid + "/" + Ask + " " + Timestamp + "]";
    }

    /**
     * null for a missing, empty or non-numeric price.
     */
    public static BigDecimal toDecimal(String value) {
        if (MyStringHelper.isNullOrEmpty(value))
            return null;
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
