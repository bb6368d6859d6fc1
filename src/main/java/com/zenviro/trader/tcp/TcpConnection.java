/*
 * Opens and holds one TCP connection to the host and port given by setServer, either plain or over
 * TLS, and exposes its socket and data streams. Callers first call setServer, then
 * prepareTcpConnect or prepareTcpConnectForRecover; the two differ only in the read timeout they
 * take from TraderPreferences. Until a connect succeeds, the socket and stream getters return
 * null.
 */
package com.zenviro.trader.tcp;

import android.os.Build;
import android.util.Log;

import com.zenviro.trader.TraderPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * My Definitions:
 * 1. 这个类只关心Tcp连接管理<li/>
 * 2. 接口里面尽量不加入业务逻辑，隐藏一些内部还有信息<li/>
 */
public class TcpConnection {
    public static final long TIME_OUT = 1000 * 10;

    private final String TAG = "TcpConnection";
    /**
     * 是否为SSL加密连接
     */
    private final boolean isSSLTcp;

    private String host = null;
    private int port = 0;

    /**
     * Replaced by each prepare call without closing the previous socket or its streams, so callers
     * close first, as TcpClient.recoverStart does.
     */
    private Socket socket;
    private DataInputStream _is;//输入流
    private DataOutputStream _os;//输出流

    public TcpConnection(boolean _isSSLTcp) {
        isSSLTcp = _isSSLTcp;
    }

    public boolean isSSL() {
        return isSSLTcp;
    }

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getServerIp() {
        return host;
    }

    public String getServerPort() {
        return Integer.valueOf(port).toString();
    }

    public void prepareTcpConnect() throws ConnectionException {
        this.prepareTcpConnectProcess(false);
    }

    public void prepareTcpConnectForRecover() throws ConnectionException {
        this.prepareTcpConnectProcess(true);
    }

    private void prepareTcpConnectProcess(boolean isForRecover) throws ConnectionException {
        try {
            if (isSSLTcp) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                // Null arguments select the platform's default key managers, trust managers and
                // random source, so the server certificate is checked against the system trust
                // store.
                ctx.init(null, null, null);
                SSLSocketFactory ssf = ctx.getSocketFactory();
                socket = ssf.createSocket(host, port);
                if (Build.VERSION.SDK_INT >= 24) {
                    // The handshake also checks that the certificate names the host.
                    SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) socket).setSSLParameters(params);
                }
                // The recover mode picks NORMAL_SOCKETRECOVER_TIMEOUT and the normal mode
                // NORMAL_SOCKET_TIMEOUT; the plain branch below makes the same choice.
                socket.setSoTimeout(isForRecover ? TraderPreferences.NORMAL_SOCKETRECOVER_TIMEOUT : TraderPreferences.NORMAL_SOCKET_TIMEOUT);
            } else {
                socket = new Socket(host, port);

                socket.setSoTimeout(isForRecover ? TraderPreferences.NORMAL_SOCKETRECOVER_TIMEOUT : TraderPreferences.NORMAL_SOCKET_TIMEOUT);
            }
            // These wrap the socket's own streams, and the getters return them until the next
            // prepare call.
            _is = new DataInputStream(socket.getInputStream());
            _os = new DataOutputStream(socket.getOutputStream());


        } catch (java.net.UnknownHostException e) {
            Log.e(TAG, e.toString());
            throw new ConnectionException("TcpConnect() UnknownHostException", e);
        } catch (java.io.IOException e) {
            Log.e(TAG, e.toString());
            throw new ConnectionException("TcpConnect() IOException", e);
        } catch (java.security.NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
            throw new ConnectionException("TcpConnect() NoSuchAlgorithmException", e);
        } catch (java.security.KeyManagementException e) {
            Log.e(TAG, e.toString());
            throw new ConnectionException("TcpConnect() KeyManagementException", e);
        }
    }


    public SSLSocket getSSLSocket() {
        // Null for a plain connection, which is why TcpClient uses getSocket for its quotation
        // connection.
        return isSSLTcp ? (SSLSocket) socket : null;
    }

    public Socket getSocket() {
        return socket;
    }

    public DataInputStream get_is() {
        return _is;
    }

    public DataOutputStream get_os() {
        return _os;
    }

    public boolean isConnected() throws IOException {
        return socket.isConnected();
    }

    public void close() {
        // Closing a socket's stream also closes the socket. Any exception, including one on a
        // connection that never connected, is printed and swallowed, so calling close again does
        // no harm.
        try {
            if (_is != null) {
                _is.close();
            }
            if (_os != null) {
                _os.close();
            }
            socket.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static class ConnectionRecoverHelper {

    }
}
