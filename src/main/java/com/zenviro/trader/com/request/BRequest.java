package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.SignalObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.PackageHead;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * One call to the server: BuildRequest makes {@code <Request InvokeId Method><Arguments/></Request>}
 * from methods and arguments; onRequest registers the invoke id, writes the packet, waits up to
 * SignalWaitTime ms for the Result with that id, and parses it into info.
 * A trading request throws ConnectionException when no Result comes or the Result is an Error;
 * a quotation-server request (third constructor argument true) leaves both to its own code and
 * carries no session.
 */
public class BRequest {

    private static final String TAG = "BRequest";

    /**
     * The trading session given by the Login Result; every trading packet carries it in its head.
     */
    private static String _Session = "";

    public static String getSession() {
        synchronized (BRequest.class) {
            return _Session;
        }
    }

    public static void setSession(String session) {
        synchronized (BRequest.class) {
            _Session = session == null ? "" : session;
        }
    }

    protected OutputStream stream;
    protected MessagePackable info;
    protected String methods = null;
    protected Element arguments = null;
    protected SignalObject signal = null;
    /**
     * How long onRequest waits for the Result, in ms.
     */
    public long SignalWaitTime = 60000L;

    private final boolean mIsQuotationRequest;
    private boolean mIsResultWaited = false;
    private Node mResultNode = null;

    public BRequest(OutputStream os, MessagePackable info) {
        this(os, info, false);
    }

    public BRequest(OutputStream os, MessagePackable info, boolean isQuotationRequest) {
        this.stream = os;
        this.info = info;
        this.mIsQuotationRequest = isQuotationRequest;
    }

    public boolean isQuotationRequest() {
        return mIsQuotationRequest;
    }

    public ComunicationObject BuildRequest() {
        ComunicationObject command = new ComunicationObject(methods, arguments);
        if (!mIsQuotationRequest) {
            command.setSession(getSession());
        }
        return command;
    }

    public void onRequest() throws ConnectionException {
        ComunicationObject command = BuildRequest();
        String invkID = command.getInvokeID();
        signal = SignalHelper.Add(invkID);
        try {
            byte[] content = PacketBuilder.Build(command,
                    command.isHeartbeat() ? PackageHead.FLAG_HEARTBEAT : (byte) 0);
            synchronized (this.stream) {
                this.stream.write(content);
                this.stream.flush();
            }
        } catch (Exception e) {
            SignalHelper.Remove(invkID);
            throw new ConnectionException("BRequest.onRequest() " + methods, e);
        }
        Node node = getResultNode();
        if (!mIsQuotationRequest) {
            onResult(node);
        }
    }

    /**
     * Checks the Result and parses it into info. Subclasses that read the Result themselves
     * override this.
     */
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        if (info != null) {
            info.parserXml(node);
        }
    }

    /**
     * Throws when no Result came in time or the Result is an Error.
     */
    protected void checkResult(Node node) throws ConnectionException {
        if (node == null) {
            throw new ConnectionException(methods + " no result in " + SignalWaitTime + " ms",
                    R.string.CommunicationErrorPlsRetry);
        }
        if (ErrorResult.isErrorNode(node)) {
            throw new ConnectionException(methods + " error " + ErrorResult.getErrorCode(node)
                    + ": " + ErrorResult.getErrorMessage(node),
                    ErrorResult.getMessageStringId(node));
        }
    }

    /**
     * The Result element of this request: the first call waits for it (up to SignalWaitTime),
     * later calls return the same node. Null when none came.
     */
    public Node getResultNode() {
        synchronized (this) {
            if (!mIsResultWaited) {
                mIsResultWaited = true;
                try {
                    mResultNode = SignalHelper.Wait(signal, SignalWaitTime);
                } catch (InterruptedException e) {
                    Log.w(TAG, "wait interrupted " + methods);
                    mResultNode = null;
                }
            }
            return mResultNode;
        }
    }

    /**
     * The first element called name inside node.
     */
    public Node getResultNode(Node node, String name) {
        return BResult.getContextNode(node, name);
    }

    /**
     * Appends {@code <name>value</name>} to the arguments (null is sent as empty text).
     */
    protected void addArgument(String name, String value) {
        if (this.arguments == null) {
            this.arguments = new Element("Arguments");
        }
        this.arguments.appendChild(XmlElementHelper.create(name, value == null ? "" : value));
    }

    /**
     * Appends the element the message writes for itself, if it writes one.
     */
    protected void addArgument(BMessage message) {
        if (this.arguments == null) {
            this.arguments = new Element("Arguments");
        }
        Element element = message == null ? null : message.createElement();
        if (element != null) {
            this.arguments.appendChild(element.getParent() == null ? element : element.copy());
        }
    }

    protected static String toText(Object value) {
        return value == null ? "" : value.toString();
    }
}
