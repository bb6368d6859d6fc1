/*
 * Stand-in for the trading server: ModifyOrder, CancelOrder, ClearOrder and QueryOrder
 * (stubs/README.md), answered from the orders of the session's account. A changed order is
 * pushed in an <Account> after the Result.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

/**
 * Answers modify, cancel, clear and query requests for orders, each only when the request names
 * the account bound to the session, and otherwise gives an invalid-account error. Changes to an
 * order are checked and made while holding the account's lock. Modify also checks the lot and the
 * price, and for an open order whose lot grows it checks the extra margin against usable funds. A
 * successful change returns a Reply carrying a task that pushes the changed order when the session
 * has push enabled.
 */
final class WorkingOrderHandlers {
    private final TradingServer server;

    WorkingOrderHandlers(TradingServer server) {
        this.server = server;
    }

    /** {@code <ModifyOrder OrderId AccountId [SetPrice] [Lot]/>}: a Placed order takes the new price and lot. */
    Reply modify(Request request, Session session) {
        Node m = Xml.child(request.arguments, "ModifyOrder");
        ServerAccount account = account(m, "AccountId", session);
        if (account == null) {
            return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "Not the session's account");
        }
        String code;
        ServerOrder order;
        synchronized (account) {
            order = account.getOrder(OrderHandlers.uuid(Xml.attribute(m, "OrderId")));
            MarketInstrument ins = order == null ? null : server.market.get(order.instrumentId);
            if (ins == null) {
                code = "TransactionNotExists";
            } else if (!ServerOrder.PLACED.equals(order.phase)) {
                code = "InvalidTransactionPhase";
            } else {
                BigDecimal price = Xml.attribute(m, "SetPrice") == null ? new BigDecimal(order.price) : OrderHandlers.decimal(m, "SetPrice");
                BigDecimal lot = Xml.attribute(m, "Lot") == null ? order.lot : OrderHandlers.decimal(m, "Lot");
                code = OrderHandlers.checkLot(ins, lot);
                if ("OK".equals(code)) {
                    code = OrderHandlers.checkPrice(ins, order.isBuy, "Stop".equals(order.tradeOption), price);
                }
                if ("OK".equals(code) && order.isOpen && lot.compareTo(order.lot) > 0
                        && lot.subtract(order.lot).multiply(ins.contractSize).multiply(price)
                        .divide(ServerAccount.LEVERAGE, 2, RoundingMode.HALF_UP).compareTo(account.usable(server.market)) > 0) {
                    code = "MarginIsNotEnough";
                }
                if ("OK".equals(code)) {
                    order.price = price.toPlainString();
                    order.lot = lot;
                    order.lotBalance = order.isOpen ? lot : order.lotBalance;
                }
            }
        }
        if (!"OK".equals(code)) {
            return RequestHandlers.error(request, code, "The order was not modified");
        }
        return pushAfter(RequestHandlers.result(request).element("content_result", true), session, account, order);
    }

    /** {@code <Order Id AccountId/>}: a Placed order becomes Canceled (Remark CustomerCanceled). */
    Reply cancel(Request request, Session session) {
        return change(request, session, true);
    }

    /** {@code <Order Id AccountId/>}: a finished order (not Placed, no open position) is deleted. */
    Reply clear(Request request, Session session) {
        return change(request, session, false);
    }

    private Reply change(Request request, Session session, boolean cancel) {
        Node o = Xml.child(request.arguments, "Order");
        ServerAccount account = account(o, "AccountId", session);
        if (account == null) {
            return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "Not the session's account");
        }
        String code = "OK";
        ServerOrder order;
        synchronized (account) {
            order = account.getOrder(OrderHandlers.uuid(Xml.attribute(o, "Id")));
            if (order == null || ServerOrder.DELETED.equals(order.phase)) {
                code = "TransactionNotExists";
            } else if (cancel != ServerOrder.PLACED.equals(order.phase) || order.isOpenPosition()) {
                code = cancel ? "TransactionCannotBeCanceled" : "OrderCannotBeDeleted";
            } else if (cancel) {
                order.phase = ServerOrder.CANCELED;
                order.remark = "CustomerCanceled";
            } else {
                order.phase = ServerOrder.DELETED;
            }
        }
        Xml result = RequestHandlers.result(request).element("ErrorCode", code);
        return "OK".equals(code) ? pushAfter(result, session, account, order) : new Reply(result, null);
    }

    /**
     * {@code <QueryOrder AccountId [InstrumentId] [FromTime] [ToTime]/>}: {@code <Orders>} of the
     * account's orders placed in that time (bounds included), cleared ones left out.
     */
    Reply query(Request request, Session session) {
        Node q = Xml.child(request.arguments, "QueryOrder");
        ServerAccount account = account(q, "AccountId", session);
        if (account == null) {
            return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "Not the session's account");
        }
        UUID instrumentId = OrderHandlers.uuid(Xml.attribute(q, "InstrumentId"));
        Date from = OrderHandlers.date(Xml.attribute(q, "FromTime"));
        Date to = OrderHandlers.date(Xml.attribute(q, "ToTime"));
        Xml result = RequestHandlers.result(request);
        Xml orders = result.add("Orders");
        for (ServerOrder o : account.allOrders()) {
            if (!ServerOrder.DELETED.equals(o.phase) && (instrumentId == null || instrumentId.equals(o.instrumentId))
                    && (from == null || !o.time.before(from)) && (to == null || !o.time.after(to))) {
                orders.add(o.toXml());
            }
        }
        return new Reply(result, null);
    }

    private static ServerAccount account(Node node, String attr, Session session) {
        ServerAccount account = session.account;
        return node != null && account != null && account.id.equals(OrderHandlers.uuid(Xml.attribute(node, attr))) ? account : null;
    }

    private Reply pushAfter(Xml result, final Session session, final ServerAccount account, final ServerOrder order) {
        return new Reply(result, new Runnable() {
            @Override
            public void run() {
                if (session.pushEnabled) {
                    session.connection.push(account.changeXml(server.market, Collections.singletonList(order)));
                }
            }
        });
    }
}
