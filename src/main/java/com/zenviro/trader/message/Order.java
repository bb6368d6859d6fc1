package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * One order of the account as the server sends it (an &lt;Order&gt; element, values as attributes or
 * child elements). Price is the execute price once executed and the set price before that. An
 * executed open order with a LotBalance above zero is an open position.
 */
public class Order extends BMessage {
    public UUID Id;
    public UUID InstrumentId;
    public String Code;
    public boolean IsBuy;
    public boolean IsOpen;
    public BigDecimal Lot = BigDecimal.ZERO;
    public BigDecimal LotBalance;
    public String Price;
    public Date Time;
    public TraderEnums.Phase _Phase = TraderEnums.Phase.Placing;
    public TraderEnums.OrderType mOrderType = TraderEnums.OrderType.SpotTrade;
    public TraderEnums.TradeOptionType TradeOption = TraderEnums.TradeOptionType.Invalid;
    public List<OpenCloseRelation> OpenCloseRelations = new ArrayList<OpenCloseRelation>();
    /** How a physical buy is paid; with an instalment, what is still unpaid. */
    public TraderEnums.PaymentMode PaymentMode;
    public BigDecimal UnpaidAmount = BigDecimal.ZERO;

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.parseUUID(item);
        else if (nodeName.equals("InstrumentId"))
            InstrumentId = MyDom.parseUUID(item);
        else if (nodeName.equals("Code"))
            Code = MyDom.getString(item);
        else if (nodeName.equals("IsBuy"))
            IsBuy = MyDom.parseBool(item);
        else if (nodeName.equals("IsOpen"))
            IsOpen = MyDom.parseBool(item);
        else if (nodeName.equals("Lot"))
            Lot = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("LotBalance"))
            LotBalance = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("Price"))
            Price = MyDom.getString(item);
        else if (nodeName.equals("Time"))
            Time = MyDom.parseDate(item);
        else if (nodeName.equals("Phase"))
            _Phase = MyDom.parseEnumsType(item, TraderEnums.Phase.class);
        else if (nodeName.equals("OrderType"))
            mOrderType = MyDom.parseEnumsType(item, TraderEnums.OrderType.class);
        else if (nodeName.equals("TradeOption"))
            TradeOption = MyDom.parseEnumsType(item, TraderEnums.TradeOptionType.class);
        else if (nodeName.equals("PaymentMode"))
            PaymentMode = MyDom.parseEnumsType(item, TraderEnums.PaymentMode.class);
        else if (nodeName.equals("UnpaidAmount"))
            UnpaidAmount = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("OpenCloseRelations")) {
            OpenCloseRelations = new ArrayList<OpenCloseRelation>();
            parseValuesToList(item, OpenCloseRelations, new OpenCloseRelation(), "OpenCloseRelation");
        } else
            ret = false;
        return ret;
    }

    public TraderEnums.Phase getPhase() {
        return _Phase;
    }

    public UUID getInstrumentId() {
        return InstrumentId;
    }

    public void setInstrumentId(UUID instrumentId) {
        InstrumentId = instrumentId;
    }

    public Instrument getInstrument() {
        if (InstrumentId == null)
            return null;
        return TraderApplication.getTrader().getAccount().getInstrumentById(InstrumentId);
    }

    public String getInstrumentName() {
        Instrument ins = getInstrument();
        return ins == null ? "" : ins.Description;
    }

    public String getBuySellString() {
        return TraderFunc.getResString(IsBuy ? R.string.buy : R.string.sell);
    }

    /**
     * The execute day, e.g. "2024-05-31"; "" before the order has a time.
     */
    public String getExecuteDay() {
        return Time == null ? "" : TimeHelper.getTimeString(Time, "yyyy-MM-dd");
    }

    public String getExecuteFullTimes() {
        return Time == null ? "" : TimeHelper.getTimeString(Time, "yyyy-MM-dd HH:mm:ss");
    }

    public String getLotString() {
        return Lot == null ? "" : Lot.toPlainString();
    }

    /**
     * Open lot this order still holds; Lot when the server sent no balance.
     */
    public BigDecimal getLotBalance() {
        return LotBalance == null ? Lot : LotBalance;
    }

    public String getPriceString() {
        return MyStringHelper.isNullOrEmpty(Price) ? "" : Price;
    }

    /**
     * Copies every value of another parse of the same order into this one, so holders of this
     * object see the update.
     */
    public void copyFrom(Order o) {
        Id = o.Id;
        InstrumentId = o.InstrumentId == null ? InstrumentId : o.InstrumentId;
        Code = o.Code;
        IsBuy = o.IsBuy;
        IsOpen = o.IsOpen;
        Lot = o.Lot;
        LotBalance = o.LotBalance;
        Price = o.Price;
        Time = o.Time;
        _Phase = o._Phase;
        mOrderType = o.mOrderType;
        TradeOption = o.TradeOption;
        OpenCloseRelations = o.OpenCloseRelations;
        PaymentMode = o.PaymentMode;
        UnpaidAmount = o.UnpaidAmount;
    }

    /**
     * Market value of lot at price. The odd (fractional) part of the lot counts at discountOfOdd.
     * Formula 0 and 2 multiply by the price, 1 and 3 divide by it (indirect quotes). Example:
     * price 10, formula 0, lot 2.5, contract size 100, discount 0.8 gives (2 + 0.5 × 0.8) × 100 ×
     * 10 = 2400.
     */
    public static double calculateMarketValue(double price, int tradePLFormula, BigDecimal lot,
                                             double contractSize, double discountOfOdd) {
        if (lot == null)
            return 0;
        BigDecimal whole = lot.setScale(0, RoundingMode.DOWN);
        double odd = lot.subtract(whole).doubleValue();
        double lotValue = whole.doubleValue() + odd * discountOfOdd;
        double amount = lotValue * contractSize;
        if (tradePLFormula == 1 || tradePLFormula == 3) {
            if (price == 0)
                return 0;
            return amount / price;
        }
        return amount * price;
    }
}
