/*
 * Stand-in for the trading server: connection upkeep on the stand-in server. Recover takes a
 * session up again on a new connection (after a drop or a restart); SaveLog keeps the client's
 * log entries with the session's customer.
 */
package stubserver;

import stubserver.ClientConnection.Request;

final class ConnectionHandlers {
    private ConnectionHandlers() {
    }

    /**
     * Comes on a new connection with the old session in the head: the session's pushes move to
     * this connection (once the Result is sent, when it was past GetInitData).
     */
    static RequestHandlers.Reply recover(Request request, final Session session) {
        session.connection = request.connection;
        Xml result = RequestHandlers.result(request).element("content_result", true);
        return new RequestHandlers.Reply(result, new Runnable() {
            @Override
            public void run() {
                if (!session.ended && session.account != null) {
                    session.pushEnabled = true;
                }
            }
        });
    }

    /** {@code <Log Code Time Description><Detail AccountId Description/>…</Log>}: kept with the customer. */
    static RequestHandlers.Reply saveLog(Request request, Session session) {
        org.w3c.dom.Node log = Xml.child(request.arguments, "Log");
        if (log != null) {
            synchronized (session.customer.logs) {
                session.customer.logs.add(Xml.attribute(log, "Code") + " " + Xml.attribute(log, "Time")
                        + " " + Xml.attribute(log, "Description"));
            }
        }
        return new RequestHandlers.Reply(RequestHandlers.result(request), null);
    }
}
