/*
 * Stand-in for the trading server: chart data of the stand-in server. GetChartData answers with the
 * request's AsyncResultId, then pushes the instrument's bars built from the market's price history;
 * each later price move pushes the bars again (stubs/README.md, GetChartData).
 */
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;

final class ChartHandlers {
    /** Bars sent in one push, the newest last. */
    static final int BAR_COUNT = 60;
    private static final Pattern CYCLE = Pattern.compile("(\\d*)\\s*([mhd])", Pattern.CASE_INSENSITIVE);

    /** The chart a session last asked for. */
    private static final class Subscription {
        final MarketInstrument instrument;
        final String cycle;
        final String asyncResultId;

        Subscription(MarketInstrument instrument, String cycle, String asyncResultId) {
            this.instrument = instrument;
            this.cycle = cycle;
            this.asyncResultId = asyncResultId;
        }
    }

    private final TradingServer server;
    private final Map<Session, Subscription> subscriptions = new ConcurrentHashMap<Session, Subscription>();

    ChartHandlers(TradingServer server) {
        this.server = server;
    }

    /** {@code <ChartDataRequest InstrumentId DataCycle AsyncResultId/>}: AsyncResultId, then the bars pushed. */
    RequestHandlers.Reply getChartData(Request request, final Session session) {
        Node arg = Xml.child(request.arguments, "ChartDataRequest");
        MarketInstrument ins = null;
        try {
            ins = server.market.get(UUID.fromString(Xml.attribute(arg, "InstrumentId")));
        } catch (RuntimeException e) {
            // no such instrument
        }
        String cycle = Xml.attribute(arg, "DataCycle");
        if (ins == null || cycle == null || !CYCLE.matcher(cycle.trim()).matches()) {
            return RequestHandlers.error(request, "InvalidData", "No chart for this instrument and cycle");
        }
        final Subscription sub = new Subscription(ins, cycle.trim(), Xml.attribute(arg, "AsyncResultId"));
        subscriptions.put(session, sub);
        Xml result = RequestHandlers.result(request).element("AsyncResultId", sub.asyncResultId);
        return new RequestHandlers.Reply(result, new Runnable() {
            @Override
            public void run() {
                if (session.pushEnabled) {
                    session.connection.push(chartXml(sub));
                }
            }
        });
    }

    /** After a price move: each live session's chart is pushed again with its moved bars. */
    void pushUpdates() {
        for (Map.Entry<Session, Subscription> e : subscriptions.entrySet()) {
            Session session = e.getKey();
            if (session.ended) {
                subscriptions.remove(session);
            } else if (session.pushEnabled && !session.connection.isClosed()) {
                session.connection.push(chartXml(e.getValue()));
            }
        }
    }

    /** {@code <Result><ChartData InstrumentId AsyncResultId DataCycle>bars</ChartData></Result>} */
    private static Xml chartXml(Subscription sub) {
        Xml result = new Xml("Result");
        result.add("ChartData").attr("InstrumentId", sub.instrument.id).attr("AsyncResultId", sub.asyncResultId)
                .attr("DataCycle", sub.cycle).text(bars(sub.instrument, periodMs(sub.cycle)));
        return result;
    }

    static long periodMs(String cycle) {
        Matcher m = CYCLE.matcher(cycle);
        m.matches();
        long count = m.group(1).isEmpty() ? 1 : Math.max(1, Long.parseLong(m.group(1)));
        char unit = Character.toLowerCase(m.group(2).charAt(0));
        return count * (unit == 'm' ? 60000L : unit == 'h' ? 3600000L : 86400000L);
    }

    /**
     * The last BAR_COUNT bars of the history, "yyyy-MM-dd HH:mm:ss,open,high,low,close" joined by
     * ';', oldest first; a bar starts at a whole period of local time.
     */
    static String bars(MarketInstrument ins, long period) {
        List<long[]> history = ins.history();
        StringBuilder sb = new StringBuilder();
        int bars = 0;
        long start = 0, open = 0, high = 0, low = 0, close = 0;
        for (int i = history.size() - 1; i >= -1 && bars < BAR_COUNT; i--) {
            long[] p = i >= 0 ? history.get(i) : null;
            long barStart = p == null ? -1 : periodStart(p[0], period);
            if (p != null && barStart == start) {
                open = p[1];
                high = Math.max(high, p[1]);
                low = Math.min(low, p[1]);
                continue;
            }
            if (start != 0) {
                String bar = TradingServer.formatDate(new java.util.Date(start)) + "," + ins.format(open) + ","
                        + ins.format(high) + "," + ins.format(low) + "," + ins.format(close);
                sb.insert(0, sb.length() == 0 ? bar : bar + ";");
                bars++;
            }
            if (p != null) {
                start = barStart;
                open = high = low = close = p[1];
            }
        }
        return sb.toString();
    }

    private static long periodStart(long time, long period) {
        long offset = TimeZone.getDefault().getOffset(time);
        return (time + offset) / period * period - offset;
    }
}
