/*
 * Stand-in for the trading server: one login on the stand-in server. The token goes in the head of
 * every packet the client sends after Login.
 */
package stubserver;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class Session {
    final String token = UUID.randomUUID().toString();
    final ServerCustomer customer;
    /** The connection the session's requests come on; pushes go there. Recover moves it. */
    volatile ClientConnection connection;
    /** Set by GetInitData. */
    volatile ServerAccount account;
    /**
     * Pushes may go to the session only once the GetInitData Result has been sent: during login
     * the client's reader takes every Result to be the answer to a request.
     */
    volatile boolean pushEnabled;
    volatile boolean notified;
    volatile boolean ended;
    /** The session's quotation client (GetInitData's QuotationClient, QuotationHandlers). */
    final UUID quotationClientId = UUID.randomUUID();
    final List<String> watchwords = Arrays.asList(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    /** The quotation connection once logged in (then prices go there, not to connection), and its instruments. */
    volatile ClientConnection quotation;
    volatile Set<UUID> quotedInstruments;

    Session(ServerCustomer customer, ClientConnection connection) {
        this.customer = customer;
        this.connection = connection;
    }
}
