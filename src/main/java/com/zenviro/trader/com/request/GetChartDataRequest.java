package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.ChartDataInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Asks for chart data. Arguments: the element that ChartDataInfo writes; the Result (the async id) is parsed into it. The data follows as a Result push without invoke id holding a ChartData element.
 */
public class GetChartDataRequest extends BRequest {

    private final ChartDataInfo mInfo;

    public GetChartDataRequest(OutputStream os, ChartDataInfo info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "GetChartData";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
