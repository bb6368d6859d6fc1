/*
 * Stand-in for the trading server: the quotation connection of the stand-in server, its plain
 * port for prices (stubs/README.md, "Quotation-connection methods"). GetInitData's Account carries
 * the session's <QuotationClient>; a Login with one of its watchwords ties the connection to the
 * session, which from then on gets its price pushes there, for the instruments it asked for, and
 * none on the trading connection. UpdateInstrumentForQuotation changes those instruments; Recover
 * takes the quotation login up again on a new connection.
 */
package stubserver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

final class QuotationHandlers {
    private QuotationHandlers() {
    }

    static Reply handle(TradingServer server, Request request) {
        TradingServer.log("quotation request " + request.method);
        switch (request.method) {
            case "Login": return login(server, request);
            case "UpdateInstrumentForQuotation": return updateInstruments(server, request);
            case "Recover": return recover(server, request);
            default: return RequestHandlers.error(request, RequestHandlers.ERROR_UNKNOWN_METHOD, "Unknown method " + request.method);
        }
    }

    /**
     * {@code <QuotationClient>} of GetInitData's Account: UserId (the customer), ClientId, the
     * Watchwords and the account's instruments as "instrumentId:quotePolicyId" pairs joined by ';'.
     */
    static Xml clientXml(Session session, ServerAccount account, Market market) {
        StringBuilder array = new StringBuilder();
        List<UUID> traded = account.instrumentIds;
        for (MarketInstrument ins : market.instruments()) {
            if (traded == null || traded.contains(ins.id)) {
                array.append(array.length() == 0 ? "" : ";").append(ins.id).append(':').append(ins.quotePolicyId);
            }
        }
        return new Xml("QuotationClient")
                .element("UserId", session.customer.id)
                .element("ClientId", session.quotationClientId)
                .element("Watchwords", String.join(",", session.watchwords))
                .element("InstrumentQuotePolicyIDArray", array);
    }

    /** userId, clientId and a watchword of that client: prices for instrumentAndQuotePolicyIDs go to this connection. */
    private static Reply login(TradingServer server, Request request) {
        for (Session s : server.sessions()) {
            if (!s.ended && s.customer.id.toString().equalsIgnoreCase(request.argument("userId"))
                    && s.quotationClientId.toString().equalsIgnoreCase(request.argument("clientId"))
                    && s.watchwords.contains(request.argument("watchword"))) {
                s.quotedInstruments = instrumentIds(request.argument("instrumentAndQuotePolicyIDs"));
                s.quotation = request.connection;
                return new Reply(RequestHandlers.result(request).element("Session", UUID.randomUUID()), null);
            }
        }
        return RequestHandlers.error(request, RequestHandlers.ERROR_LOGIN_FAILED, "Wrong quotation login");
    }

    /** InstrumentQuotePolicyIdArray: the logged-in connection's prices follow it. */
    private static Reply updateInstruments(TradingServer server, Request request) {
        for (Session s : server.sessions()) {
            if (s.quotation == request.connection) {
                s.quotedInstruments = instrumentIds(request.argument("InstrumentQuotePolicyIdArray"));
                return new Reply(RequestHandlers.result(request), null);
            }
        }
        return RequestHandlers.error(request, RequestHandlers.ERROR_SESSION_INVALID, "No quotation login on this connection");
    }

    /**
     * Comes on a new connection and names no login: the quotation logins whose connection dropped
     * and whose trading session has been taken up again (its Recover comes first) move here.
     */
    private static Reply recover(TradingServer server, Request request) {
        boolean taken = false;
        for (Session s : server.sessions()) {
            if (s.quotation != null && s.quotation.isClosed() && !s.ended && !s.connection.isClosed()) {
                s.quotation = request.connection;
                taken = true;
            }
        }
        return RequestHandlers.contentResult(request, taken);
    }

    /** Pushes the session's quoted prices to its quotation connection; false when it has none. */
    static boolean pushPrices(Session session, Market market) {
        ClientConnection quotation = session.quotation;
        if (quotation != null && !session.ended && !quotation.isClosed()) {
            quotation.push(market.quotationCommands(session.quotedInstruments));
        }
        return quotation != null;
    }

    private static Set<UUID> instrumentIds(String array) {
        Set<UUID> ids = new HashSet<UUID>();
        for (String pair : array == null ? new String[0] : array.split(";")) {
            if (!pair.trim().isEmpty()) {
                ids.add(UUID.fromString(pair.split(":")[0].trim()));
            }
        }
        return ids;
    }
}
