/*
 * Manages the client's connections to the trading server: one SSL trading connection, an optional
 * plain quotation connection, and SSL connections to counterparties kept in a map by counterparty
 * key. Callers open the connections with start or recoverStart and write already-framed bytes with
 * sendPackage. They read one framed package at a time through ReceiveData, ReceiveData_Q or
 * ReceiveData_C, which parse the binary header, read the body, and turn it into price commands or
 * objects parsed from XML. Status setters and a shared monitor, used by wait_Recover and
 * notifyAll_Recover, let reconnecting threads coordinate, and close tears every connection down.
 */
package com.zenviro.trader.tcp;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.BCommand;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.util.ZlibHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.KickoutCommand;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.util.TraderTrace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p/>
 * TCP 与 SERVER 之间实现的一些功能
 */
public class TcpClient {


    private static final String TAG = "TcpClient";

    /**
     * Turns on the verbose Log.d and Log.i output in the receive and parse paths; warnings and
     * errors are logged whatever its value.
     */
    private static boolean _DEBUG_LOGOUT = true;


    /**
     * Kept so that resetQuotationConnection can rebuild the quotation connection with the same
     * host and port long after the constructor has returned.
     */
    private PathSetting.MyUrl mUrl = null;

    /**
     * Created once in Init and reused by start, recoverStart and close, so this reference never
     * changes after construction.
     */
    private TcpConnection mSSLConnection = null;

    /**
     * 记录reconnect的总时间
     */
    public static final long _TcpRecoverTimeout = 1000 * 60;
    /**
     * A one-element array that both holds the time given to setConnectionUnavailableTime and
     * serves as the monitor for wait_Recover and notifyAll_Recover; the reference is final, so
     * every thread locks the same object.
     */
    private final long[] _RecoverBeginTime = {0L};

    /**
     * When true, price packages are decoded by BCommand.parsePrice rather than as XML, and
     * non-price packages flagged plain-string are treated as zlib-compressed XML.
     */
    private boolean isCompressedAble = false;

    /**
     * start and recoverStart reset this to Normall by direct assignment, while setTcpStatus also
     * changes the socket read timeouts.
     */
    private EnumFlags.TcpStatus mTcpStatus = EnumFlags.TcpStatus.Normall;
    /**
     * Taken from the trading connection after each connect; the availability checks and
     * setTcpStatus read this field rather than the connection.
     */
    private SSLSocket mSSLSocket;


    //行情 tcp connection
    private Object _lockQuotationCon = new byte[0];
    /**
     * Set only in Init, when settings enable quotation and the quotation port is positive;
     * resetQuotationConnection leaves it unchanged.
     */
    private boolean useQuotationServer = false;
    /**
     * The quotation methods at the end of the class read and replace this under _lockQuotationCon.
     */
    private TcpConnection mConnection_Q = null;
    /**
     * close and stopQuotationConnection set this to null, which makes
     * isQuotationConnectionUnavailable report true.
     */
    private Socket mSocket_Q = null;
    /**
     * Held apart from mTcpStatus; after construction only setQuotationStatus writes it.
     */
    private EnumFlags.TcpStatus mQuotationStatus = EnumFlags.TcpStatus.Normall;


    //TCP connections of CounterParty
    private HashMap<String, TcpConnection> _TcpConnectionForCounterParty = new HashMap<String, TcpConnection>();

    public TcpClient(PathSetting.MyUrl url) {
        mUrl = url;
        Init(url.getHost(), url.getPort(),
                url.getQuotation_host(), url.getQuotation_port());
    }

    /**
     * The trading connection is always SSL and the quotation one plain; both are only given an
     * address here, not opened, so start must follow.
     */
    private void Init(String host, int port, String quotation_host, int quotation_port) {
        mSSLConnection = new TcpConnection(true);
        mSSLConnection.setServer(host, port);

        if (TraderSetting.IS_QuotationServerEnable()
                && quotation_port > 0) {
            mConnection_Q = new TcpConnection(false);
            mConnection_Q.setServer(quotation_host, quotation_port);
            useQuotationServer = true;
        }

        _RecoverBeginTime[0] = 0L;

        Log.d("Q_DEBUG", String.format("TcpClient.Init(%1s, %2d, %3s, %4d)",
                host, port, quotation_host, quotation_port));
    }

