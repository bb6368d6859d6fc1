package com.zenviro.trader.message;

public class EnumFlags {

    /**
     * State of a TCP link: working, being recovered, or given up.
     */
    public enum TcpStatus {
        Normall, Recovering, Unavailable
    }
}
