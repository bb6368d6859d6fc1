package com.zenviro.trader.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The work messages (working orders changed by the server) waiting to be shown to the user. While disabled,
 * new messages are dropped.
 */
public class MsgQueue {
    /** Public message sent when work messages were queued (TraderPreferences.ACTION_NAME_NOTIFY). */
    public static final int MSG_NOTIFY = 10007;

    private static final String NEW_LINE = "\n";

    private final List<String> mWorkMsgs = new ArrayList<String>();
    private boolean mIsEnable = true;

    public MsgQueue() {
    }

    public synchronized void setIsEnable(boolean isEnable) {
        mIsEnable = isEnable;
    }

    public synchronized boolean isEnable() {
        return mIsEnable;
    }

    /**
     * Queues a message; ignored while disabled or when empty.
     */
    public synchronized void addWorkMsg(String msg) {
        if (mIsEnable && msg != null && msg.length() > 0) {
            mWorkMsgs.add(msg);
        }
    }

    public synchronized boolean hasMsg() {
        return !mWorkMsgs.isEmpty();
    }

    /**
     * All queued messages, oldest first, one a line; "" when none.
     */
    public synchronized String getMsg() {
        StringBuilder sb = new StringBuilder();
        for (String msg : mWorkMsgs) {
            if (sb.length() > 0) {
                sb.append(NEW_LINE);
            }
            sb.append(msg);
        }
        return sb.toString();
    }

    public synchronized void clearWorkMsg() {
        mWorkMsgs.clear();
    }
}
