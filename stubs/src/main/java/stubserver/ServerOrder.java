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

    boolean isOpenPosition() {
        return isOpen && EXECUTED.equals(phase) && lotBalance != null && lotBalance.signum() > 0;
    }

    Xml toXml() {
        return new Xml("Order")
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
                .attr("TradeOption", tradeOption);
    }
}
