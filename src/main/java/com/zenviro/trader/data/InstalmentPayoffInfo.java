/*
 * A request message that pays off an instalment order. The second constructor fills it from the
 * order and the current account, and createElement turns it into the XML that is sent. setValue
 * reads the answer element into an error code, which isSuccess compares with KEY_OK, ignoring
 * case. Each instance gets a fresh random Id.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PhysicalOrder;

import java.math.BigDecimal;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Paying off the rest of an instalment-bought physical order, and the server's answer
 * (content_result or ErrorCode: "OK" on success, else a transaction error key).
 */
public class InstalmentPayoffInfo extends BMessage {
    public UUID Id = UUID.randomUUID();
    public UUID AccountId;
    public UUID OrderId;
    public UUID InstrumentId;
    public BigDecimal Amount = BigDecimal.ZERO;
    /**
     * Null until an answer is read or setErrorCode is called; isSuccess is false while it is null.
     */
    private String mErrorCode = null;

    public InstalmentPayoffInfo() {
    }

    public InstalmentPayoffInfo(PhysicalOrder order, BigDecimal amount) {
        OrderId = order.Id;
        InstrumentId = order.InstrumentId;
        Amount = amount;
        // Needs a current Trader with an account.
        AccountId = TraderApplication.getTrader().getAccount().getId();
    }

    @Override
    public boolean setValue(Node item) {
        // Either element name carries the result; other nodes are not read, and a later matching
        // node replaces the earlier code.
        if (item.getNodeName().equals("content_result") || item.getNodeName().equals("ErrorCode")) {
            mErrorCode = MyDom.getString(item);
            return true;
        }
        return false;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return ErrorCode.KEY_OK.equalsIgnoreCase(mErrorCode);
    }

    /**
     * &lt;InstalmentPayoff Id AccountId OrderId InstrumentId Amount/&gt;.
     */
    @Override
    public Element createElement() {
        Element e = new Element("InstalmentPayoff");
        XmlElementHelper.addAttr(e, "Id", Id);
        XmlElementHelper.addAttr(e, "AccountId", AccountId);
        XmlElementHelper.addAttr(e, "OrderId", OrderId);
        XmlElementHelper.addAttr(e, "InstrumentId", InstrumentId);
        XmlElementHelper.addAttr(e, "Amount", Amount);
        return e;
    }
}
