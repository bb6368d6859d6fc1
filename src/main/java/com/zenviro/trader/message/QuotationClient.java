package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;

import java.util.LinkedList;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * What the client needs to log in to the quotation server, and the state of that session.
 * <p>
 * XML (part of the account data, or the quotation login reply): {@code <UserId/><ClientId/>
 * <Watchwords>w1,w2</Watchwords> (or <Watchword/> elements) <InstrumentQuotePolicyIDArray/>
 * <Session/>}. A watchword is a one-time login token: each login uses up the first one.
 * The instrument/quote-policy array is "instrumentId:quotePolicyId" pairs joined by ';'.
 */
public class QuotationClient extends BMessage {
    private UUID mUserId;
    private UUID mClientId;
    private final LinkedList<String> mWatchWords = new LinkedList<String>();
    private String mLastWatchWord = "";
    private String mInstrumentQuotePolicyIDArray = "";
    private boolean mInstrumentQuotePolicyIDArrayChanged = false;
    private String mSessionId;
    private volatile boolean mAuthenticated = false;

    public UUID getUserId() {
        return mUserId;
    }

    public UUID getClientId() {
        return mClientId;
    }

    /**
     * Takes the next unused watchword; when all are used the last one is given again.
     */
    public synchronized String PopWatchWord() {
        if (!mWatchWords.isEmpty())
            mLastWatchWord = mWatchWords.removeFirst();
        return mLastWatchWord;
    }

    public synchronized void addWatchWord(String watchWord) {
        if (!MyStringHelper.isNullOrEmpty(watchWord))
            mWatchWords.add(watchWord.trim());
    }

    public synchronized String getInstrumentQuotePolicyIDArray() {
        return mInstrumentQuotePolicyIDArray;
    }

    /**
     * A different array is flagged changed, so the next heartbeat sends it to the quotation server.
     */
    public synchronized void setInstrumentQuotePolicyIDArray(String array) {
        String value = array == null ? "" : array;
        if (!value.equals(mInstrumentQuotePolicyIDArray)) {
            mInstrumentQuotePolicyIDArray = value;
            mInstrumentQuotePolicyIDArrayChanged = true;
        }
    }

    public synchronized boolean isInstrumentQuotePolicyIDArrayChanged() {
        return mInstrumentQuotePolicyIDArrayChanged;
    }

    public synchronized void setInstrumentQuotePolicyIDArrayChangeProcessed() {
        mInstrumentQuotePolicyIDArrayChanged = false;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.mAuthenticated = authenticated;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("UserId"))
            mUserId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("ClientId"))
            mClientId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("Watchword"))
            addWatchWord(MyDom.getString(item));
        else if (n.equalsIgnoreCase("Watchwords")) {
            String words = MyDom.getString(item);
            if (!MyStringHelper.isNullOrEmpty(words))
                for (String w : words.split(","))
                    addWatchWord(w);
        } else if (n.equalsIgnoreCase("InstrumentQuotePolicyIDArray")) {
            // the login sends the parsed array itself, so it is not flagged as changed; once logged
            // in, a new one (the account's instruments changed) goes out on the next heartbeat
            String array = MyDom.getString(item);
            if (mAuthenticated) {
                setInstrumentQuotePolicyIDArray(array);
            } else {
                synchronized (this) {
                    mInstrumentQuotePolicyIDArray = array == null ? "" : array;
                }
            }
        }
        else if (n.equalsIgnoreCase("Session"))
            mSessionId = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }
}
