package com.zenviro.trader.tcp;

/**
 * The 6-byte head of a packet plus its session, as TcpClient reads it:
 * byte 0 flags (IsPrice 0x01, IsHeartBeat 0x02, IsHeartBeatOk 0x04, IsPlainString 0x08),
 * byte 1 session length, bytes 2..5 content length (little-endian), then the session bytes.
 */
public class PackageHead {

    public static final byte FLAG_PRICE = 0x01;
    public static final byte FLAG_HEARTBEAT = 0x02;
    public static final byte FLAG_HEARTBEAT_OK = 0x04;
    public static final byte FLAG_PLAIN_STRING = 0x08;

    public boolean isPrice = false;
    public boolean isHeartBeat = false;
    public boolean isHeartBeatOk = false;
    public boolean isPlainString = false;
    public int sessionLen = 0;
    public int contentLen = 0;
    public String session = null;

    public PackageHead() {
    }

    public boolean isPrice() {
        return isPrice;
    }

    public boolean isPlainString() {
        return isPlainString;
    }
}
