package com.zenviro.trader.com;

import org.w3c.dom.Node;

/**
 * The waiting point of one request: the receiving thread hands the Result node over with
 * setResultNode and notify (under this object's lock); the request thread waits in waitResult.
 */
public class SignalObject {

    private final String mInvokeID;
    private Node mResultNode = null;
    private boolean mIsResultSet = false;
    private boolean mIsAborted = false;

    public SignalObject(String invokeID) {
        mInvokeID = invokeID;
    }

    public String getInvokeID() {
        return mInvokeID;
    }

    public void setResultNode(Node node) {
        synchronized (this) {
            mResultNode = node;
            mIsResultSet = true;
        }
    }

    public Node getResultNode() {
        synchronized (this) {
            return mResultNode;
        }
    }

    /**
     * Wakes the waiter without a result (the connection is gone).
     */
    public void abort() {
        synchronized (this) {
            mIsAborted = true;
            notifyAll();
        }
    }

    /**
     * Waits until the result is set, the wait is aborted or waitTime ms have passed. A result that
     * arrived before the call is returned at once. Returns the result node, or null.
     */
    public Node waitResult(long waitTime) throws InterruptedException {
        synchronized (this) {
            long end = System.currentTimeMillis() + waitTime;
            while (!mIsResultSet && !mIsAborted) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                wait(left);
            }
            return mResultNode;
        }
    }
}