    /**
     * A failed trading connect throws ConnectionException straight from prepareTcpConnect; only
     * failures after it, such as the quotation connect, are wrapped here. The quotation connection
     * is opened only once the trading socket is bound.
     */
    public void start() throws ConnectionException {
        mSSLConnection.prepareTcpConnect();
        mSSLSocket = mSSLConnection.getSSLSocket();
        try {
            if (mSSLSocket.isBound()) {
                //行情专线
                if (mConnection_Q != null) {
                    mConnection_Q.prepareTcpConnect();
                    mSocket_Q = mConnection_Q.getSocket();
                    Log.i(TAG, "start mConnection_Q success");
                }
                Log.i(TAG, "start connection success");
            }
        } catch (Exception e) {
            Log.e(TAG, "start connection failed", e);
            throw new ConnectionException("TcpClient.start()", e);
        }
        // Assigned directly, so unlike setTcpStatus the read timeouts stay at the values set
        // during connect.
        mTcpStatus = EnumFlags.TcpStatus.Normall;
    }

    /**
     * Closing first releases the old sockets before new ones are opened; the recover variant of
     * connect uses TraderPreferences.NORMAL_SOCKETRECOVER_TIMEOUT as the read timeout.
     */
    public void recoverStart() throws ConnectionException {
        mSSLConnection.close();
        mSSLConnection.prepareTcpConnectForRecover();
        mSSLSocket = mSSLConnection.getSSLSocket();
        try {

            if (mSSLSocket.isBound()) {
                //行情专线
                if (mConnection_Q != null) {
                    mConnection_Q.close();
                    mConnection_Q.prepareTcpConnectForRecover();
                    mSocket_Q = mConnection_Q.getSocket();
                    Log.i(TAG, "recoverStart mConnection_Q success");
                }
                Log.i(TAG, "recoverStart connection success");
            }
        } catch (Exception e) {
            Log.e(TAG, "recoverStart connection failed", e);
            throw new ConnectionException("TcpClient.start()", e);
        }
        mTcpStatus = EnumFlags.TcpStatus.Normall;
    }

    /**
     * Looks only at the trading socket; the quotation socket has its own check in
     * isQuotationConnectionUnavailable.
     */
    public boolean isConnectionUnavailable() {
        return mSSLSocket == null || !mSSLSocket.isConnected()
                || mSSLSocket.isOutputShutdown() || mSSLSocket.isInputShutdown();
    }

    public boolean isConnected() {
        return (IsUseQuotationServer() && mSocket_Q != null && mSocket_Q.isConnected()
                && mSSLSocket != null && mSSLSocket.isConnected())
                || (mSSLSocket != null && mSSLSocket.isConnected());
    }

