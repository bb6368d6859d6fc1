package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.InstalmentPayoffInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Pays off an instalment order. Arguments: the element that InstalmentPayoffInfo writes; the Result is parsed back into it.
 */
public class InstalmentPayoff extends BRequest {

    private final InstalmentPayoffInfo mInfo;

    public InstalmentPayoff(OutputStream os, InstalmentPayoffInfo info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "InstalmentPayoff";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
