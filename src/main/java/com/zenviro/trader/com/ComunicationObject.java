package com.zenviro.trader.com;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * One request as it goes on the wire:
 * {@code <Request InvokeId="uuid" Method="name"><Arguments>...</Arguments></Request>}.
 * A heartbeat has no Method and no Arguments. The session goes in the packet head.
 */
public class ComunicationObject {

    private final String mInvokeID;
    private final String mMethod;
    private final Element mArguments;
    private String mSession = "";

    public ComunicationObject(String method, Element arguments) {
        this(UUID.randomUUID().toString(), method, arguments);
    }

    public ComunicationObject(String invokeID, String method, Element arguments) {
        mInvokeID = invokeID;
        mMethod = method;
        mArguments = arguments;
    }

    public String getInvokeID() {
        return mInvokeID;
    }

    public Element getArguments() {
        return mArguments;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        mSession = session == null ? "" : session;
    }

    public boolean isHeartbeat() {
        return mMethod == null;
    }

    public Element toElement() {
        Element request = new Element("Request");
        request.addAttribute(new Attribute("InvokeId", mInvokeID));
        if (mMethod != null) {
            request.addAttribute(new Attribute("Method", mMethod));
            if (mArguments != null) {
                request.appendChild(mArguments.getParent() == null ? mArguments : mArguments.copy());
            }
        }
        return request;
    }

    public String toXml() {
        return toElement().toXML();
    }

    /**
     * The XML text in UTF-8, as it is sent after the packet head.
     */
    public byte[] getContent() {
        try {
            return toXml().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return toXml().getBytes();
        }
    }
}
