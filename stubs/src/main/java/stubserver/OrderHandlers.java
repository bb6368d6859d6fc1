/*
 * Stand-in for the trading server: Quote and Place (stubs/README.md). A placing is checked (lot
 * rules, limit/stop price against the market, margin against the usable funds) as one
 * transaction; DQ orders execute at the current price, limit/stop orders stay working. The
 * changed account is pushed after the Result.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

/**
 * Answers Quote and Place requests and fills working orders after price moves, all against the
 * server's market and the session's account. place() runs every check for all orders of an
 * instruction under the account's lock before it creates any order, so a failing order leaves the
 * account unchanged, and the one resulting code is reported for every order. execute() is shared
 * by place() for DQ orders and by fillReached() for working orders: it books the commission,
 * lowers the closed positions and books their profit, and adds if-done close orders. Order codes
 * come from one static counter shared by all instances, and place() hands its account push to the
 * Reply as the step to run after the Result is sent.
 */
final class OrderHandlers {
    /** Charged on every execution, per lot, in the account currency. */
    static final BigDecimal COMMISSION_PER_LOT = new BigDecimal(5);
    private static final AtomicInteger sNextCode = new AtomicInteger(1);

    private final TradingServer server;

    OrderHandlers(TradingServer server) {
        this.server = server;
    }

    /** {@code <Quote InstrumentId Lot IsBuy/>}: the current price for that lot. */
    Reply quote(Request request, Session session) {
        Node q = Xml.child(request.arguments, "Quote");
        MarketInstrument ins = q == null ? null : server.market.get(uuid(Xml.attribute(q, "InstrumentId")));
        if (ins == null) {
            return RequestHandlers.error(request, "InstrumentIsNotAccepting", "Unknown instrument");
        }
        Xml result = RequestHandlers.result(request);
        result.add("QuoteAnswer").attr("InstrumentId", ins.id)
                .attr("Ask", ins.ask()).attr("Bid", ins.bid())
                .attr("AnswerLot", Xml.attribute(q, "Lot"))
                .attr("Timestamp", TradingServer.formatDate(new Date()));
        return new Reply(result, null);
    }

