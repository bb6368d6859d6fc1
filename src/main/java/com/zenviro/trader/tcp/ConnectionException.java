package com.zenviro.trader.tcp;

import com.zenviro.trader.R;

/**
 * A failure on a server connection or of a request sent on it. It may carry the id of a string
 * resource that tells the user what went wrong (0 when it carries none).
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mMessageStringId = 0;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, int messageStringId) {
        super(message);
        mMessageStringId = messageStringId;
    }

    /**
     * The string resource to show for this failure, or 0 for none.
     */
    public int getMessageStringId() {
        return mMessageStringId;
    }

    /**
     * The string resource to show for this failure: CommunicationErrorPlsRetry when it carries none.
     */
    public int getShownMessageStringId() {
        return mMessageStringId != 0 ? mMessageStringId : R.string.CommunicationErrorPlsRetry;
    }
}
