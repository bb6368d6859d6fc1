package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;

import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A chart data request and its answer.
 * <p>
 * Request ({@link #createElement()}): {@code <ChartDataRequest InstrumentId=".." DataCycle="1m"
 * AsyncResultId=".."/>}. DataCycle is a count and a unit: m minutes, h hours, d days, w weeks.
 * <p>
 * Answer (a Result node holding {@code <ChartData>}): {@code <ChartData><InstrumentId/>
 * <AsyncResultId/><DataCycle/><Data>bars</Data></ChartData>}, or {@code <ChartData>bars</ChartData>}
 * with the ids beside it or as its attributes. Bars are "yyyy-MM-dd HH:mm:ss,open,high,low,close" joined by ';',
 * oldest first.
 */
public class ChartDataInfo extends BMessage {
    public UUID instrumentId;
    public String DataCycle;
    public UUID AsyncResultId;
    public String ChartData;

    public UUID getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(UUID instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getDataCycle() {
        return DataCycle;
    }

    public void setDataCycle(String dataCycle) {
        this.DataCycle = dataCycle;
    }

    public UUID getAsyncResultId() {
        return AsyncResultId;
    }

    public void setAsyncResultId(UUID asyncResultId) {
        this.AsyncResultId = asyncResultId;
    }

    public synchronized String getChartData() {
        return ChartData;
    }

    public synchronized void setChartData(String chartData) {
        this.ChartData = chartData;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("InstrumentId"))
            instrumentId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("AsyncResultId"))
            AsyncResultId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("DataCycle"))
            DataCycle = MyDom.getString(item);
        else if (n.equalsIgnoreCase("Data"))
            setChartData(textOf(item));
        else if (n.equalsIgnoreCase("ChartData")) {
            if (MyDom.hasElementChild(item)) {
                parserXml(item);
            } else {
                NamedNodeMap attrs = item.getAttributes();
                for (int i = 0; attrs != null && i < attrs.getLength(); i++)
                    setValue(attrs.item(i));
                setChartData(textOf(item));
            }
        } else if (item.getNodeType() == Node.ELEMENT_NODE && MyDom.hasElementChild(item)) {
            // the ChartData element may sit deeper in the result
            parserXml(item);
            ret = false;
        } else
            ret = false;
        return ret;
    }

    private static String textOf(Node node) {
        String text = node.getTextContent();
        return text == null ? "" : text.trim();
    }

    @Override
    public Element createElement() {
        Element e = new Element("ChartDataRequest");
        e.addAttribute(new Attribute("InstrumentId", instrumentId == null ? "" : instrumentId.toString()));
        e.addAttribute(new Attribute("DataCycle", MyStringHelper.isNullOrEmpty(DataCycle) ? "" : DataCycle));
        if (AsyncResultId != null)
            e.addAttribute(new Attribute("AsyncResultId", AsyncResultId.toString()));
        return e;
    }
}