    /** {@code <PlacingInstruction>} with its orders: one ErrorCode per order, then the Account push. */
    Reply place(Request request, final Session session) {
        Node pi = Xml.child(request.arguments, "PlacingInstruction");
        final ServerAccount account = session.account;
        MarketInstrument ins = pi == null ? null : server.market.get(uuid(Xml.attribute(pi, "InstrumentId")));
        if (account == null || !account.id.equals(uuid(Xml.attribute(pi, "AccountId")))) {
            return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "Not the session's account");
        }
        List<Node> orderNodes = children(pi, "Order");
        String placingType = Xml.attribute(pi, "PlacingType");
        // a pair close is a DQ placing of opposite closes
        boolean isDQ = "SpotTrade".equals(placingType) || "Market".equals(placingType) || "Pair".equals(placingType);
        final List<ServerOrder> changed = new ArrayList<ServerOrder>();
        String code;
        synchronized (account) {
            code = ins == null ? "InstrumentIsNotAccepting" : "OK";
            BigDecimal margin = BigDecimal.ZERO;
            java.util.Map<UUID, BigDecimal> closing = new java.util.HashMap<UUID, BigDecimal>();
            for (int i = 0; i < orderNodes.size() && "OK".equals(code); i++) {
                Node o = orderNodes.get(i);
                boolean isBuy = bool(o, "IsBuy");
                BigDecimal lot = decimal(o, "Lot");
                code = checkLot(ins, lot);
                if ("OK".equals(code) && !isDQ) {
                    code = checkPrice(ins, isBuy, "Stop".equals(Xml.attribute(o, "TradeOption")), decimal(o, "SetPrice"));
                }
                if ("OK".equals(code) && bool(o, "IsOpen")) {
                    margin = margin.add(lot.multiply(ins.contractSize).multiply(new BigDecimal(isBuy ? ins.ask() : ins.bid())));
                } else if ("OK".equals(code)) {
                    code = checkCloses(account, ins, isBuy, lot, children(o, "OpenCloseRelation"), closing);
                }
            }
            if ("OK".equals(code) && margin.divide(ServerAccount.LEVERAGE, 2, RoundingMode.HALF_UP)
                    .compareTo(account.usable(server.market)) > 0) {
                code = "MarginIsNotEnough";
            }
            if ("OK".equals(code)) {
                for (Node o : orderNodes) {
                    ServerOrder order = newOrder(o, ins);
                    if (isDQ) {
                        execute(account, ins, order, Xml.attribute(o, "LimitPriceForIfDone"),
                                Xml.attribute(o, "StopPriceForIfDone"), changed);
                    } else {
                        order.phase = ServerOrder.PLACED;
                        order.price = Xml.attribute(o, "SetPrice");
                        order.orderType = "OneCancelOther".equals(placingType) ? placingType
                                : "Stop".equals(order.tradeOption) ? "Stop" : "Limit";
                        order.endTime = date(Xml.attribute(pi, "EndTime"));
                    }
                    account.addOrder(order);
                    changed.add(0, order);
                }
            }
        }
        Xml result = RequestHandlers.result(request);
        Xml codes = result.add("ErrorCode");
        for (Node o : orderNodes) {
            codes.add("Order").attr("Id", Xml.attribute(o, "Id")).attr("ErrorCode", code);
        }
        return new Reply(result, changed.isEmpty() ? null : new Runnable() {
            @Override
            public void run() {
                if (session.pushEnabled) {
                    session.connection.push(account.changeXml(server.market, changed));
                }
            }
        });
    }

    /**
     * After a price move: a working limit or stop (not OCO) whose price the market has passed
     * executes at the market price (a close only while its positions hold the lot); the changed
     * orders are pushed.
     */
    void fillReached() {
        for (String loginId : server.getLoginIds()) {
            for (ServerAccount account : server.getCustomer(loginId).accounts) {
                List<ServerOrder> changed = new ArrayList<ServerOrder>();
                synchronized (account) {
                    for (ServerOrder o : account.allOrders()) {
                        MarketInstrument ins = server.market.get(o.instrumentId);
                        if (ServerOrder.PLACED.equals(o.phase) && !"OneCancelOther".equals(o.orderType) && ins != null
                                && !"OK".equals(checkPrice(ins, o.isBuy, "Stop".equals(o.tradeOption), new BigDecimal(o.price)))
                                && closesHeld(account, o)) {
                            String type = o.orderType;
                            execute(account, ins, o, null, null, changed);
                            o.orderType = type;
                            changed.add(0, o);
                        }
                    }
                }
                if (!changed.isEmpty()) {
                    server.pushAccount(account, account.changeXml(server.market, changed));
                }
            }
        }
    }

    private static boolean closesHeld(ServerAccount account, ServerOrder order) {
        for (java.util.Map.Entry<UUID, BigDecimal> e : order.closes.entrySet()) {
            ServerOrder open = account.getOrder(e.getKey());
            if (open == null || !open.isOpenPosition() || open.lotBalance.compareTo(e.getValue()) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Min..Max on the Step grid, as the instrument's lot settings say. */
    static String checkLot(MarketInstrument ins, BigDecimal lot) {
        if (lot != null && lot.compareTo(ins.lotMax) > 0) {
            return "OrderLotExceedMaxLot";
        }
        if (lot == null || lot.compareTo(ins.lotMin) < 0 || lot.remainder(ins.lotStep).signum() != 0) {
            return "InvalidLotBalance";
        }
        return "OK";
    }

    /** A limit lies on the better side of the market price the order trades at, a stop on the worse. */
    static String checkPrice(MarketInstrument ins, boolean isBuy, boolean isStop, BigDecimal price) {
        if (price == null) {
            return "InvalidPrice";
        }
        int cmp = price.compareTo(new BigDecimal(isBuy ? ins.ask() : ins.bid()));
        boolean above = isBuy != isStop;
        return (above ? cmp <= 0 : cmp >= 0) ? "OK" : "InvalidPrice";
    }

    /**
     * Each closed order is an open position of this instrument on the other side with the lot left;
     * closing adds up what the instruction's orders close of each position (a pair close may split one).
     */
    private static String checkCloses(ServerAccount account, MarketInstrument ins, boolean isBuy,
                                      BigDecimal lot, List<Node> relations, java.util.Map<UUID, BigDecimal> closing) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Node r : relations) {
            ServerOrder open = account.getOrder(uuid(Xml.attribute(r, "OpenOrderId")));
            BigDecimal closed = decimal(r, "ClosedLot");
            if (open == null || !open.isOpenPosition() || open.isBuy == isBuy || !open.instrumentId.equals(ins.id)) {
                return "OpenOrderNotExists";
            }
            if (closed == null || closed.signum() <= 0) {
                return "InvalidRelation";
            }
            BigDecimal total = closed.add(closing.containsKey(open.id) ? closing.get(open.id) : BigDecimal.ZERO);
            if (total.compareTo(open.lotBalance) > 0) {
                return "ExceedOpenLotBalance";
            }
            closing.put(open.id, total);
            sum = sum.add(closed);
        }
        return relations.isEmpty() || sum.compareTo(lot) != 0 ? "InvalidRelation" : "OK";
    }

    private static ServerOrder newOrder(Node o, MarketInstrument ins) {
        ServerOrder order = new ServerOrder();
        order.id = uuid(Xml.attribute(o, "Id"));
        order.instrumentId = ins.id;
        order.isBuy = bool(o, "IsBuy");
        order.isOpen = bool(o, "IsOpen");
        order.lot = decimal(o, "Lot");
        order.lotBalance = order.isOpen ? order.lot : BigDecimal.ZERO;
        order.tradeOption = Xml.attribute(o, "TradeOption");
        order.code = String.format("%s%06d", order.isOpen ? "O" : "C", sNextCode.getAndIncrement());
        order.time = new Date();
        for (Node r : children(o, "OpenCloseRelation")) {
            BigDecimal closed = order.closes.get(uuid(Xml.attribute(r, "OpenOrderId")));
            order.closes.put(uuid(Xml.attribute(r, "OpenOrderId")), decimal(r, "ClosedLot").add(closed == null ? BigDecimal.ZERO : closed));
        }
        return order;
    }

    /**
     * Fills the order at the current price: an open becomes a position, a close lowers the
     * closed positions and books their profit; the commission is charged. If-done prices of an
     * open become working close orders of the new position.
     */
    private void execute(ServerAccount account, MarketInstrument ins, ServerOrder order, String ifDoneLimit,
                         String ifDoneStop, List<ServerOrder> changed) {
        String[] ifDone = order.isOpen ? new String[]{ifDoneLimit, ifDoneStop} : new String[2];
        order.phase = ServerOrder.EXECUTED;
        order.orderType = "SpotTrade";
        order.price = order.isBuy ? ins.ask() : ins.bid();
        BigDecimal price = new BigDecimal(order.price);
        order.commissionSum = order.lot.multiply(COMMISSION_PER_LOT).setScale(account.currencyDecimals, RoundingMode.HALF_UP);
        account.addBalance(order.commissionSum.negate());
        for (java.util.Map.Entry<UUID, BigDecimal> e : order.closes.entrySet()) {
            ServerOrder open = account.getOrder(e.getKey());
            open.lotBalance = open.lotBalance.subtract(e.getValue());
            BigDecimal move = price.subtract(new BigDecimal(open.price));
            account.addBalance((open.isBuy ? move : move.negate()).multiply(e.getValue()).multiply(ins.contractSize)
                    .setScale(account.currencyDecimals, RoundingMode.HALF_UP));
            changed.add(open);
        }
        for (int i = 0; i < 2; i++) {
            if (ifDone[i] != null && !ifDone[i].isEmpty()) {
                ServerOrder done = new ServerOrder();
                done.id = UUID.randomUUID();
                done.instrumentId = ins.id;
                done.code = String.format("C%06d", sNextCode.getAndIncrement());
                done.isBuy = !order.isBuy;
                done.lot = order.lot;
                done.lotBalance = BigDecimal.ZERO;
                done.price = ifDone[i];
                done.time = order.time;
                done.phase = ServerOrder.PLACED;
                done.orderType = i == 0 ? "Limit" : "Stop";
                done.tradeOption = i == 0 ? "Better" : "Stop";
                done.closes.put(order.id, order.lot);
                account.addOrder(done);
                changed.add(done);
            }
        }
    }

    private static List<Node> children(Node parent, String name) {
        List<Node> list = new ArrayList<Node>();
        for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
                list.add(c);
            }
        }
        return list;
    }

    static UUID uuid(String s) {
        try {
            return s == null ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static boolean bool(Node node, String name) {
        return "true".equalsIgnoreCase(Xml.attribute(node, name));
    }

    static BigDecimal decimal(Node node, String name) {
        String s = Xml.attribute(node, name);
        try {
            return s == null || s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Date date(String s) {
        try {
            return s == null ? null : new java.text.SimpleDateFormat(TradingServer.DATE_FORMAT, java.util.Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
