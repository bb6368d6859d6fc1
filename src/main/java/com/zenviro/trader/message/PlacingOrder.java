package com.zenviro.trader.message;

import com.zenviro.trader.com.util.XmlElementHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

/**
 * One order of a placing instruction, as sent to the server. Its Id becomes the id of the
 * working order (and, once executed, of the open position) the server makes from it.
 */
public class PlacingOrder extends BMessage {
    public UUID Id;
    public BigDecimal Lot = BigDecimal.ZERO;
    public boolean IsOpen;
    public boolean IsBuy;
    public TraderEnums.TradeOptionType TradeOption = TraderEnums.TradeOptionType.Invalid;
    public int DQMaxMove;
    public String SetPrice;
    public String LimitPriceForIfDone;
    public String StopPriceForIfDone;
    public List<OpenCloseRelation> openCloseRelations = null;

    /** Binary-option values; sent only when BOBetTypeId is set. */
    public UUID BOBetTypeId;
    public int BOFrequency;
    public BigDecimal BOOdds;

    private TraderEnums.Phase mPhase = TraderEnums.Phase.Placing;

    public PlacingOrder() {
    }

    public TraderEnums.Phase getPhase() {
        synchronized (this) {
            return mPhase;
        }
    }

    public void setPhase(TraderEnums.Phase phase) {
        synchronized (this) {
            mPhase = phase;
        }
    }

    /**
     * &lt;Order Id IsOpen IsBuy Lot SetPrice TradeOption DQMaxMove [LimitPriceForIfDone]
     * [StopPriceForIfDone] [BOBetTypeId BOFrequency BOOdds]&gt; with one
     * &lt;OpenCloseRelation OpenOrderId ClosedLot/&gt; child per closed open order.
     */
    @Override
    public Element createElement() {
        Element e = new Element("Order");
        XmlElementHelper.addAttr(e, "Id", Id);
        XmlElementHelper.addAttr(e, "IsOpen", Boolean.toString(IsOpen));
        XmlElementHelper.addAttr(e, "IsBuy", Boolean.toString(IsBuy));
        XmlElementHelper.addAttr(e, "Lot", Lot);
        XmlElementHelper.addAttr(e, "SetPrice", SetPrice);
        XmlElementHelper.addAttr(e, "TradeOption", TradeOption == null ? null : TradeOption.name());
        XmlElementHelper.addAttr(e, "DQMaxMove", Integer.toString(DQMaxMove));
        XmlElementHelper.addAttr(e, "LimitPriceForIfDone", LimitPriceForIfDone);
        XmlElementHelper.addAttr(e, "StopPriceForIfDone", StopPriceForIfDone);
        if (BOBetTypeId != null) {
            XmlElementHelper.addAttr(e, "BOBetTypeId", BOBetTypeId);
            XmlElementHelper.addAttr(e, "BOFrequency", Integer.toString(BOFrequency));
            XmlElementHelper.addAttr(e, "BOOdds", BOOdds);
        }
        if (!IsOpen && openCloseRelations != null) {
            for (OpenCloseRelation r : openCloseRelations) {
                e.appendChild(r.createElement());
            }
        }
        return e;
    }
}
