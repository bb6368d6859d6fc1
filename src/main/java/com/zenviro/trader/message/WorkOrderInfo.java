package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.XmlElementHelper;

import java.util.Map;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * The working order a cancel or clear request is about, and the server's answer to it. The
 * answer is an ErrorCode text ("OK" on success), read from an ErrorCode attribute or child.
 */
public class WorkOrderInfo extends BMessage {
    public UUID OrderId;
    public UUID AccountId;
    public UUID InstrumentId;
    public String Code;
    private String mErrorCode = null;

    public WorkOrderInfo() {
    }

    public WorkOrderInfo(WorkingOrder order) {
        OrderId = order.Id;
        InstrumentId = order.InstrumentId;
        Code = order.Code;
        AccountId = TraderApplication.getTrader().getAccount().getId();
    }

    @Override
    public boolean setValue(Node item) {
        String nodeName = item.getNodeName();
        if (nodeName.equals("ErrorCode")) {
            mErrorCode = MyDom.getString(item);
            return true;
        } else if (nodeName.equals("Order")) {
            parserXml(item);
            return true;
        }
        return false;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public boolean isSuccess() {
        return ErrorCode.KEY_OK.equalsIgnoreCase(mErrorCode);
    }

    /**
     * String id of a failure code, 0 when it has none.
     */
    public int getErrorResId() {
        if (mErrorCode == null)
            return 0;
        Map<String, Integer> map = ErrorCode.getCodeKeyString();
        Integer id = map.get(mErrorCode);
        return id == null ? 0 : id;
    }

    /**
     * &lt;Order Id AccountId InstrumentId/&gt;.
     */
    @Override
    public Element createElement() {
        Element e = new Element("Order");
        XmlElementHelper.addAttr(e, "Id", OrderId);
        XmlElementHelper.addAttr(e, "AccountId", AccountId);
        XmlElementHelper.addAttr(e, "InstrumentId", InstrumentId);
        return e;
    }
}
