package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.MakeOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * One placing (a transaction of one or more orders) as PlaceRequest sends it, and its result.
 * The result is the server's ErrorCode reply; the orders' progress afterwards arrives as
 * working-order updates, and every update wakes threads in waitPlaceResult.
 */
public class PlacingInstruction extends BMessage {
    private static final List<PlacingInstruction> sWaiting = new ArrayList<PlacingInstruction>();

    public UUID Id = UUID.randomUUID();
    public UUID AccountId;
    public UUID InstrumentId;
    public TraderEnums.PlacingType placingType = TraderEnums.PlacingType.SpotTrade;
    public TraderEnums.ExpireType expireType;
    public Date EndTime;
    public Date PriceTimestamp;
    public boolean PriceIsQuote;
    public TraderEnums.PaymentMode paymentMode;
    public InstalmentInfo instalmentInfo;
    public List<PlacingOrder> PlaceOrders = new ArrayList<PlacingOrder>();

    private boolean mIsForCounterParty = false;
    private ErrorCode mResultErrorCode = null;
    private boolean mFinished = false;

    public PlacingInstruction() {
    }

    public void setForCounterParty(boolean isForCounterParty) {
        mIsForCounterParty = isForCounterParty;
    }

    public boolean isForCounterParty() {
        return mIsForCounterParty;
    }

    /**
     * A normal placing: the commit order's DQ order or limit/stop legs.
     */
    public void setPlace(CommitOrder co) {
        List<PlacingOrder> orders = co.getPlacingOrder();
        PlaceOrders = orders == null ? new ArrayList<PlacingOrder>() : orders;
        setCommon(co);
        startWaiting();
    }

    /**
     * A pair close: opposite closes of the selected open positions (market when isMarket).
     */
    public void setPlace(MakeOrder newOrder, boolean isMarket) {
        CommitOrder co = newOrder.getCommitOrder();
        PlaceOrders = co.getPlacingPair(isMarket);
        setCommon(co);
        startWaiting();
    }

    private void setCommon(CommitOrder co) {
        AccountId = TraderApplication.getTrader().getAccount().getId();
        InstrumentId = co.InstrumentId;
        placingType = co.placingType;
        if (co.mType == TraderEnums.NewOrderType.LS) {
            expireType = co.expireType;
            EndTime = co.EndTime;
        }
        PriceTimestamp = co.getPriceTimestamp();
        PriceIsQuote = co.PriceIsQuote;
        instalmentInfo = co.getInstalmentInfo();
        paymentMode = instalmentInfo != null ? instalmentInfo.getPaymentMode() : co.paymentMode;
    }

    /**
     * Registers this instruction for working-order notifications until updateNotifyMsg.
     */
    public void startWaiting() {
        synchronized (sWaiting) {
            if (!sWaiting.contains(this))
                sWaiting.add(this);
        }
    }

    /**
     * True while a placing screen still follows the order with this id (its instruction waits).
     */
    public static boolean isWaiting(UUID orderId) {
        synchronized (sWaiting) {
            for (PlacingInstruction p : sWaiting) {
                for (PlacingOrder o : p.PlaceOrders) {
                    if (orderId.equals(o.Id))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Wakes every instruction waiting in waitPlaceResult; called after working orders change.
     */
    public static void notifyOrdersChanged() {
        List<PlacingInstruction> list;
        synchronized (sWaiting) {
            list = new ArrayList<PlacingInstruction>(sWaiting);
        }
        for (PlacingInstruction p : list) {
            synchronized (p) {
                p.notifyAll();
            }
        }
    }

    /**
     * Waits up to timeout ms, or until the working orders change.
     */
    public void waitPlaceResult(int timeout) throws InterruptedException {
        synchronized (this) {
            if (!mFinished)
                wait(timeout);
        }
    }

    /**
     * The placing reply: &lt;Order Id ErrorCode/&gt; per placed order (ErrorCode's format).
     */
    public void setResult(Node resultNode) {
        ErrorCode ec = new ErrorCode();
        ec.setForBVI(mIsForCounterParty);
        ec.parserXml(resultNode);
        setResultErrorCode(ec);
    }

    public void setResultErrorCode(ErrorCode errorCode) {
        synchronized (this) {
            mResultErrorCode = errorCode;
            notifyAll();
        }
    }

    public ErrorCode getResultErrorCode() {
        synchronized (this) {
            return mResultErrorCode;
        }
    }

    /**
     * Finished when marked so, when the server refused the placing, or when every order has
     * reached a final phase (executed, cancelled, deleted, completed).
     */
    public boolean isFinished() {
        synchronized (this) {
            if (mFinished)
                return true;
            if (mResultErrorCode != null && !mResultErrorCode.isResultOk())
                return true;
            if (PlaceOrders == null || PlaceOrders.size() == 0)
                return false;
            for (PlacingOrder p : PlaceOrders) {
                TraderEnums.Phase phase = p.getPhase();
                if (phase == TraderEnums.Phase.Placing || phase == TraderEnums.Phase.Placed)
                    return false;
            }
            return true;
        }
    }

    /**
     * Ends the placing: waiting threads are released, and later changes of its orders go to the
     * notice queue (WorkingOrderManager).
     */
    public void updateNotifyMsg() {
        synchronized (sWaiting) {
            sWaiting.remove(this);
        }
        synchronized (this) {
            mFinished = true;
            notifyAll();
        }
    }

    /**
     * &lt;PlacingInstruction Id AccountId InstrumentId PlacingType [ExpireType EndTime]
     * [PriceTimestamp] PriceIsQuote IsForCounterParty [PaymentMode + instalment values]&gt; with one
     * &lt;Order&gt; child per placing order (PlacingOrder.createElement).
     */
    @Override
    public Element createElement() {
        Element e = new Element("PlacingInstruction");
        XmlElementHelper.addAttr(e, "Id", Id);
        XmlElementHelper.addAttr(e, "AccountId", AccountId);
        XmlElementHelper.addAttr(e, "InstrumentId", InstrumentId);
        XmlElementHelper.addAttr(e, "PlacingType", placingType == null ? null : placingType.name());
        if (expireType != null) {
            XmlElementHelper.addAttr(e, "ExpireType", expireType.name());
            if (EndTime != null)
                XmlElementHelper.addAttr(e, "EndTime", MyDom.formatDate(EndTime));
        }
        if (PriceTimestamp != null)
            XmlElementHelper.addAttr(e, "PriceTimestamp", MyDom.formatDate(PriceTimestamp));
        XmlElementHelper.addAttr(e, "PriceIsQuote", Boolean.toString(PriceIsQuote));
        XmlElementHelper.addAttr(e, "IsForCounterParty", Boolean.toString(mIsForCounterParty));
        if (paymentMode != null) {
            XmlElementHelper.addAttr(e, "PaymentMode", paymentMode.name());
            if (instalmentInfo != null)
                instalmentInfo.addAttributes(e);
        }
        for (PlacingOrder p : PlaceOrders) {
            e.appendChild(p.createElement());
        }
        return e;
    }
}
