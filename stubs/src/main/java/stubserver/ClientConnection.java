/*
 * Stand-in for the trading server: one client connection to the stand-in server's TLS port (or its
 * plain quotation port). It reads packets, answers heartbeats itself and hands each named request
 * to RequestHandlers (QuotationHandlers); the price timer and kick-outs send pushes through it too.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.w3c.dom.Node;

final class ClientConnection implements Runnable {
    private final TradingServer server;
    private final Socket socket;
    /** A connection to the quotation port: its requests go to QuotationHandlers, its pushes are prices (flag 0x01). */
    private final boolean quotation;
    private final Object writeLock = new Object();
    private OutputStream out;
    private volatile boolean closed;

    ClientConnection(TradingServer server, Socket socket, boolean quotation) {
        this.server = server;
        this.socket = socket;
        this.quotation = quotation;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            synchronized (writeLock) {
                out = socket.getOutputStream();
            }
            while (!closed) {
                Packet packet = Packet.read(in);
                onPacket(packet);
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            if (!closed) {
                TradingServer.log("connection " + socket.getRemoteSocketAddress() + ": " + e);
            }
        } finally {
            close();
            server.onConnectionClosed(this);
        }
    }

    private void onPacket(Packet packet) throws IOException {
        Node root = packet.content.length == 0 ? null : Xml.parse(packet.content);
        String invokeId = Xml.attribute(root, "InvokeId");
        String method = Xml.attribute(root, "Method");
        if (packet.isHeartbeat() || (root != null && method == null)) {
            // A heartbeat: <Request InvokeId/> with flag IsHeartBeat, answered with flag IsHeartBeatOk.
            if (invokeId == null) {
                send(Packet.FLAG_HEARTBEAT_OK, new byte[0]);
            } else {
                send(Packet.FLAG_HEARTBEAT_OK, new Xml("Result").attr("InvokeId", invokeId).toBytes());
            }
            return;
        }
        if (root == null || !"Request".equals(root.getNodeName())) {
            TradingServer.log("ignored a packet that is no <Request>");
            return;
        }
        Request request = new Request(invokeId, method, Xml.child(root, "Arguments"), packet.session, this);
        RequestHandlers.Reply reply = quotation ? QuotationHandlers.handle(server, request) : server.handlers.handle(request);
        synchronized (writeLock) {
            send(0, reply.result.toBytes());
            if (reply.afterSend != null) {
                reply.afterSend.run();
            }
        }
    }

    /** Sends a push (Commands, Account, KickoutCommand); false when the connection is gone. */
    boolean push(Xml document) {
        try {
            send(quotation ? Packet.FLAG_PRICE : 0, document.toBytes());
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    private void send(int flags, byte[] content) throws IOException {
        byte[] packet = Packet.build(flags, content);
        synchronized (writeLock) {
            if (closed || out == null) {
                throw new IOException("connection closed");
            }
            out.write(packet);
            out.flush();
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One named request as it came: {@code <Request InvokeId Method><Arguments/></Request>}. */
    static final class Request {
        final String invokeId;
        final String method;
        final Node arguments;
        /** The session token from the packet head ("" before login). */
        final String sessionToken;
        final ClientConnection connection;

        Request(String invokeId, String method, Node arguments, String sessionToken,
                ClientConnection connection) {
            this.invokeId = invokeId;
            this.method = method;
            this.arguments = arguments;
            this.sessionToken = sessionToken;
            this.connection = connection;
        }

        /** The text of the argument {@code <name>text</name>}, or null. */
        String argument(String name) {
            return Xml.childText(arguments, name);
        }
    }
}
