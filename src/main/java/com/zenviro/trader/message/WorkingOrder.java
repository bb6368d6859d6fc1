/*
 * Extends Order with the values the working-order list and placing result need. setValue offers
 * each node to Order.setValue first and reads its own names only when the parent declines it.
 * copyFrom copies these extra fields only when the source is itself a WorkingOrder. The getters
 * turn raw values into display text, through string resource ids and with "" for missing values,
 * and getPlaceWorkResult joins several of them into one result line.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * An order of the account in any phase, as the working-order list and the placing result read it.
 * Besides the Order values it carries the expiry, charges, trade P/L, the remark (an error code
 * for a cancel) and the assigning link of orders split out of it.
 */
public class WorkingOrder extends Order {
    public Date EndTime;
    public BigDecimal CommissionSum;
    public BigDecimal LevySum;
    public String TradePL;
    public String Remark;
    public UUID AssigningOrderId;
    public boolean HasAssigningOrder;
    public boolean IsInvisible;
    public UUID BOBetTypeId;

    @Override
    public boolean setValue(Node item) {
        // A name Order already handles never reaches the checks below, so a field here sharing
        // such a name would never be filled.
        if (super.setValue(item))
            return true;
        boolean ret = true;
        String nodeName = item.getNodeName();
        // Unlike the parent-independent messages that ignore case, these names match exactly; an
        // unknown name returns false.
        if (nodeName.equals("EndTime"))
            EndTime = MyDom.parseDate(item);
        else if (nodeName.equals("CommissionSum"))
            CommissionSum = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("LevySum"))
            LevySum = MyDom.parseBigDecimal(item);
        else if (nodeName.equals("TradePL"))
            TradePL = MyDom.getString(item);
        else if (nodeName.equals("Remark"))
            Remark = MyDom.getString(item);
        else if (nodeName.equals("AssigningOrderId"))
            AssigningOrderId = MyDom.parseUUID(item);
        else if (nodeName.equals("HasAssigningOrder"))
            HasAssigningOrder = MyDom.parseBool(item);
        else if (nodeName.equals("IsInvisible"))
            IsInvisible = MyDom.parseBool(item);
        else if (nodeName.equals("BOBetTypeId"))
            BOBetTypeId = MyDom.parseUUID(item);
        else
            ret = false;
        return ret;
    }

    @Override
    public void copyFrom(Order o) {
        super.copyFrom(o);
        // When o is a plain Order, only the base values are copied and this order's own fields
        // keep their previous values.
        if (o instanceof WorkingOrder) {
            WorkingOrder w = (WorkingOrder) o;
            EndTime = w.EndTime;
            CommissionSum = w.CommissionSum;
            LevySum = w.LevySum;
            TradePL = w.TradePL;
            Remark = w.Remark;
            AssigningOrderId = w.AssigningOrderId;
            HasAssigningOrder = w.HasAssigningOrder;
            IsInvisible = w.IsInvisible;
            BOBetTypeId = w.BOBetTypeId;
        }
    }

    public TraderEnums.OrderType getOrderType() {
        return mOrderType;
    }

    public boolean isAssignOrderExist() {
        return HasAssigningOrder;
    }

    public boolean isInvisible() {
        return IsInvisible;
    }

    /**
     * String id for the remark's error code, or 0 when the remark is not a known code.
     */
    public int getRemarkResId() {
        // A null or empty remark gives 0 without looking up the map; free text that is not a code
        // key also gives 0.
        if (MyStringHelper.isNullOrEmpty(Remark))
            return 0;
        HashMap<String, Integer> map = ErrorCode.getCodeKeyString();
        Integer id = map.get(Remark);
        return id == null ? 0 : id;
    }

    public String getRemarkString() {
        int resId = getRemarkResId();
        // A known code shows its localized text, otherwise the raw remark is shown, or "" when it
        // is null.
        if (resId > 0)
            return TraderFunc.getResString(resId);
        return Remark == null ? "" : Remark;
    }

    public String getOrderTypeString() {
        TraderEnums.OrderType type = getOrderType();
        int resId;
        // OneCancelOther shows as Stop when TradeOption is Stop and as Limit otherwise; SpotTrade,
        // null and any other type fall through to Spot.
        if (type == TraderEnums.OrderType.Limit)
            resId = R.string.OrderType_Limit;
        else if (type == TraderEnums.OrderType.Stop)
            resId = R.string.OrderType_Stop;
        else if (type == TraderEnums.OrderType.Market)
            resId = R.string.PlacingOrder_Market;
        else if (type == TraderEnums.OrderType.OneCancelOther)
            resId = TradeOption == TraderEnums.TradeOptionType.Stop ? R.string.OrderType_Stop
                    : R.string.OrderType_Limit;
        else
            resId = R.string.OrderType_Spot;
        return TraderFunc.getResString(resId);
    }

    public String getPriceShow() {
        return getPriceString();
    }

    /**
     * Name of the instrument's currency, "" when unknown.
     */
    public String getCurrencyName() {
        Instrument ins = getInstrument();
        // Both a missing instrument and a currency id the account does not know give "".
        if (ins == null)
            return "";
        Currency c = TraderApplication.getTrader().getAccount().getCurrency(ins.getCurrencyId());
        return c == null ? "" : c.Name;
    }

    public String getTradePLString() {
        return TradePL == null ? "" : TradePL;
    }

    public String getCommissionSum() {
        return CommissionSum == null ? "" : CommissionSum.toPlainString();
    }

    public String getLevySum() {
        return LevySum == null ? "" : LevySum.toPlainString();
    }

    public String getEndTime() {
        return EndTime == null ? "" : TimeHelper.getTimeString(EndTime, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * The open orders a close order closes, one getOpenInfoForLog text each, space separated.
     */
    public String getOpenRelationString() {
        StringBuilder sb = new StringBuilder();
        if (OpenCloseRelations != null) {
            for (OpenCloseRelation r : OpenCloseRelations) {
                // The separator goes before every entry but the first, so two relations give "A B"
                // with no leading or trailing space.
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(r.getOpenInfoForLog());
            }
        }
        return sb.toString();
    }

    public String getPhaseString() {
        TraderEnums.Phase phase = getPhase();
        // Canceled and Deleted share one title, Executed and Completed share another; Placing and
        // a null phase fall to the placing title.
        if (phase == TraderEnums.Phase.Placed)
            return TraderFunc.getResString(R.string.OrderPlaced);
        if (phase == TraderEnums.Phase.Canceled || phase == TraderEnums.Phase.Deleted)
            return TraderFunc.getResString(R.string.CanceledPhaseTitle);
        if (phase == TraderEnums.Phase.Executed || phase == TraderEnums.Phase.Completed)
            return TraderFunc.getResString(R.string.ExecutedPhaseTitle);
        return TraderFunc.getResString(R.string.PlacingPhaseTitle);
    }

    /**
     * Result line for the placing screen, e.g. "W001 EURUSD Buy 1 1.2345 Placed".
     */
    public String getPlaceWorkResult() {
        StringBuilder sb = new StringBuilder();
        // Code and its space are left out when empty, so the line then starts with the instrument
        // name.
        if (!MyStringHelper.isNullOrEmpty(Code))
            sb.append(Code).append(" ");
        sb.append(getInstrumentName()).append(" ").append(getBuySellString()).append(" ")
                .append(getLotString()).append(" ").append(getPriceShow()).append(" ")
                .append(getPhaseString());
        return sb.toString();
    }
}
