/*
 * Stand-in for the trading server: account security of the stand-in server. UpdatePassword changes
 * the customer's password or telephone PIN when the old one is right, VerifyMarginPin checks the
 * margin PIN, UpdateInstrumentSetting sets the instruments an account trades (GetInitData then
 * sends only those).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

final class SettingsHandlers {
    private SettingsHandlers() {
    }

    /** {@code <PasswordInfo Type OldPassword NewPassword/>}: content_result false for a wrong old one. */
    static Reply updatePassword(Request request, Session session) {
        Node info = Xml.child(request.arguments, "PasswordInfo");
        return RequestHandlers.contentResult(request, session.customer.changeSecret(Xml.attribute(info, "Type"),
                Xml.attribute(info, "OldPassword"), Xml.attribute(info, "NewPassword")));
    }

    /** {@code <VerifyMarginPin AccountId MarginPin/>}: content_result true when the PIN is right. */
    static Reply verifyMarginPin(Request request, Session session) {
        Node info = Xml.child(request.arguments, "VerifyMarginPin");
        boolean ok = session.customer.getAccount(Xml.attribute(info, "AccountId")) != null
                && session.customer.checkSecret("MarginPin", Xml.attribute(info, "MarginPin"));
        return RequestHandlers.contentResult(request, ok);
    }

    /** {@code <Instruments AccountId><Instrument Id/>...</Instruments>}: the market's instruments named become the list. */
    static Reply updateInstrumentSetting(TradingServer server, Request request, Session session) {
        Node info = Xml.child(request.arguments, "Instruments");
        ServerAccount account = session.customer.getAccount(Xml.attribute(info, "AccountId"));
        if (account == null) {
            return RequestHandlers.contentResult(request, false);
        }
        List<UUID> ids = new ArrayList<UUID>();
        for (Node c = info.getFirstChild(); c != null; c = c.getNextSibling()) {
            String id = Xml.attribute(c, "Id");
            MarketInstrument ins = id == null ? null : server.market.get(UUID.fromString(id));
            if (ins != null) {
                ids.add(ins.id);
            }
        }
        account.instrumentIds = ids;
        return RequestHandlers.contentResult(request, true);
    }
}