    /**
     * Closes the trading connection, then the quotation one, then each counterparty connection,
     * and empties the map while holding its lock; an exception stops the remaining steps and is
     * only printed.
     */
    public void close() {
        try {
            if (mSSLConnection != null) {
                mSSLConnection.close();
            }
            if (mConnection_Q != null) {
                mConnection_Q.close();
                // Clearing the socket makes isQuotationConnectionUnavailable true, so a later
                // resetQuotationConnection will rebuild the connection.
                mSocket_Q = null;
            }

            synchronized (_TcpConnectionForCounterParty) {
                for (TcpConnection con : _TcpConnectionForCounterParty.values()) {
                    con.close();
                }
                _TcpConnectionForCounterParty.clear();
            }

            Log.d("MY_DEBUG", " TcpClient close() ");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Trading connection
    public DataOutputStream getOutputStream() {
        return mSSLConnection.get_os();
    }

    public DataInputStream getInputStream() {
        return mSSLConnection.get_is();
    }


    //Quotation connection

    public boolean IsUseQuotationServer() {
        return useQuotationServer;
    }


    public TcpConnection getConnection() {
        return mSSLConnection;
    }

    public TcpConnection getConnection_Q() {
        return mConnection_Q;
    }

    public Socket getSocketQ() {
        return mSocket_Q;
    }

    public DataInputStream get_is_Q() {
        return mConnection_Q.get_is();
    }

    public DataOutputStream get_os_Q() {
        return mConnection_Q.get_os();
    }


    public EnumFlags.TcpStatus getTcpStatus() {
        return mTcpStatus;
    }

    /**
     * A change back to Normall sets the read timeout of the trading socket, and of the quotation
     * socket when one is in use, to _TcpRecoverTimeout (60000 ms), so a blocked read throws after
     * a minute of silence; errors while setting it are ignored.
     */
    public void setTcpStatus(EnumFlags.TcpStatus value) {
        synchronized (this) {
            mTcpStatus = value;
            TraderLog.d("TCP_Recover", "this.mTcpStatus = " + value);
            if (value == EnumFlags.TcpStatus.Normall) {
                try {
                    mSSLSocket.setSoTimeout((int) _TcpRecoverTimeout);
                    if (IsUseQuotationServer() &&
                            mSocket_Q != null) {
                        mSocket_Q.setSoTimeout((int) _TcpRecoverTimeout);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public EnumFlags.TcpStatus getQuotationStatus() {
        return mQuotationStatus;
    }

    public void setQuotationStatus(EnumFlags.TcpStatus status) {
        synchronized (this) {
            mQuotationStatus = status;
            TraderLog.d("TCP_Recover", "this.mQuotationStatus = " + status);
        }
    }

    /**
     * Stores the time under the monitor that wait_Recover uses, but wakes no one;
     * notifyAll_Recover does that.
     */
    public void setConnectionUnavailableTime(long time) {
        synchronized (_RecoverBeginTime) {
            _RecoverBeginTime[0] = time;
            TraderLog.d("TCP_Recover", "setConnectionUnavailableTime " + time);
        }
    }

    /**
     * Switches receiveData between compressed and plain decoding; see isCompressedAble.
     */
    public void setIsCompressed(boolean is4BitFormat) {
        this.isCompressedAble = is4BitFormat;
    }

    /**
     * 时间线中接收的数据长度并非一定符合包，所以这里是多线程锁来实现的, 收取 one Package
     *
     * @return All messages in one package
     * @throws ConnectionException
     */
    public List<Object> ReceiveData(PackageHead packageHead) throws ConnectionException {
        return receiveData(packageHead, getInputStream(), false);
    }

    /**
     * Passes true, so price packages on the quotation stream always go to parsePrice, whatever
     * isCompressedAble is.
     */
    public List<Object> ReceiveData_Q(PackageHead packageHead) throws ConnectionException {
        return receiveData(packageHead, mConnection_Q.get_is(), true);
    }

    /**
     * Reads a counterparty connection's stream with the same decoding rules as the trading
     * connection.
     */
    public List<Object> ReceiveData_C(PackageHead packageHead, TcpConnection connection) throws ConnectionException {
        return receiveData(packageHead, connection.get_is(), false);
    }

    /**
     * When a head is given, getPackage fills it in so the caller can inspect its flags afterwards;
     * a null head is replaced with a local one. A null body means a zero-length package, such as a
     * heartbeat, and yields an empty list.
     */
    private List<Object> receiveData(PackageHead head, DataInputStream inputStream, boolean isQuotationReceive) throws ConnectionException {
        List<Object> myList = new ArrayList<Object>();
        if (head == null) {
            head = new PackageHead();
        }
        byte[] contentBuf = getPackage(head, inputStream);

        if (_DEBUG_LOGOUT)
            Log.d(TAG, " ReceiveData getPackage() size = " + (contentBuf == null ? 0 : contentBuf.length));

        if (contentBuf != null) {
            if (head.isPrice()) {
                // Example: a header flag byte of 0x01 (price) read on the trading connection with
                // compression off is parsed as XML instead.
                if (isCompressedAble || isQuotationReceive) {
                    //这里面不解析xml
                    BCommand priceCommand = new BCommand();
                    priceCommand.parsePrice(head, contentBuf);
                    myList.add(priceCommand);
                } else {
                    myList = parserXml(contentBuf);
                }
            } else {
                // Example: with compression on, a flag byte of 0x08 takes the compressed-XML path,
                // while 0x00 is parsed as plain XML.
                if (isCompressedAble && head.isPlainString()) {
                    myList = parserCompressXmlBuf(contentBuf);
                } else {
                    myList = parserXml(contentBuf);
                }
            }
        }
        //心跳
        else {
            // Heartbeats return the empty list; callers tell them apart by the flags in head.
            Log.d(TAG, " ReceiveData head.isHeartBeat = " + head.isHeartBeat
                    + ", isHeartBeatOk = " + head.isHeartBeatOk);
        }

        return myList;
    }


    /**
     * parser compress to xml
     *
     * @param contentBuf compressed bytes
     * @return parsed xml
     * @throws ConnectionException
     */
    private List<Object> parserCompressXmlBuf(byte[] contentBuf) throws ConnectionException {
        List<Object> myList = new ArrayList<Object>();
        try {
            // The body layout is a 36-character invoke id as text, a 4-byte length, then zlib
            // data. A body of 40 bytes or fewer yields an empty list.
            if (contentBuf.length > 40) {
                int index = 0;
                String recieveBufInvokeId = new String(contentBuf, index, 36);
                UUID invokeId = UUID.fromString(recieveBufInvokeId);
                index += 36;
                // This length is big-endian, unlike the package header: bytes 36 to 39 of 00 00 01
                // 00 give 256. It is only logged.
                int compressLength = 0 + (contentBuf[39] << (8 * 0))
                        + (contentBuf[38] << (8 * 1))
                        + (contentBuf[37] << (8 * 2))
                        + (contentBuf[36] << (8 * 3));
                index += 4;
                Log.d("MY_LOG_FILE", "Recieve data invokeId = " + invokeId
                        + " compressLength = " + compressLength
                        + " contentLength = " + contentBuf.length);
                // Inflates the contentBuf.length - 40 bytes that follow the 40-byte prefix; a
                // malformed stream's DataFormatException is printed and an empty list returned.
                byte[] decompressContentBuf = ZlibHelper.Decompress(contentBuf, index, contentBuf.length - 40);
                Log.d("MY_LOG_FILE",
                        "Recieve data decompressContentLength = "
                                + decompressContentBuf.length);
                myList = parserXml(decompressContentBuf);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        return myList;
    }

    /**
     * Parses the whole buffer as one DOM document and hands each top-level child to parserXmlNode.
     * Parser and IO errors are printed and return whatever was collected, but the
     * ConnectionException a kickout node throws passes through.
     */
    private List<Object> parserXml(byte[] bufferXML) throws ConnectionException {
        List<Object> myList = new ArrayList<Object>();
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder domBuilder = dbfactory.newDocumentBuilder();
            InputStream in = new ByteArrayInputStream(bufferXML);
            Document dom = domBuilder.parse(new InputSource(in));
            NodeList childList = dom.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++) {
                Node item = childList.item(i);
                parserXmlNode(myList, item);
            }
            // The raw XML goes to the log file only when the first parsed object is not a
            // BCommand.
            if (TraderSetting.isWriteLogFile() && myList.size() > 0) {
                Object o = myList.get(0);
                if (!(o instanceof BCommand)) {
                    TraderTrace.writeLogFile(bufferXML);
                    if (_DEBUG_LOGOUT)
                        Log.i("MY_LOG_FILE", new String(bufferXML));
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myList;
    }

    /**
     * Picks a MessagePackable type by element name and lets it parse the node. For Account it
     * reuses the instance held by the trader data when there is one, so the parse is applied to
     * that shared object rather than to a new one.
     */
    private void parserXmlNode(List<Object> myList, Node item)
            throws ConnectionException {
        String nodeName = item.getNodeName();
        Object o = null;
        if (nodeName.equals("Result")) {
            o = new BResult();
        } else if (nodeName.equals("Account")) {
            o = TraderApplication.getTrader().getTraderData().getAccount();
            if (o == null) o = new Account();
        } else if (nodeName.equals("KickoutCommand")) {
            o = new KickoutCommand();
            Log.w("MY_DEBUG", "The Server send a KickOutCommand!");
            throw new ConnectionException("KickoutCommand", R.string.Kickout);
        } else if (nodeName.equals("Request")) {
            //service do not need action
        } else if (nodeName.equals("Commands")) {
            o = new BCommand();
        } else {
            Log.w("MY_DEBUG", "please add the node parser code of <" + nodeName + "/>");
        }

        // Request nodes and unknown names leave o null; they are logged and nothing is added.
        if (o != null) {
            // The cast is checked at run time: a type that does not implement MessagePackable is
            // logged and dropped rather than failing the whole package.
            try {
                ((MessagePackable) o).parserXml(item);
                myList.add(o);
                if (_DEBUG_LOGOUT)
                    Log.i(TAG, "Get and parse a Object of "
                            + nodeName);
            } catch (ClassCastException exception) {
                Log.d(TAG, "parse ERROR of " + nodeName);
                Log.e(TAG, "Cannot convert from " + o.getClass().toString()
                        + " to MessagePackable");
                exception.printStackTrace();
            }
        } else {
            Log.w(TAG, "Get but not parse the Object of "
                    + nodeName);
        }
    }


    /**
     * 发送命令，一下子有多少数据发多少，不解析
     *
     * @param buffer byte[]
     * @param os     DataOutputStream
     * @return int
     * @throws ConnectionException
     */
    public static int sendPackage(byte[] buffer, DataOutputStream os) throws ConnectionException {
        // Writes the buffer as it is, so the caller supplies the framing. Only lengths from 1 to
        // PACK_SIZE - 1 (4194303) are sent; an empty or larger buffer throws without writing
        // anything. Returns the byte count written.
        int count = 0;
        int dataLength = buffer.length;
        if (dataLength > 0 && dataLength < PACK_SIZE) {

            try {
                count = dataLength;
                os.write(buffer);
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ConnectionException("Tcp Socket IoException sendPackage", e);
            }
        } else {
            Log.e(TAG, "Package size error, send canceled!");
            throw new ConnectionException("Package size error, send canceled!");
        }

        return count;
    }

    /**
     * 收取一个包；心跳包（内容长度为0）返回 null
     *
     * @param head receives the parsed package header
     * @throws ConnectionException
     */
    private static byte[] getPackage(PackageHead head, DataInputStream inputStream) throws ConnectionException {
        // Locking the stream keeps a package's header and body together when several threads read
        // the same connection.
        byte[] bs = null;
        try {
            synchronized (inputStream) {

                int contentLength = getHeadInfo(inputStream, head);
                if (contentLength > PACK_SIZE) {
                    Log.w(TAG, "ReceiveData not adapter " + " PACK_FLAG + " + "dataLength = " + contentLength);
                } else if (_DEBUG_LOGOUT) {
                    Log.d(TAG, " begin to Recieve package size of " + contentLength);
                }
                // Example: a length of 16 reads exactly 16 bytes, and 0 returns null for a
                // heartbeat. A length of PACK_SIZE or more, or a negative one, falls through to
                // the size error below.
                if (contentLength > 0 && contentLength < PACK_SIZE) {
                    int count = 0, len;
                    bs = new byte[contentLength];
                    while (count < contentLength) {
                        // read may return fewer bytes than requested, so the loop continues until
                        // the body is full; -1 means the stream ended in mid-body.
                        len = inputStream.read(bs, count, contentLength - count);
                        if (len >= 0) {
                            count += len;
                        } else {
                            throw new ConnectionException("the end of the stream has been reached dataLength="
                                    + contentLength + "count=" + count);
                        }
                    }
                    if (count == contentLength) {
                        return bs;
                    }
                } else if (contentLength == 0) {
                    return null;
                }
            }
        } catch (IOException e) {
            throw new ConnectionException("Tcp Socket IoException - getPackage(PackageHead)", e);
        }
        // Reached only for lengths outside 0 to PACK_SIZE - 1.
        throw new ConnectionException("recieved size error, recieved fail!");
    }

    /**
     * 包头： Byte(0) == 掩码 IsPrice = 0x01 IsHeartBeat = 0x02 IsHeartBeatOk = 0x04
     * IsPlainString = 0x08, Byte(1) == session 数据的长度, Byte(2..5) == 数据长度
     * （低字节在前），随后是 session 数据
     */
    private static int getHeadInfo(DataInputStream is, PackageHead head) throws EOFException, IOException {
        // The names count down, so ch6 is the first byte on the wire (the flags), ch5 the session
        // length, and ch4 to ch1 the body length with ch4 lowest. Example: 09 00 10 00 00 00 gives
        // the price and plain-string flags, no session, and contentLen 16.
        int ch6 = is.read();
        int ch5 = is.read();
        int ch4 = is.read();
        int ch3 = is.read();
        int ch2 = is.read();
        int ch1 = is.read();
        // read returns -1 at end of stream, and OR-ing the six values is negative if any of them
        // is.
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6) < 0) {
            TraderLog.e(TAG, "head.contentLen parse failed : ["
                    + ch6 + "," + ch5 + "," + ch4 + "," + ch3 + "," + ch2 + "," + ch1 + "]");
            throw new EOFException();
        }

        head.isPrice = (ch6 & PackageHead.FLAG_PRICE) > 0;
        head.isHeartBeat = (ch6 & PackageHead.FLAG_HEARTBEAT) > 0;
        head.isHeartBeatOk = (ch6 & PackageHead.FLAG_HEARTBEAT_OK) > 0;
        head.isPlainString = (ch6 & PackageHead.FLAG_PLAIN_STRING) > 0;
        head.sessionLen = ch5;
        // Each value is between 0 and 255; a ch1 of 0x80 or above makes the result negative, which
        // getPackage then rejects as a size error.
        head.contentLen = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);

        if (head.contentLen > PACK_SIZE) {
            Log.e(TAG, "head.contentLen parse failed : ["
                    + ch6 + "," + ch5 + "," + ch4 + "," + ch3 + "," + ch2 + "," + ch1 + "]");
        }

        // Session bytes sit between the 6-byte header and the body and must be consumed first;
        // readFully throws EOFException if the stream ends before them.
        if (head.sessionLen > 0) {
            byte[] bufSession = new byte[head.sessionLen];
            is.readFully(bufSession);
            head.session = new String(bufSession);
        }

        return head.contentLen;
    }

    /**
     * Blocks for up to _TcpRecoverTimeout (60 s) or until notifyAll_Recover is called; it returns
     * the same way in both cases, and an interrupt is printed and swallowed.
     */
    public void wait_Recover() {
        Log.d("TCP_Recover", "wait_Recover...");

        try {
            synchronized (_RecoverBeginTime) {
                _RecoverBeginTime.wait(_TcpRecoverTimeout);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyAll_Recover() {
        Log.d("TCP_Recover", "notifyAll_Recover...");

        synchronized (_RecoverBeginTime) {
            _RecoverBeginTime.notifyAll();
        }
    }

    /**
     * 4 * 1024 * 1024 = 4194304 bytes; packages sent and received must stay strictly below this.
     */
    private static final int PACK_SIZE = 1024 * 1024 * 4;

    //--------------------------------quotation --------------------------------

    public boolean isQuotationConnectionUnavailable() {
        // Also true when no quotation connection exists at all, which is the condition
        // resetQuotationConnection checks before rebuilding.
        synchronized (_lockQuotationCon) {
            if (mConnection_Q == null
                    || mSocket_Q == null
                    || !mSocket_Q.isConnected()
                    || mSocket_Q.isOutputShutdown()
                    || mSocket_Q.isInputShutdown()) {
                return true;
            }

            return false;
        }
    }

    public void stopQuotationConnection() {
        // Closes only the socket and leaves mConnection_Q in place; the finally block clears the
        // socket even if close throws, so the connection then reports unavailable.
        synchronized (_lockQuotationCon) {
            if (mSocket_Q != null) {
                try {
                    mSocket_Q.close();
                } catch (Exception ex) {
                    Log.d(TAG, "stopQuotationConnection", ex);
                } finally {
                    mSocket_Q = null;
                }
            }
        }
    }

    /**
     * Returns true when nothing needs doing, that is when the connection is available or the
     * quotation port is 0 or less. It returns false only when the new connect fails. The
     * availability check runs before the lock is taken.
     */
    public boolean resetQuotationConnection() {
        boolean result = true;
        if (isQuotationConnectionUnavailable() && mUrl.getQuotation_port() > 0) {
            synchronized (_lockQuotationCon) {
                mConnection_Q = new TcpConnection(false);
                mConnection_Q.setServer(mUrl.getQuotation_host(), mUrl.getQuotation_port());
                try {
                    mConnection_Q.prepareTcpConnect();
                    mSocket_Q = mConnection_Q.getSocket();
                    Log.i(TAG, "start mConnection_Q success");
                } catch (Exception ex) {
                    Log.e("TCP_Recover", "resetQuotationConnection()", ex);
                    result = false;
                }
            }
        }
        return result;
    }

    public TcpConnection getTcpConnection(InstrumentMarket.CounterParty counterParty) {
        // Returns null when nothing is stored under counterParty.GetKey().
        synchronized (_TcpConnectionForCounterParty) {
            TcpConnection connection = null;
            if (_TcpConnectionForCounterParty.containsKey(counterParty.GetKey())) {
                connection = _TcpConnectionForCounterParty.get(counterParty.GetKey());
            }
            return connection;
        }
    }

    public TcpConnection removeTcpConnection(InstrumentMarket.CounterParty counterParty) {
        // Removes the entry without closing it, so closing the returned connection is up to the
        // caller.
        synchronized (_TcpConnectionForCounterParty) {
            TcpConnection connection = null;
            if (_TcpConnectionForCounterParty.containsKey(counterParty.GetKey())) {
                connection = _TcpConnectionForCounterParty.remove(counterParty.GetKey());
            }
            return connection;
        }
    }

    public TcpConnection createTcpConnection(InstrumentMarket.CounterParty counterParty) {
        // Connects before touching the map, so a failed connect returns null and leaves any
        // existing entry for that key as it was. On success the older connection is closed and
        // replaced.
        synchronized (_TcpConnectionForCounterParty) {
            TcpConnection connection = new TcpConnection(true);
            try {
                connection.setServer(counterParty.getIP(), counterParty.getPort());
                connection.prepareTcpConnect();
                if (_TcpConnectionForCounterParty.containsKey(counterParty.GetKey())) {
                    _TcpConnectionForCounterParty.get(counterParty.GetKey()).close();
                }
                _TcpConnectionForCounterParty.put(counterParty.GetKey(), connection);
                return _TcpConnectionForCounterParty.get(counterParty.GetKey());
            } catch (Exception ex) {
                Log.e("TcpClient", "getTcpConnection_CounterParty()", ex);
            }
            return null;
        }
    }
}
