package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.PlacingOrder;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * A binary-option bet being made: instrument, up or down (buy or sell), the amount (lot), the bet
 * type, its frequency (seconds) and odds. It is placed as one open order at the current price.
 */
public class MakeBOOrder {
    private final Instrument mInstrument;
    private boolean mIsBuy = true;
    private BigDecimal mLot = BigDecimal.ZERO;
    private UUID mBetTypeId;
    private int mFrequency;
    private BigDecimal mOdds = BigDecimal.ZERO;
    private PlacingInstruction mPlacingInstruction;

    public MakeBOOrder(Instrument instrument) {
        mInstrument = instrument;
    }

    public Instrument getInstrument() {
        return mInstrument;
    }

    public boolean getIsBuy() {
        return mIsBuy;
    }

    public void setIsBuy(boolean isBuy) {
        mIsBuy = isBuy;
    }

    public BigDecimal getLot() {
        return mLot;
    }

    public void setLot(BigDecimal lot) {
        mLot = lot;
    }

    public UUID getBetTypeId() {
        return mBetTypeId;
    }

    public void setBetTypeId(UUID betTypeId) {
        mBetTypeId = betTypeId;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public void setOdds(BigDecimal odds) {
        mOdds = odds;
    }

    public PlacingInstruction getPlacingInstruction() {
        return mPlacingInstruction;
    }

    /**
     * One open order at the live price: Ask when the side matches the instrument's quote
     * direction (IsBuy == IsNormal), Bid otherwise.
     */
    public PlacingInstruction createPlacingInstruction() {
        PlacingInstruction pi = new PlacingInstruction();
        pi.AccountId = TraderApplication.getTrader().getAccount().getId();
        pi.InstrumentId = mInstrument.Id;
        pi.placingType = TraderEnums.PlacingType.SpotTrade;

        PlacingOrder order = new PlacingOrder();
        order.Id = UUID.randomUUID();
        order.IsOpen = true;
        order.IsBuy = mIsBuy;
        order.Lot = mLot;
        order.TradeOption = TraderEnums.TradeOptionType.Invalid;
        Quotation q = mInstrument.getQuotation();
        if (q != null) {
            order.SetPrice = mIsBuy == mInstrument.IsNormal ? q.getAsk() : q.getBid();
            pi.PriceTimestamp = q.Timestamp;
        }
        order.BOBetTypeId = mBetTypeId;
        order.BOFrequency = mFrequency;
        order.BOOdds = mOdds;
        pi.PlaceOrders.add(order);
        mPlacingInstruction = pi;
        return pi;
    }

    /**
     * The bet order the server made from this placing; null until it has arrived.
     */
    public BOOrder getPlacedBOOrder(PlacingInstruction pi) {
        if (pi == null || pi.PlaceOrders.size() == 0)
            return null;
        return TraderApplication.getTrader().getTraderData().getBOOrderManager()
                .getBOOrder(pi.PlaceOrders.get(0).Id);
    }
}
