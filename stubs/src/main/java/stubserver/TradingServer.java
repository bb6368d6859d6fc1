/*
 * Stand-in for the trading server: a small working server for the Trader app, plain Java (JDK
 * only), described in stubs/README.md ("Stand-in server"). It speaks the client's packet format
 * on a TLS port (keystore stubs/server.jks) and on a plain quotation port for prices
 * (QuotationHandlers), serves the app's downloads over HTTP, keeps customers, accounts,
 * instruments with moving prices, orders and positions in memory, and answers each request from
 * that state.
 *
 * Start: java -cp target/classes stubserver.TradingServer [mainPort] [httpPort] [quotationPort]
 * In a test: TradingServer server = TradingServer.start(mainPort, httpPort, quotationPort); ...
 * server.stop(); (port 0 picks a free port; getMainPort()/getHttpPort()/getQuotationPort() tell which).
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class TradingServer {
    /** The ports of src/main/assets/PathSetting.xml (host port, updatePath). */
    public static final int DEFAULT_MAIN_PORT = 9443;
    public static final int DEFAULT_HTTP_PORT = 9480;
    /** The quotation_port of src/main/assets/PathSetting.xml (config.xml turns the connection on). */
    public static final int DEFAULT_QUOTATION_PORT = 9490;
    /** Prices move and are pushed this often. */
    public static final long PRICE_INTERVAL_MS = 2000L;

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String KEYSTORE_PASSWORD = "changeit";

    final Market market = new Market();
    final RequestHandlers handlers = new RequestHandlers(this);
    final ChartHandlers charts = new ChartHandlers(this);

    private final Map<String, ServerCustomer> customers = new LinkedHashMap<String, ServerCustomer>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Set<ClientConnection> connections = ConcurrentHashMap.newKeySet();

    private ServerSocket mainSocket;
    private ServerSocket quotationSocket;
    private HttpFiles httpFiles;
    private Timer priceTimer;

    private volatile int offeredVersionCode;
    private volatile String offeredVersionName;
    /** The theme code version.xml's PathSetting offers; 0: version.xml carries no PathSetting. */
    private volatile int offeredThemeCode;

    private TradingServer() {
        ServerCustomer demo = new ServerCustomer("demo", "demo123", "DEMO", "Demo Customer");
        demo.accounts.add(new ServerAccount("DEMO001", "Demo Customer", "Zenviro Demo Desk", "USD", new BigDecimal("100000.00")));
        DeliveryHandlers.seedInventory(demo.accounts.get(0), market);
        customers.put(demo.loginId, demo);
        ServerCustomer trader2 = new ServerCustomer("trader2", "pass456", "TRADER2", "Second Trader");
        trader2.accounts.add(new ServerAccount("TR2001", "Second Trader", "Zenviro Harbour Branch", "USD", new BigDecimal("50000.00")));
        customers.put(trader2.loginId, trader2);

        int[] code = {1};
        String[] name = {"1.0"};
        readManifestVersion(code, name);
        offeredVersionCode = code[0];
        offeredVersionName = name[0].startsWith("V") || name[0].startsWith("v") ? name[0] : "V" + name[0];
    }

    /**
     * Starts the TLS main port, the HTTP port, the plain quotation port (all on localhost) and the
     * price timer. Port 0 picks a free port.
     */
    public static TradingServer start(int mainPort, int httpPort, int quotationPort) throws IOException {
        TradingServer server = new TradingServer();
        try {
            server.open(mainPort, httpPort, quotationPort);
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void open(int mainPort, int httpPort, int quotationPort) throws IOException {
        InetAddress localhost = InetAddress.getByName("localhost");
        SSLServerSocket ssl = (SSLServerSocket) sslContext().getServerSocketFactory().createServerSocket();
        ssl.setReuseAddress(true);
        ssl.bind(new InetSocketAddress(localhost, mainPort));
        mainSocket = ssl;
        httpFiles = new HttpFiles(this, localhost, httpPort);
        quotationSocket = new ServerSocket();
        quotationSocket.setReuseAddress(true);
        quotationSocket.bind(new InetSocketAddress(localhost, quotationPort));

        startAccepting(ssl, false);
        startAccepting(quotationSocket, true);

        priceTimer = new Timer("stubserver-prices", true);
        priceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                movePrices();
            }
        }, PRICE_INTERVAL_MS, PRICE_INTERVAL_MS);
    }

    private void startAccepting(final ServerSocket listening, final boolean quotation) {
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(listening, quotation);
            }
        }, quotation ? "stubserver-accept-quotation" : "stubserver-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop(ServerSocket listening, boolean quotation) {
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                ClientConnection connection = new ClientConnection(this, socket, quotation);
                connections.add(connection);
                Thread t = new Thread(connection, "stubserver-connection-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    log("accept: " + e);
                }
            }
        }
    }

    /** Closes the ports and every connection, stops the price timer and ends every session. */
    public void stop() {
        close();
        sessions.clear();
    }

    /**
     * Stops and starts again on the same ports, as a server restart that keeps its sessions: a
     * client can take its session up again with Recover.
     */
    public void restart() throws IOException {
        int mainPort = getMainPort();
        int httpPort = getHttpPort();
        int quotationPort = getQuotationPort();
        close();
        open(mainPort, httpPort, quotationPort);
    }

    /** Closes every client connection; the ports stay open and the sessions stay for Recover. */
    public void dropConnections() {
        for (ClientConnection c : connections) {
            c.close();
        }
    }

    private void close() {
        if (priceTimer != null) {
            priceTimer.cancel();
        }
        if (mainSocket != null) {
            try {
                mainSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        if (quotationSocket != null) {
            try {
                quotationSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        if (httpFiles != null) {
            httpFiles.stop();
        }
        dropConnections();
        connections.clear();
    }

    public int getMainPort() {
        return mainSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpFiles.getPort();
    }

    public int getQuotationPort() {
        return quotationSocket.getLocalPort();
    }

    /**
     * Moves every price one random step now and pushes the new quotations as {@code <Commands>}
     * to each session whose GetInitData has been answered, or to its quotation connection once it
     * has one. The timer calls it every 2 s.
     */
    public void movePrices() {
        market.move();
        pushPrices();
    }

    /** Moves the instrument's bid (and ask) by this many price steps now, then as movePrices. */
    public void moveBid(String code, int ticks) {
        for (MarketInstrument ins : market.instruments()) {
            if (ins.code.equals(code)) {
                ins.shift(ticks, new Date());
            }
        }
        pushPrices();
    }

    private void pushPrices() {
        Xml commands = market.quotationCommands(null);
        for (Session session : sessions.values()) {
            if (!QuotationHandlers.pushPrices(session, market)
                    && session.pushEnabled && !session.ended && !session.connection.isClosed()) {
                session.connection.push(commands);
            }
        }
        charts.pushUpdates();
        AccountHandlers.checkAlertLevels(this);
        new OrderHandlers(this).fillReached();
        settleOptions(System.currentTimeMillis());
    }

    /** Settles the binary options due at this time (BOHandlers.settle); the price timer settles those due now. */
    public int settleOptions(long atMillis) {
        return BOHandlers.settle(this, atMillis);
    }

    /** The kept alert level of the login's first account. */
    public int getAlertLevel(String loginId) {
        return getCustomer(loginId).accounts.get(0).alertLevel;
    }

    /** The log entries the login's client saved (SaveLog): "Code Time Description". */
    public List<String> getLogs(String loginId) {
        ServerCustomer customer = getCustomer(loginId);
        synchronized (customer.logs) {
            return new ArrayList<String>(customer.logs);
        }
    }

    /** The state of this price alert of the login's first account; -1 when it has no such alert. */
    public int getPriceAlertState(String loginId, java.util.UUID alertId) {
        for (AccountHandlers.PriceAlert alert : getCustomer(loginId).accounts.get(0).priceAlerts) {
            if (alert.id.equals(alertId)) {
                return alert.state;
            }
        }
        return -1;
    }

    /** Pushes this document to every live session on the account. */
    void pushAccount(ServerAccount account, Xml x) {
        for (Session session : sessions.values()) {
            if (session.account == account && session.pushEnabled && !session.ended && !session.connection.isClosed()) {
                session.connection.push(x);
            }
        }
    }

    /**
     * Ends every session of this login (a new Login of the same user does so) and sends
     * {@code <KickoutCommand/>} to those past GetInitData whose connection is up. Returns how
     * many were told.
     */
    public int kickout(String loginId) {
        int count = 0;
        for (Session session : new ArrayList<Session>(sessions.values())) {
            if (session.customer.loginId.equals(loginId) && !session.ended) {
                boolean told = session.pushEnabled;
                endSession(session);
                if (told && session.connection.push(new Xml("KickoutCommand"))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The build version.xml offers. By default it is the app's own (AndroidManifest.xml), so no
     * update is prompted; a test sets a higher code to offer an update.
     */
    public void setOfferedVersion(int versionCode, String versionName) {
        offeredVersionCode = versionCode;
        offeredVersionName = versionName;
    }

    /** Offers a newer theme: version.xml then carries the app's PathSetting with this themeVersionCode. */
    public void setOfferedThemeCode(int themeCode) {
        offeredThemeCode = themeCode;
    }

    public int getOfferedThemeCode() {
        return offeredThemeCode;
    }

    public int getOfferedVersionCode() {
        return offeredVersionCode;
    }

    public String getOfferedVersionName() {
        return offeredVersionName;
    }

    /** The login names the server knows, e.g. "demo" and "trader2". */
    public List<String> getLoginIds() {
        return new ArrayList<String>(customers.keySet());
    }

    // ---- state used by the handlers ----------------------------------------------------------

    ServerCustomer getCustomer(String loginId) {
        return loginId == null ? null : customers.get(loginId.trim());
    }

    Session newSession(ServerCustomer customer, ClientConnection connection) {
        Session session = new Session(customer, connection);
        sessions.put(session.token, session);
        return session;
    }

    Iterable<Session> sessions() {
        return sessions.values();
    }

    Session getSession(String token) {
        return token == null || token.isEmpty() ? null : sessions.get(token);
    }

    void endSession(Session session) {
        session.ended = true;
        session.pushEnabled = false;
        sessions.remove(session.token);
    }

    void onConnectionClosed(ClientConnection connection) {
        connections.remove(connection);
        for (Session session : sessions.values()) {
            if (session.connection == connection) {
                session.pushEnabled = false;
            }
        }
    }

    static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    static void log(String message) {
        System.out.println("[stubserver] " + message);
    }

    // ---- files: keystore and the app's manifest -------------------------------------------

    /** The project folder: the one holding stubs/server.jks, from the working folder upwards. */
    private static File projectDir() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            if (new File(dir, "stubs/server.jks").isFile()) {
                return dir;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    /** TLS with the self-signed key of stubs/server.jks (or -Dstubserver.keystore), password changeit. */
    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("stubserver.keystore");
        File file;
        if (path != null) {
            file = new File(path);
        } else {
            File dir = projectDir();
            if (dir == null) {
                throw new IOException("stubs/server.jks not found from " + System.getProperty("user.dir"));
            }
            file = new File(dir, "stubs/server.jks");
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context;
            try {
                // The JDK's own provider, also when a test runtime has put another one first.
                context = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (GeneralSecurityException e) {
                context = SSLContext.getInstance("TLS");
            }
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + file, e);
        }
    }

    /** android:versionCode and android:versionName of src/main/AndroidManifest.xml, when found. */
    private static void readManifestVersion(int[] code, String[] name) {
        File dir = projectDir();
        File manifest = dir == null ? null : new File(dir, "src/main/AndroidManifest.xml");
        if (manifest == null || !manifest.isFile()) {
            return;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest)
                    .getDocumentElement();
            String c = root.getAttribute("android:versionCode");
            String n = root.getAttribute("android:versionName");
            if (!c.isEmpty()) {
                code[0] = Integer.parseInt(c.trim());
            }
            if (!n.isEmpty()) {
                name[0] = n.trim();
            }
        } catch (Exception e) {
            log("cannot read " + manifest + ": " + e);
        }
    }

    // ---- command line ----------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        int mainPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_MAIN_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT;
        int quotationPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_QUOTATION_PORT;
        final TradingServer server = start(mainPort, httpPort, quotationPort);
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
                done.countDown();
            }
        });
        log("trading server stand-in: TLS port " + server.getMainPort() + ", HTTP port "
                + server.getHttpPort() + ", quotation port " + server.getQuotationPort()
                + " on localhost; logins " + server.getLoginIds());
        done.await();
    }
}
