/*
 * Stand-in for the trading server: one order of an account on the stand-in server. The XML it
 * writes is what the client's message/Order.java (and WorkingOrder) read. An executed open order
 * with a LotBalance above zero is an open position.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

final class ServerOrder {
    /** Phases as the client's TraderEnums.Phase names them. */
    static final String PLACED = "Placed";
    static final String EXECUTED = "Executed";
    static final String CANCELED = "Canceled";
    /** Cleared: the client forgets it and a query leaves it out. */
    static final String DELETED = "Deleted";

    UUID id;
    UUID instrumentId;
    String code;
    boolean isBuy;
    boolean isOpen;
    BigDecimal lot;
    BigDecimal lotBalance;
    /** Execute price once executed, set price before. */
    String price;
    Date time;
    String phase;
    /** TraderEnums.OrderType name: SpotTrade, Limit, Stop, Market, OneCancelOther. */
    String orderType;
    /** TraderEnums.TradeOptionType name: Invalid, Better, Stop. */
    String tradeOption;
    /** Physical buys: TraderEnums.PaymentMode name (null = full amount) and the amount still unpaid. */
    String paymentMode;
    BigDecimal unpaidAmount;

    Date endTime;
    BigDecimal commissionSum;
    /** A transaction error key, e.g. why the order was canceled. */
    String remark;
    /** Binary options (BOHandlers): bet type, frequency (s), odds; once settled its price and TradePL. */
    UUID boBetTypeId;
    int boFrequency;
    String boOdds;
    String tradePL;
    String boSettlePrice;
    /** A close order's closed open orders: open order id to closed lot. */
    final java.util.Map<UUID, BigDecimal> closes = new java.util.LinkedHashMap<UUID, BigDecimal>();

    boolean isOpenPosition() {
        return isOpen && EXECUTED.equals(phase) && lotBalance != null && lotBalance.signum() > 0;
    }

    Xml toXml() {
        Xml x = new Xml("Order")
                .attr("Id", id)
                .attr("InstrumentId", instrumentId)
                .attr("Code", code)
                .attr("IsBuy", isBuy)
                .attr("IsOpen", isOpen)
                .attr("Lot", lot == null ? null : lot.toPlainString())
                .attr("LotBalance", lotBalance == null ? null : lotBalance.toPlainString())
                .attr("Price", price)
                .attr("Time", time == null ? null : TradingServer.formatDate(time))
                .attr("Phase", phase)
                .attr("OrderType", orderType)
                .attr("TradeOption", tradeOption)
                .attr("PaymentMode", paymentMode)
                .attr("UnpaidAmount", unpaidAmount == null ? null : unpaidAmount.toPlainString())
                .attr("EndTime", endTime == null ? null : TradingServer.formatDate(endTime))
                .attr("CommissionSum", commissionSum == null ? null : commissionSum.toPlainString())
                .attr("Remark", remark)
                .attr("BOBetTypeId", boBetTypeId)
                .attr("BOFrequency", boBetTypeId == null ? null : String.valueOf(boFrequency))
                .attr("BOOdds", boOdds)
                .attr("BOSettlePrice", boSettlePrice)
                .attr("TradePL", tradePL);
        if (!closes.isEmpty()) {
            Xml relations = x.add("OpenCloseRelations");
            for (java.util.Map.Entry<UUID, BigDecimal> e : closes.entrySet()) {
                relations.add("OpenCloseRelation").attr("OpenOrderId", e.getKey())
                        .attr("CloseOrderId", id).attr("ClosedLot", e.getValue().toPlainString());
            }
        }
        return x;
    }
}
