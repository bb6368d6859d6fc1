/*
 * Stand-in for the trading server: binary options (stubs/README.md). A Place whose order carries
 * a BOBetTypeId books an option: the amount leaves the balance, the order is Executed at the
 * current price (buy: Ask, "up") and after its frequency settles against the price then: a won
 * option pays the amount back with amount x odds (TradePL), a lost one keeps it (TradePL -amount).
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

final class BOHandlers {
    static final String COMPLETED = "Completed";
    static final UUID RISE_FALL = UUID.nameUUIDFromBytes("botype:RiseFall".getBytes(StandardCharsets.UTF_8));
    /** The frequencies (seconds) of the bet type and the odds paid on each. */
    private static final int[] FREQUENCIES = {30, 60};
    private static final String[] ODDS = {"0.80", "0.85"};
    private static final AtomicInteger sNextCode = new AtomicInteger(1);

    private BOHandlers() {
    }

    /** Makes the instrument offer the bet type, written in its Instrument as {@code <BOBetTypes>}. */
    static void offer(MarketInstrument ins) {
        ins.binaryOptions = true;
        Xml types = new Xml("BOBetTypes");
        Xml type = types.add("BOBetType").attr("Id", RISE_FALL).attr("Name", "Rise/Fall");
        for (int i = 0; i < FREQUENCIES.length; i++) {
            type.add("Option").attr("Frequency", FREQUENCIES[i]).attr("Odds", ODDS[i]);
        }
        ins.extras.add(types);
    }

    /** A placing of an option: its order carries a BOBetTypeId. */
    static boolean isOption(Request request) {
        Node order = Xml.child(Xml.child(request.arguments, "PlacingInstruction"), "Order");
        return order != null && Xml.attribute(order, "BOBetTypeId") != null;
    }

    static Reply place(final TradingServer server, Request request, Session session) {
        Node pi = Xml.child(request.arguments, "PlacingInstruction");
        Node o = Xml.child(pi, "Order");
        final ServerAccount account = session.account;
        if (account == null || !account.id.equals(OrderHandlers.uuid(Xml.attribute(pi, "AccountId")))) {
            return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "Not the session's account");
        }
        MarketInstrument ins = server.market.get(OrderHandlers.uuid(Xml.attribute(pi, "InstrumentId")));
        int option = -1;
        for (int i = 0; i < FREQUENCIES.length; i++) {
            if (String.valueOf(FREQUENCIES[i]).equals(Xml.attribute(o, "BOFrequency"))) {
                option = i;
            }
        }
        BigDecimal amount = OrderHandlers.decimal(o, "Lot");
        final ServerOrder order = new ServerOrder();
        String code;
        synchronized (account) {
            if (ins == null || !ins.binaryOptions || option < 0
                    || !RISE_FALL.equals(OrderHandlers.uuid(Xml.attribute(o, "BOBetTypeId")))) {
                code = "InstrumentIsNotAccepting";
            } else if (amount == null || amount.signum() <= 0) {
                code = "InvalidLotBalance";
            } else if (amount.compareTo(account.getBalance()) > 0) {
                code = "BalanceOrEquityIsShort";
            } else {
                code = "OK";
                order.id = OrderHandlers.uuid(Xml.attribute(o, "Id"));
                order.instrumentId = ins.id;
                order.code = String.format("B%06d", sNextCode.getAndIncrement());
                order.isBuy = OrderHandlers.bool(o, "IsBuy");
                order.isOpen = true;
                order.lot = amount;
                order.lotBalance = BigDecimal.ZERO;
                order.price = order.isBuy ? ins.ask() : ins.bid();
                order.time = new Date();
                order.endTime = new Date(order.time.getTime() + FREQUENCIES[option] * 1000L);
                order.phase = ServerOrder.EXECUTED;
                order.orderType = "SpotTrade";
                order.tradeOption = "Invalid";
                order.boBetTypeId = RISE_FALL;
                order.boFrequency = FREQUENCIES[option];
                order.boOdds = ODDS[option];
                account.addBalance(amount.negate());
                account.addOrder(order);
            }
        }
        Xml result = RequestHandlers.result(request);
        result.add("ErrorCode").add("Order").attr("Id", Xml.attribute(o, "Id")).attr("ErrorCode", code);
        return new Reply(result, !"OK".equals(code) ? null : new Runnable() {
            @Override
            public void run() {
                server.pushAccount(account, account.changeXml(server.market, Collections.singletonList(order)));
            }
        });
    }

    /**
     * Settles every option of every account whose end lies at or before the given time, at the
     * price then (an up option wins above its price, a down one below), and pushes them with the
     * Fund. Returns how many were settled.
     */
    static int settle(TradingServer server, long at) {
        int count = 0;
        for (String loginId : server.getLoginIds()) {
            for (ServerAccount account : server.getCustomer(loginId).accounts) {
                List<ServerOrder> settled = new ArrayList<ServerOrder>();
                synchronized (account) {
                    for (ServerOrder o : account.allOrders()) {
                        if (o.boBetTypeId == null || !ServerOrder.EXECUTED.equals(o.phase) || o.endTime.getTime() > at) {
                            continue;
                        }
                        MarketInstrument ins = server.market.get(o.instrumentId);
                        o.boSettlePrice = o.isBuy ? ins.ask() : ins.bid();
                        int move = new BigDecimal(o.boSettlePrice).compareTo(new BigDecimal(o.price));
                        BigDecimal pl = o.lot.negate();
                        if (o.isBuy ? move > 0 : move < 0) {
                            pl = o.lot.multiply(new BigDecimal(o.boOdds)).setScale(account.currencyDecimals, RoundingMode.HALF_UP);
                            account.addBalance(o.lot.add(pl));
                        }
                        o.tradePL = pl.toPlainString();
                        o.phase = COMPLETED;
                        settled.add(o);
                    }
                }
                if (!settled.isEmpty()) {
                    server.pushAccount(account, account.changeXml(server.market, settled));
                }
                count += settled.size();
            }
        }
        return count;
    }
}
