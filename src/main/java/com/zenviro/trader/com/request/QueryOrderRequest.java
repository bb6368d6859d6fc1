package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.SearchData;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Queries the account's orders in a period. Arguments: the element that SearchData writes; the Result (the orders found) is parsed into it.
 */
public class QueryOrderRequest extends BRequest {

    private final SearchData mInfo;

    public QueryOrderRequest(OutputStream os, SearchData info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "QueryOrder";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
