/*
 * Stand-in for the trading server: the files the app downloads from the PathSetting update path
 * (http://localhost:<httpPort>/), served by the stand-in server: version.xml (TraderVersion),
 * TraderCommonSettings.xml (MainActivity.checkResetPasswordSetting) and the reset-password and
 * register pages it names, the payment-request page (BankHandlers' PaymentRequestUrl) and a plain
 * theme.xml (MyTheme.getTheme, asked for when PathSetting's themeVersionCode is above the app's
 * version code: version.xml carries the app's PathSetting with the theme code a run offers).
 * Anything else is 404 (Trader.apk is not served).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

final class HttpFiles implements HttpHandler {
    private final TradingServer server;
    private final HttpServer http;

    HttpFiles(TradingServer server, InetAddress address, int port) throws IOException {
        this.server = server;
        this.http = HttpServer.create(new InetSocketAddress(address, port), 0);
        this.http.createContext("/", this);
        this.http.start();
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    private String base() {
        return "http://localhost:" + getPort() + "/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        TradingServer.log("http " + exchange.getRequestMethod() + " " + path);
        String body = null;
        String type = "text/xml; charset=utf-8";
        if ("/version.xml".equals(path)) {
            body = versionXml();
        } else if ("/TraderCommonSettings.xml".equals(path)) {
            body = commonSettingsXml();
        } else if ("/resetPassword.html".equals(path)) {
            body = resetPasswordHtml();
            type = "text/html; charset=utf-8";
        } else if ("/paymentRequest.html".equals(path)) {
            body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment request</title></head><body>"
                    + "<h1>Payment request</h1><p>" + Xml.escape(String.valueOf(exchange.getRequestURI().getQuery()))
                    + "</p></body></html>";
            type = "text/html; charset=utf-8";
        } else if ("/theme.xml".equals(path)) {
            body = THEME_XML;
        } else if ("/register.html".equals(path)) {
            body = registerHtml("demo".equals(exchange.getRequestURI().getQuery()));
            type = "text/html; charset=utf-8";
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * {@code <version><package>versionCode versionName downPath text</package>[<PathSetting/>]</version>}, the
     * build the server offers (TraderVersion.readStream, message/VersionMsg.java).
     */
    private String versionXml() throws IOException {
        int code = server.getOfferedVersionCode();
        String name = server.getOfferedVersionName();
        Xml root = new Xml("version");
        Xml pkg = root.add("package");
        pkg.element("versionCode", code);
        pkg.element("versionName", name);
        pkg.element("downPath", base() + "Trader.apk");
        pkg.element("text", "Version " + name + " (" + code + ")");
        String pathSetting = "";
        if (server.getOfferedThemeCode() > 0) {
            String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/PathSetting.xml")), StandardCharsets.UTF_8);
            pathSetting = asset.substring(asset.indexOf("<PathSetting>")).replaceFirst(
                    "<themeVersionCode>\\d*</themeVersionCode>", "<themeVersionCode>" + server.getOfferedThemeCode() + "</themeVersionCode>");
        }
        String xml = root.toString();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml.substring(0, xml.lastIndexOf("</version>")) + pathSetting + "</version>";
    }

    /** The theme the server offers, in MyTheme's format: a dark red header with amber text. */
    private static final String THEME_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><theme>"
            + "<color name=\"headBg\">#FF7A1F1F</color><color name=\"headText\">#FFFFD54F</color>"
            + "<color name=\"mainBg\">#FFFFF8E1</color><flag name=\"useOldHeadTitleStyle\">true</flag></theme>";

    /** {@code <TraderCommonSettings>} with resetPasswordUrl, newAccountRegisterUrl, newDemoAccountRegisterUrl */
    private String commonSettingsXml() {
        Xml root = new Xml("TraderCommonSettings");
        root.element("resetPasswordUrl", base() + "resetPassword.html");
        root.element("newAccountRegisterUrl", base() + "register.html");
        root.element("newDemoAccountRegisterUrl", base() + "register.html?demo");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + root;
    }

    private static String registerHtml(boolean demo) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Register</title></head>"
                + "<body><h1>Open a " + (demo ? "demo" : "real") + " account</h1><p>This stand-in server"
                + " has fixed accounts: demo/demo123 and trader2/pass456.</p></body></html>";
    }

    private static String resetPasswordHtml() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Reset password</title></head>"
                + "<body><h1>Reset password</h1><p>This stand-in server keeps its passwords in memory;"
                + " they cannot be reset here.</p></body></html>";
    }
}
