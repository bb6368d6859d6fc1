package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.PriceAlertRequestInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Sets the state of the price alerts listed in PriceAlertRequestInfo. The Result is parsed back
 * into it.
 */
public class UpdatePriceAlertStateRequest extends BRequest {

    private final PriceAlertRequestInfo mRequestInfo;

    public UpdatePriceAlertStateRequest(OutputStream os, PriceAlertRequestInfo info) {
        super(os, info);
        mRequestInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "UpdatePriceAlertState";
        this.arguments = new Element("Arguments");
        addArgument(mRequestInfo);
        return super.BuildRequest();
    }
}
