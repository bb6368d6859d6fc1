/*
 * Sends Logout with whatever element the given message writes, and clears the shared session only
 * once a non-Error Result arrives in time.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Ends the session on the server; afterwards the session is forgotten here too.
 */
public class LogOutRequest extends BRequest {

    private final BMessage mInfo;

    public LogOutRequest(OutputStream os, BMessage info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "Logout";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        // checkResult throws when the Result is missing or an Error, so on failure the old session
        // stays set for later trading packets.
        BRequest.setSession("");
    }
}
