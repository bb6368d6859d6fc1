/*
 * Stand-in for the trading server: the instruments of the stand-in server and their price moves.
 */
package stubserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

final class Market {
    final UUID quotePolicyId = UUID.nameUUIDFromBytes("quotepolicy:default".getBytes(StandardCharsets.UTF_8));
    private final List<MarketInstrument> instruments = new ArrayList<MarketInstrument>();
    private final Random random = new Random();

    Market() {
        UUID usd = ServerAccount.currencyId("USD");
        // code, description, currency, quote policy, denominator, start bid (ticks), spread (ticks),
        // largest move per tick (ticks), contract size, DQ max move, lot above which a quote is needed
        instruments.add(new MarketInstrument("EURUSD", "Euro / US Dollar", usd, quotePolicyId,
                100000, 108500, 20, 15, new BigDecimal(100000), 10, new BigDecimal(20)));
        instruments.add(new MarketInstrument("GBPUSD", "British Pound / US Dollar", usd, quotePolicyId,
                100000, 126800, 25, 18, new BigDecimal(100000), 10, new BigDecimal(20)));
        instruments.add(new MarketInstrument("XAUUSD", "Gold / US Dollar", usd, quotePolicyId,
                100, 203050, 50, 40, new BigDecimal(100), 20, new BigDecimal(20)));
        instruments.add(new MarketInstrument("XAGUSD", "Silver / US Dollar", usd, quotePolicyId,
                1000, 23150, 30, 15, new BigDecimal(5000), 20, new BigDecimal(20)));
        instruments.add(DeliveryHandlers.goldBar(usd, quotePolicyId));
        long now = System.currentTimeMillis();
        for (MarketInstrument ins : instruments) {
            ins.seedHistory(random, now, TradingServer.PRICE_INTERVAL_MS);
        }
        BOHandlers.offer(instruments.get(0));
    }

    List<MarketInstrument> instruments() {
        return Collections.unmodifiableList(instruments);
    }

    MarketInstrument get(UUID id) {
        for (MarketInstrument ins : instruments) {
            if (ins.id.equals(id)) {
                return ins;
            }
        }
        return null;
    }

    /** Moves every price one random step. */
    void move() {
        Date now = new Date();
        synchronized (random) {
            for (MarketInstrument ins : instruments) {
                ins.move(random, now);
            }
        }
    }

    /** {@code <Commands><QuotationCommand><Quotation/>...</QuotationCommand></Commands>}, of these instruments (null: all). */
    Xml quotationCommands(java.util.Set<UUID> only) {
        Xml commands = new Xml("Commands");
        Xml command = commands.add("QuotationCommand");
        for (MarketInstrument ins : instruments) {
            if (only == null || only.contains(ins.id)) {
                command.add(ins.quotationXml());
            }
        }
        return commands;
    }
}
