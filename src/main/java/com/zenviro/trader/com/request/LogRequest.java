package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.LogInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Stores a client log entry on the server. Arguments: the element that LogInfo writes.
 */
public class LogRequest extends BRequest {

    private final LogInfo mInfo;

    public LogRequest(OutputStream os, LogInfo info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "SaveLog";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
