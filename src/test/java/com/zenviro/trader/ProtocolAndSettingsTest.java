/*
 * Exercises the layers under the trader protocol without the UI. Settings are parsed from the
 * config and path files. Packets framed by PacketBuilder are read back by TcpClient over real
 * loopback sockets, and further tests cover TLS host checks, quotation connection reset, matching
 * Results to requests by invoke id, and error code decoding. Socket tests open a ServerSocket on
 * port 0, connect a TcpConnection, accept the peer, write raw packets from the peer side, and read
 * them through ReceiveData_C into a fresh PackageHead. Sockets are closed at each test's end, and
 * the test that turns the quotation server on restores settings in finally.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.message.AppSetting;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.PackageHead;
import com.zenviro.trader.tcp.TcpClient;
import com.zenviro.trader.tcp.TcpConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

/** The rules under the protocol and the settings: files parsed, packets framed, Results matched, error codes decoded. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolAndSettingsTest {

    /**
     * Parses UTF-8 text into a DOM node through MyDom, naming the root element to return.
     */
    private static Node xml(String text, String root) {
        return MyDom.getNodeFromInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), root);
    }

    @Test
    public void configAndPathSettingAreParsedFromTheirFiles() {
        // The app settings come from the config file: agreement on, quotation server off, and four
        // languages, with index 3 being CHT.
        AppSetting app = TraderSetting.getInstance().getAppSetting();
        assertTrue(app.isAgreementEnable());
        assertFalse(app.getQuotationServerEnable());
        assertEquals(4, app.getLanguages().getItems().size());
        assertEquals(TraderEnums.LanguageType.CHT, app.getLanguages().getLanguage(3).getCode());

        // Resetting reloads the path settings; the second reset below checks that the chosen
        // server index survives it.
        TraderSetting.getInstance().resetForServerCompanyChange();
        PathSetting path = TraderSetting.getPathSetting();
        assertEquals(1, path.getCode());
        assertEquals("http://localhost:9480/", path.getUpdatePath());
        // Selecting index 1 switches getUrl to the second server entry, which is then read back as
        // localhost:9443.
        path.setSelectedServerIndex(1);
        assertEquals("localhost", path.getUrl().getHost());
        assertEquals(9443, path.getUrl().getPort());
        assertEquals("Trader (demo)", path.getUrl().getTitleNames().eng);
        TraderSetting.getInstance().resetForServerCompanyChange();
        assertEquals("the chosen server is kept", 1, TraderSetting.getPathSetting().getSelectedServerIndex());
    }

    @Test
    public void packetsBuiltByPacketBuilderAreReadBackByTcpClient() throws Exception {
        // Port 0 takes a free port, and the backlog of 1 lets the client's connect complete before
        // accept runs. The loopback address keeps the socket off the network.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        TcpConnection connection = new TcpConnection(false);
        connection.setServer("localhost", server.getLocalPort());
        connection.prepareTcpConnect();
        Socket peer = server.accept();

        ComunicationObject heartbeat = new ComunicationObject(null, null);
        heartbeat.setSession("token-1");
        StringBuilder big = new StringBuilder();
        // Each append adds 23 characters, so the loop stops after 3044 items at 70012 characters,
        // past 65535. The content length therefore needs a third header byte, matching the
        // three-byte length read in the invoke id test.
        while (big.length() < 70000) {
            big.append("<Item>0123456789</Item>");
        }
        String id = UUID.randomUUID().toString();
        byte[] content = ("<Result InvokeId=\"" + id + "\"><Session>s-9</Session><Items>" + big
                + "</Items></Result>").getBytes(StandardCharsets.UTF_8);
        OutputStream os = peer.getOutputStream();
        // The heartbeat goes first, then a Result with an empty session, written back to back so
        // the reader must split them by their headers.
        os.write(PacketBuilder.Build(heartbeat, (byte) 2));
        os.write(PacketBuilder.Build((byte) 0, new byte[0], content));
        os.flush();

        TcpClient client = new TcpClient(TraderSetting.getPathSetting().getUrl());
        PackageHead head = new PackageHead();
        // The first read consumes only the heartbeat packet and fills the head with its flag,
        // session and content length.
        client.ReceiveData_C(head, connection);
        assertTrue(head.isHeartBeat);
        assertEquals("token-1", head.session);
        assertEquals(heartbeat.getContent().length, head.contentLen);

        head = new PackageHead();
        // The second read returns the parsed content: a single BResult carrying the invoke id and
        // Session text written above.
        List<Object> items = client.ReceiveData_C(head, connection);
        assertEquals(content.length, head.contentLen);
        assertFalse(head.isHeartBeat);
        assertEquals(1, items.size());
        BResult result = (BResult) items.get(0);
        assertEquals(UUID.fromString(id), result.getinvokeID());
        assertEquals("s-9", BResult.getContextText(result.getResultNode(), "Session"));
        connection.close();
        peer.close();
        server.close();
    }

    /** A TLS server with the stand-in's certificate (for localhost) on a free port of the address (null: all). */
    private static ServerSocket tlsServer(InetAddress address) throws Exception {
        // The server key comes from a JKS key store file. Only key managers are configured, so the
        // server presents that certificate.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/server.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port with a backlog of 1; a null address binds all local addresses.
        return ssl.getServerSocketFactory().createServerSocket(0, 1, address);
    }

    /** The server reached by the machine's own name shows a trusted certificate for localhost only: it is refused. */
    @Test
    public void tlsServerWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        // Bound to all addresses so the client can reach it by the machine's host name.
        ServerSocket server = tlsServer(null);
        // The accepting thread reads one byte so the server side of the handshake runs. Its errors
        // are ignored because the handshake is expected to fail.
        new Thread(() -> {
            try (Socket peer = server.accept()) {
                peer.getInputStream().read();
            } catch (Exception ignored) {
            }
        }).start();
        TcpConnection connection = new TcpConnection(true);
        // The client connects by the local host name, which the certificate issued for localhost
        // does not match.
        connection.setServer(InetAddress.getLocalHost().getHostName(), server.getLocalPort());
        connection.prepareTcpConnect();
        try {
            // The failure is expected from the write or flush that drives the handshake; reaching
            // fail means a connection was made despite the name mismatch.
            connection.get_os().write(PacketBuilder.Build((byte) 0, new byte[0], "<Request/>".getBytes(StandardCharsets.UTF_8)));
            connection.get_os().flush();
            fail("connected to " + connection.getServerIp() + " with the certificate of localhost");
        } catch (SSLHandshakeException expected) {
        } finally {
            connection.close();
            server.close();
        }
    }

    /** A package header whose session comes in two TCP segments is read whole. */
    @Test
    public void sessionSplitAcrossSegmentsIsReadWhole() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        TcpConnection connection = new TcpConnection(false);
        connection.setServer("localhost", server.getLocalPort());
        connection.prepareTcpConnect();
        Socket peer = server.accept();
        TcpClient client = new TcpClient(TraderSetting.getPathSetting().getUrl());

        ComunicationObject heartbeat = new ComunicationObject(null, null);
        heartbeat.setSession("token-1");
        byte[] packet = PacketBuilder.Build(heartbeat, (byte) 2);
        OutputStream os = peer.getOutputStream();
        os.write(packet, 0, 8); // the 6 header bytes and "to"
        os.flush();
        // The rest is sent from another thread after 500 ms, so the read below first sees a
        // session only partly arrived and must keep reading until all of it is in.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                os.write(packet, 8, packet.length - 8);
                os.flush();
            } catch (Exception ignored) {
            }
        }).start();

        PackageHead head = new PackageHead();
        client.ReceiveData_C(head, connection);
        assertEquals("token-1", head.session);
        assertEquals(heartbeat.getContent().length, head.contentLen);
        connection.close();
        peer.close();
        server.close();
    }

    /** Once stopped, the quotation connection is made again by resetQuotationConnection. */
    @Test
    public void stoppedQuotationConnectionIsMadeAgainOnReset() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The quotation server is switched on before the client is built; restoreSettings and the
        // socket close run in finally.
        AppTestBase.useConfig("<quotationServerEnable>true</quotationServerEnable>");
        try {
            PathSetting.MyUrl url = new PathSetting.MyUrl();
            // The url names the local server's port as the quotation port. The backlog lets
            // connects complete without an accept.
            url.parserXml(xml("<url><host>localhost</host><port>9443</port><quotation_host>localhost</quotation_host>"
                    + "<quotation_port>" + server.getLocalPort() + "</quotation_port></url>", "url"));
            TcpClient client = new TcpClient(url);
            client.stopQuotationConnection();
            // After stopQuotationConnection, resetQuotationConnection must report success and
            // leave the quotation connection available again.
            assertTrue(client.resetQuotationConnection());
            assertFalse("no quotation connection", client.isQuotationConnectionUnavailable());
            client.close();
        } finally {
            AppTestBase.restoreSettings();
            server.close();
        }
    }

    /**
     * A Login waits for the Result with its own invoke id: one with another id (an error that would fail it
     * otherwise) leaves it waiting, and its own Result then decides.
     */
    @Test
    public void resultWakesOnlyTheRequestWithItsInvokeId() throws Exception {
        // A TLS server on loopback, which the login reaches through the trader's connection.
        ServerSocket server = tlsServer(InetAddress.getLoopbackAddress());

        PathSetting.MyUrl url = new PathSetting.MyUrl();
        url.parserXml(xml("<url><host>localhost</host><port>" + server.getLocalPort() + "</port></url>", "url"));
        final Trader trader = TraderApplication.getTrader();
        trader.setServerUrl(url);
        // A one-element array carries the exception out of the lambda, whose captured locals must
        // be effectively final.
        final ConnectionException[] failure = new ConnectionException[1];
        Thread login = new Thread(() -> {
            try {
                // A wrong password, so the matching Result below carries a LoginFailed error.
                trader.login("demo", "wrong");
            } catch (ConnectionException e) {
                failure[0] = e;
            }
        });
        login.start();

        Socket peer = server.accept();
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // The peer reads the request as PacketBuilder frames it. A 6-byte header comes first, then
        // a session whose length is byte 1, then content whose length is bytes 2 to 4, least
        // significant first.
        byte[] head = new byte[6];
        in.readFully(head);
        in.readFully(new byte[head[1] & 0xFF]);
        // Each byte is masked with 0xFF because Java bytes are signed. Bytes 0x70, 0x11, 0x01 give
        // 112 + 4352 + 65536 = 70000; unmasked, a byte of 0x90 would add -112 instead of 144.
        byte[] request = new byte[(head[2] & 0xFF) | (head[3] & 0xFF) << 8 | (head[4] & 0xFF) << 16];
        in.readFully(request);
        // The request's InvokeId is taken from its text so the reply below can carry it.
        Matcher m = Pattern.compile("InvokeId=\"([^\"]+)\"").matcher(new String(request, StandardCharsets.UTF_8));
        assertTrue(m.find());

        OutputStream os = peer.getOutputStream();
        // A Result with a fresh random id carries a margin error that would end the login if it
        // reached it.
        os.write(PacketBuilder.Build((byte) 0, new byte[0], ("<Result InvokeId=\"" + UUID.randomUUID()
                + "\"><Error Code=\"MarginIsNotEnough\"/></Result>").getBytes(StandardCharsets.UTF_8)));
        os.flush();
        // After 1500 ms the login thread must still be alive, still waiting for its own Result.
        login.join(1500);
        assertTrue("a Result with another invoke id woke the login", login.isAlive());

        // Its own invoke id with a LoginFailed error ends the wait. The thrown ConnectionException
        // carries the LoginFailed message id.
        os.write(PacketBuilder.Build((byte) 0, new byte[0], ("<Result InvokeId=\"" + m.group(1)
                + "\"><Error Code=\"LoginFailed\">bad</Error></Result>").getBytes(StandardCharsets.UTF_8)));
        os.flush();
        login.join(10000);
        assertNotNull(failure[0]);
        assertEquals(R.string.LoginFailed, failure[0].getMessageStringId());
        // The login flag is cleared and the connection stopped so the trader from
        // TraderApplication is left idle for later tests.
        trader.setOnLoginFlag(false);
        trader.doStopConnect();
        peer.close();
        server.close();
    }

    @Test
    public void errorCodesDecodeToTheirMessages() {
        UUID ok = UUID.randomUUID();
        UUID margin = UUID.randomUUID();
        UUID unknown = UUID.randomUUID();
        ErrorCode code = new ErrorCode();
        // Each Order element maps its Id to its ErrorCode. A Result mixing OK with a failing code
        // and an unknown code still counts as ok here.
        code.parserXml(xml("<Result><Order Id=\"" + ok + "\" ErrorCode=\"OK\"/><Order Id=\"" + margin
                + "\" ErrorCode=\"MarginIsNotEnough\"/><Order Id=\"" + unknown + "\" ErrorCode=\"NoSuchCode\"/></Result>",
                "Result"));
        assertTrue(code.isResultOk());
        // OK maps to KEY_OK and reads as the placed message; a code with no match reads as an
        // empty string.
        assertEquals(ErrorCode.KEY_OK, code.IdCodeMap.get(ok));
        assertEquals(app().getString(R.string.OrderPlaced), code.getResString(ok));
        assertEquals(app().getString(R.string.TransactionError_MarginIsNotEnough), code.getResString(margin));
        assertEquals("", code.getResString(unknown));

        ErrorCode refused = new ErrorCode();
        // A Result holding only the margin refusal is not ok.
        refused.parserXml(xml("<Result><Order Id=\"" + margin + "\" ErrorCode=\"MarginIsNotEnough\"/></Result>", "Result"));
        assertFalse(refused.isResultOk());

        // ErrorResult reads the Error element's Code: a known code gives its own message id, and
        // anything else falls back to the retry message.
        assertEquals(R.string.TransactionError_MarginIsNotEnough,
                ErrorResult.getMessageStringId(xml("<Result><Error Code=\"MarginIsNotEnough\"/></Result>", "Result")));
        assertEquals(R.string.CommunicationErrorPlsRetry,
                ErrorResult.getMessageStringId(xml("<Result><Error Code=\"Other\"/></Result>", "Result")));
    }

    /**
     * The application from Robolectric's runtime, since this class does not extend AppTestBase.
     */
    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
