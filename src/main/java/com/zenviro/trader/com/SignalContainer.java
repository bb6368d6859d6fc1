package com.zenviro.trader.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The requests now waiting for a Result, by invoke id.
 */
public class SignalContainer {

    public static final SignalContainer Default = new SignalContainer();

    private final HashMap<String, SignalObject> mSignals = new HashMap<String, SignalObject>();

    public SignalObject add(String invokeID) {
        SignalObject signal = new SignalObject(invokeID);
        synchronized (mSignals) {
            mSignals.put(invokeID, signal);
        }
        return signal;
    }

    public SignalObject get(String invokeID) {
        synchronized (mSignals) {
            return mSignals.get(invokeID);
        }
    }

    public SignalObject remove(String invokeID) {
        synchronized (mSignals) {
            return mSignals.remove(invokeID);
        }
    }

    public int size() {
        synchronized (mSignals) {
            return mSignals.size();
        }
    }

    /**
     * Wakes every waiting request without a result and forgets them all (the connection is lost,
     * no Result will come).
     */
    public void NotifyAllSignalObject() {
        List<SignalObject> signals;
        synchronized (mSignals) {
            signals = new ArrayList<SignalObject>(mSignals.values());
            mSignals.clear();
        }
        for (SignalObject signal : signals) {
            signal.abort();
        }
    }
}
