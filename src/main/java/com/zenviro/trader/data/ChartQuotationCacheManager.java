package com.zenviro.trader.data;

import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.Quotation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chart bars last fetched per instrument, kept current by the pushed quotations: a quote
 * moves the close (and high/low) of the current bar, or opens the next bar when its time has
 * passed the current bar's period. A chart of the order screen can start from it without asking
 * the server.
 * <p>
 * Chart data text: bars "yyyy-MM-dd HH:mm:ss,open,high,low,close" joined by ';', oldest first; the
 * time is the start of the bar's period. The data cycle is a count and a unit, "5m", "1h", "1d",
 * "1w" (words such as "Minute5" or "Hour1" are read too).
 */
public class ChartQuotationCacheManager {
    public static ChartQuotationCacheManager _default = new ChartQuotationCacheManager();

    private static final Pattern CYCLE = Pattern.compile("(?i)^\\s*(\\d*)\\s*([a-z]+)\\s*(\\d*)\\s*$");

    private static class Bar {
        long time;
        BigDecimal open;
        BigDecimal high;
        BigDecimal low;
        BigDecimal close;
    }

    private static class Entry {
        String cycle;
        ArrayList<Bar> bars = new ArrayList<Bar>();
    }

    private final Map<UUID, Entry> mCache = new HashMap<UUID, Entry>();

    public synchronized void clearCache() {
        mCache.clear();
    }

    public synchronized boolean isChartDataExist(UUID instrumentId, String dataCycle) {
        Entry entry = instrumentId == null ? null : mCache.get(instrumentId);
        return entry != null && !entry.bars.isEmpty() && entry.cycle.equalsIgnoreCase(
                dataCycle == null ? ChartDataHolder.DEFAULT_CYCLE : dataCycle);
    }

    /**
     * The cached bars of the instrument as chart data text, or null when none are cached.
     */
    public synchronized String getChartData(UUID instrumentId) {
        Entry entry = instrumentId == null ? null : mCache.get(instrumentId);
        if (entry == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat(MyDom.DATE_FORMAT, Locale.US);
        StringBuilder sb = new StringBuilder();
        for (Bar bar : entry.bars) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(format.format(new Date(bar.time))).append(',')
                    .append(bar.open.toPlainString()).append(',')
                    .append(bar.high.toPlainString()).append(',')
                    .append(bar.low.toPlainString()).append(',')
                    .append(bar.close.toPlainString());
        }
        return sb.toString();
    }

    /**
     * Keeps the bars of a chart answer in place of what was cached for its instrument.
     */
    public synchronized void updateChartQuotations(ChartDataInfo info) {
        if (info == null || info.getInstrumentId() == null || info.getChartData() == null)
            return;
        Entry entry = new Entry();
        Entry old = mCache.get(info.getInstrumentId());
        entry.cycle = info.getDataCycle() != null ? info.getDataCycle()
                : old != null ? old.cycle : ChartDataHolder.DEFAULT_CYCLE;
        SimpleDateFormat format = new SimpleDateFormat(MyDom.DATE_FORMAT, Locale.US);
        for (String text : info.getChartData().split(";")) {
            String[] parts = text.trim().split(",");
            if (parts.length < 5)
                continue;
            try {
                Bar bar = new Bar();
                bar.time = format.parse(parts[0].trim()).getTime();
                bar.open = new BigDecimal(parts[1].trim());
                bar.high = new BigDecimal(parts[2].trim());
                bar.low = new BigDecimal(parts[3].trim());
                bar.close = new BigDecimal(parts[4].trim());
                entry.bars.add(bar);
            } catch (ParseException e) {
                // a bar that cannot be read is left out
            } catch (NumberFormatException e) {
                // a bar that cannot be read is left out
            }
        }
        mCache.put(info.getInstrumentId(), entry);
    }

    /**
     * Moves the cached bars of every quoted instrument with the quote's Bid (Ask when there is no
     * Bid) at the quote's time.
     */
    public synchronized void updateChartQuotations(List<Quotation> quotations) {
        if (quotations == null)
            return;
        for (Quotation q : quotations) {
            Entry entry = q.InstrumentId == null ? null : mCache.get(q.InstrumentId);
            if (entry == null)
                continue;
            BigDecimal price = q.getBidPrice() != null ? q.getBidPrice() : q.getAskPrice();
            if (price == null)
                continue;
            long start = periodStart(q.Timestamp != null ? q.Timestamp : new Date(), entry.cycle);
            Bar last = entry.bars.isEmpty() ? null : entry.bars.get(entry.bars.size() - 1);
            if (last != null && last.time == start) {
                if (price.compareTo(last.high) > 0)
                    last.high = price;
                if (price.compareTo(last.low) < 0)
                    last.low = price;
                last.close = price;
            } else if (last == null || start > last.time) {
                Bar bar = new Bar();
                bar.time = start;
                bar.open = price;
                bar.high = price;
                bar.low = price;
                bar.close = price;
                entry.bars.add(bar);
            }
        }
    }

    /**
     * Start of the period of the given cycle that holds time, e.g. 10:37:12 in "15m" is 10:30:00.
     */
    static long periodStart(Date time, String cycle) {
        int count = 1;
        char unit = 'm';
        Matcher m = CYCLE.matcher(cycle == null ? "" : cycle);
        if (m.matches()) {
            String number = m.group(1).length() > 0 ? m.group(1) : m.group(3);
            if (number.length() > 0)
                count = Math.max(Integer.parseInt(number), 1);
            String word = m.group(2).toLowerCase(Locale.US);
            if (word.startsWith("mo"))
                unit = 'M';
            else
                unit = word.charAt(0);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        c.set(Calendar.MILLISECOND, 0);
        switch (unit) {
            case 's':
                c.set(Calendar.SECOND, c.get(Calendar.SECOND) / count * count);
                break;
            case 'h':
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) / count * count);
                break;
            case 'd':
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
                break;
            case 'w':
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                if (c.getTime().after(time))
                    c.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case 'M':
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            default:
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / count * count);
                break;
        }
        return c.getTimeInMillis();
    }
}
