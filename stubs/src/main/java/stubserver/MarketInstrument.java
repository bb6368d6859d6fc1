/*
 * Stand-in for the trading server: one instrument of the stand-in server with its moving price.
 * The XML it writes is what the client's message/Instrument.java and message/Quotation.java read.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * Prices are kept in price steps (ticks) of NumeratorUnit / Denominator. The bid moves; the ask is
 * the bid plus a fixed spread. High and Low follow the bid, as the client's Quotation does.
 */
final class MarketInstrument {
    final UUID id;
    final String code;
    final String description;
    final UUID currencyId;
    final UUID quotePolicyId;
    final int denominator;
    final int numeratorUnit;
    final BigDecimal contractSize;
    final int dqMaxMove;
    final BigDecimal quoteLot;
    final BigDecimal lotMin;
    final BigDecimal lotMax;
    final BigDecimal lotStep;
    final BigDecimal lotDefault;
    final String placingTypes;
    final String pendingOrderExpireTypes;
    /** Forex or Physical; a physical instrument writes its delivery terms as extra children. */
    String category = "Forex";
    final java.util.List<Xml> extras = new java.util.ArrayList<Xml>();
    /** Offers binary options (BOHandlers.offer). */
    boolean binaryOptions;

    private final long spreadTicks;
    private final int maxMoveTicks;
    private long bidTicks;
    private long highTicks;
    private long lowTicks;
    private final long openTicks;
    private final long prevCloseTicks;
    private Date timestamp;
    /** {time ms, bid ticks} of each price, oldest first (ChartHandlers builds the bars from it). */
    private final java.util.LinkedList<long[]> history = new java.util.LinkedList<long[]>();

    MarketInstrument(String code, String description, UUID currencyId, UUID quotePolicyId,
                     int denominator, long startBidTicks, long spreadTicks, int maxMoveTicks,
                     BigDecimal contractSize, int dqMaxMove, BigDecimal quoteLot) {
        this.id = UUID.nameUUIDFromBytes(("instrument:" + code).getBytes(StandardCharsets.UTF_8));
        this.code = code;
        this.description = description;
        this.currencyId = currencyId;
        this.quotePolicyId = quotePolicyId;
        this.denominator = denominator;
        this.numeratorUnit = 1;
        this.contractSize = contractSize;
        this.dqMaxMove = dqMaxMove;
        this.quoteLot = quoteLot;
        this.lotMin = new BigDecimal("0.01");
        this.lotMax = new BigDecimal("50");
        this.lotStep = new BigDecimal("0.01");
        this.lotDefault = BigDecimal.ONE;
        this.placingTypes = "SpotTrade,LimitStop,OneCancelOther";
        this.pendingOrderExpireTypes = "GoodTillDate";
        this.spreadTicks = spreadTicks;
        this.maxMoveTicks = maxMoveTicks;
        this.bidTicks = startBidTicks;
        this.highTicks = startBidTicks;
        this.lowTicks = startBidTicks;
        this.openTicks = startBidTicks;
        this.prevCloseTicks = startBidTicks;
        this.timestamp = new Date();
    }

    /** Digits after the point of a price (Denominator is a power of ten). */
    int decimals() {
        int d = 0;
        for (long v = denominator; v > 1; v /= 10) {
            d++;
        }
        return d;
    }

    /** A price given in ticks, written with the instrument's decimals. */
    String format(long ticks) {
        return new BigDecimal(ticks * numeratorUnit)
                .divide(new BigDecimal(denominator), decimals(), RoundingMode.HALF_UP).toPlainString();
    }

    synchronized String bid() {
        return format(bidTicks);
    }

    synchronized String ask() {
        return format(bidTicks + spreadTicks);
    }

    /** Moves the bid by a random number of ticks in -maxMove..maxMove (never below one spread). */
    synchronized void move(Random random, Date now) {
        shift(random.nextInt(2 * maxMoveTicks + 1) - maxMoveTicks, now);
    }

    /** Moves the bid by this many ticks (never below one spread). */
    synchronized void shift(long step, Date now) {
        bidTicks = Math.max(spreadTicks, bidTicks + step);
        highTicks = Math.max(highTicks, bidTicks);
        lowTicks = Math.min(lowTicks, bidTicks);
        timestamp = now;
        history.add(new long[] {now.getTime(), bidTicks});
        if (history.size() > HISTORY_SIZE) {
            history.removeFirst();
        }
    }

    static final int HISTORY_SIZE = 5400;

    /** Fills the history before now: the same random move run back in time, one price per interval. */
    synchronized void seedHistory(Random random, long now, long intervalMs) {
        long ticks = bidTicks;
        for (int i = 0; i < HISTORY_SIZE; i++) {
            history.addFirst(new long[] {now - i * intervalMs, ticks});
            ticks = Math.max(spreadTicks, ticks - (random.nextInt(2 * maxMoveTicks + 1) - maxMoveTicks));
        }
    }

    synchronized java.util.List<long[]> history() {
        return new java.util.ArrayList<long[]>(history);
    }

    /** {@code <Quotation InstrumentId Ask Bid High Low Open PrevClose Timestamp/>} */
    synchronized Xml quotationXml() {
        return new Xml("Quotation")
                .attr("InstrumentId", id)
                .attr("Ask", format(bidTicks + spreadTicks))
                .attr("Bid", format(bidTicks))
                .attr("High", format(highTicks))
                .attr("Low", format(lowTicks))
                .attr("Open", format(openTicks))
                .attr("PrevClose", format(prevCloseTicks))
                .attr("Timestamp", TradingServer.formatDate(timestamp));
    }

    /** The instrument as message/Instrument.java reads it (child elements). */
    Xml instrumentXml() {
        Xml x = new Xml("Instrument");
        x.element("Id", id);
        x.element("Code", code);
        x.element("Description", description);
        x.element("Category", category);
        x.element("CurrencyId", currencyId);
        x.element("QuotePolicyId", quotePolicyId);
        x.element("IsActive", "true");
        x.element("IsNormal", "true");
        x.add("PriceSettings").element("Denominator", denominator).element("NumeratorUnit", numeratorUnit);
        x.element("PriceStatus", "Normal");
        x.element("DQMaxMove", dqMaxMove);
        x.element("QuoteLot", quoteLot.toPlainString());
        x.element("PlacingTypes", placingTypes);
        x.element("PendingOrderExpireTypes", pendingOrderExpireTypes);
        x.add(lotXml("SpotTradeOpenLotSettings"));
        x.add(lotXml("SpotTradeCloseLotSettings"));
        x.add(lotXml("LimitStopOpenLotSettings"));
        x.add(lotXml("LimitStopCloseLotSettings"));
        x.element("AllowedNewTradeSides", 3);
        x.element("ContractSize", contractSize.toPlainString());
        x.element("TradePLFormula", 0);
        for (Xml extra : extras) {
            x.add(extra);
        }
        return x;
    }

    private Xml lotXml(String name) {
        return new Xml(name)
                .element("Default", lotDefault.toPlainString())
                .element("Max", lotMax.toPlainString())
                .element("Min", lotMin.toPlainString())
                .element("Step", lotStep.toPlainString());
    }

    /** {@code <Instrument Id Code Name/>}, an item of the customer's instrument lists. */
    Xml selectableXml() {
        return new Xml("Instrument").attr("Id", id).attr("Code", code).attr("Name", description);
    }
}
