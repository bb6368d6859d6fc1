/*
 * Stand-in for the trading server: the account status of the stand-in server. Fund figures from the
 * account's positions at current prices, the alert level that a falling margin rate raises and
 * ResetAlertLevel clears, and the price alerts whose state UpdatePriceAlertState sets.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

final class AccountHandlers {
    /** Margin rates (equity / necessary, percent) below which alert levels 1, 2 and 3 begin. */
    private static final int[] ALERT_RATES = {200, 150, 120};

    /** A price alert of an account: State 0 pending; other states as the client sets them. */
    static final class PriceAlert {
        final UUID id;
        final UUID instrumentId;
        final String price;
        volatile int state;

        PriceAlert(String name, UUID instrumentId, String price) {
            this.id = UUID.nameUUIDFromBytes(("pricealert:" + name).getBytes(StandardCharsets.UTF_8));
            this.instrumentId = instrumentId;
            this.price = price;
        }

        Xml toXml() {
            return new Xml("PriceAlert").attr("Id", id).attr("InstrumentId", instrumentId)
                    .attr("Price", price).attr("State", state);
        }
    }

    private AccountHandlers() {
    }

    /** Each account starts with one alert: EURUSD at 1.09000. */
    static void seedPriceAlerts(ServerAccount account) {
        UUID eurusd = UUID.nameUUIDFromBytes("instrument:EURUSD".getBytes(StandardCharsets.UTF_8));
        account.priceAlerts.add(new PriceAlert(account.code + ":1", eurusd, "1.09000"));
    }

    /** Floating P/L of the open positions: a buy closes at the bid, a sell at the ask. */
    static BigDecimal floating(ServerAccount account, Market market) {
        BigDecimal sum = BigDecimal.ZERO;
        for (ServerOrder o : account.liveOrders()) {
            MarketInstrument ins = market.get(o.instrumentId);
            if (!o.isOpenPosition() || ins == null || o.price == null) {
                continue;
            }
            BigDecimal close = new BigDecimal(o.isBuy ? ins.bid() : ins.ask());
            BigDecimal pl = close.subtract(new BigDecimal(o.price)).multiply(o.lotBalance).multiply(ins.contractSize);
            sum = sum.add(o.isBuy ? pl : pl.negate());
        }
        return sum.setScale(account.currencyDecimals, RoundingMode.HALF_UP);
    }

    static BigDecimal equity(ServerAccount account, Market market) {
        return account.getBalance().add(floating(account, market));
    }

    /** The alert level of the current margin rate: 0 while the rate is above every ALERT_RATES. */
    static int marginLevel(ServerAccount account, Market market) {
        BigDecimal necessary = account.necessary(market);
        if (necessary.signum() <= 0) {
            return 0;
        }
        BigDecimal rate = equity(account, market).multiply(new BigDecimal(100)).divide(necessary, 2, RoundingMode.HALF_UP);
        int level = 0;
        while (level < ALERT_RATES.length && rate.compareTo(new BigDecimal(ALERT_RATES[level])) < 0) {
            level++;
        }
        return level;
    }

    /**
     * Raises the kept alert level when the margin rate has fallen into a higher level than at the
     * last check, and pushes the changed Account. A reset level stays 0 until the rate falls further.
     */
    static void checkAlertLevel(TradingServer server, ServerAccount account) {
        int level = marginLevel(account, server.market);
        boolean raised;
        synchronized (account) {
            raised = level > account.marginLevel && level > account.alertLevel;
            account.marginLevel = level;
            if (raised) {
                account.alertLevel = level;
            }
        }
        if (raised) {
            server.pushAccount(account, statusXml(account, server.market));
        }
    }

    /** The checks the price timer runs for every account. */
    static void checkAlertLevels(TradingServer server) {
        for (String loginId : server.getLoginIds()) {
            for (ServerAccount account : server.getCustomer(loginId).accounts) {
                checkAlertLevel(server, account);
            }
        }
    }

    /** {@code <Account Id><AlertLevel/><Fund/><PriceAlerts/></Account>}: the status part of a push. */
    static Xml statusXml(ServerAccount account, Market market) {
        Xml x = new Xml("Account");
        x.element("Id", account.id);
        x.element("AlertLevel", account.alertLevel);
        x.add(account.fundXml(market));
        x.add(priceAlertsXml(account));
        return x;
    }

    static Xml priceAlertsXml(ServerAccount account) {
        Xml x = new Xml("PriceAlerts");
        for (PriceAlert alert : account.priceAlerts) {
            x.add(alert.toXml());
        }
        return x;
    }

    /** accountId: sets the kept alert level to 0; then the changed Account is pushed. */
    static Reply resetAlertLevel(TradingServer server, Request request, Session session) {
        final ServerAccount account = session.customer.getAccount(request.argument("accountId"));
        if (account == null) {
            return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "Not the customer's account");
        }
        synchronized (account) {
            account.alertLevel = 0;
        }
        return new Reply(RequestHandlers.result(request), new Runnable() {
            @Override
            public void run() {
                server.pushAccount(account, statusXml(account, server.market));
            }
        });
    }

    /** {@code <PriceAlerts State Ids/>}: content_result true when every id is an alert of the account. */
    static Reply updatePriceAlertState(Request request, Session session) {
        ServerAccount account = session.account;
        org.w3c.dom.Node e = Xml.child(request.arguments, "PriceAlerts");
        boolean ok = account != null && e != null;
        if (ok) {
            int state = Integer.parseInt(Xml.attribute(e, "State"));
            for (String id : Xml.attribute(e, "Ids").split(",")) {
                PriceAlert found = null;
                for (PriceAlert alert : account.priceAlerts) {
                    if (alert.id.toString().equalsIgnoreCase(id.trim())) {
                        found = alert;
                    }
                }
                if (found == null) {
                    ok = false;
                } else {
                    found.state = state;
                }
            }
        }
        return RequestHandlers.contentResult(request, ok);
    }
}
