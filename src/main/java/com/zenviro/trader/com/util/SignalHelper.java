package com.zenviro.trader.com.util;

import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.com.SignalObject;

import org.w3c.dom.Node;

/**
 * Registers and waits on request signals in SignalContainer.Default.
 */
public class SignalHelper {

    /**
     * Registers a new signal under the invoke id; call it before the request is written.
     */
    public static SignalObject Add(String invokeID) {
        return SignalContainer.Default.add(invokeID);
    }

    public static void Remove(String invokeID) {
        SignalContainer.Default.remove(invokeID);
    }

    /**
     * Waits up to waitTime ms for the signal's Result and returns it (null on time-out or abort).
     * The signal is no longer registered afterwards.
     */
    public static Node Wait(SignalObject signal, long waitTime) throws InterruptedException {
        if (signal == null) {
            return null;
        }
        try {
            return signal.waitResult(waitTime);
        } finally {
            SignalContainer.Default.remove(signal.getInvokeID());
        }
    }
}
