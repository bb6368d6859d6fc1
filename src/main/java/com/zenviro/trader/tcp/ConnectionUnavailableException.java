package com.zenviro.trader.tcp;

/**
 * The connection is closed or was never opened, so nothing can be read from it or sent on it.
 */
public class ConnectionUnavailableException extends ConnectionException {

    private static final long serialVersionUID = 1L;

    public ConnectionUnavailableException(String message, int messageStringId) {
        super(message, messageStringId);
    }
}
