package com.zenviro.trader.com;

import java.io.UnsupportedEncodingException;

/**
 * Makes the bytes of one packet, in the form TcpClient reads:
 * byte 0 flag, byte 1 session length, bytes 2..5 content length (little-endian),
 * then the session (ASCII), then the content (the request XML in UTF-8).
 */
public class PacketBuilder {

    public static final int HEAD_LENGTH = 6;

    public static byte[] Build(ComunicationObject command, byte flag) {
        byte[] session;
        try {
            session = command.getSession().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            session = command.getSession().getBytes();
        }
        if (session.length > 255) {
            throw new IllegalArgumentException("session longer than 255 bytes");
        }
        byte[] content = command.getContent();
        return Build(flag, session, content);
    }

    public static byte[] Build(byte flag, byte[] session, byte[] content) {
        int length = content.length;
        byte[] packet = new byte[HEAD_LENGTH + session.length + length];
        packet[0] = flag;
        packet[1] = (byte) session.length;
        packet[2] = (byte) (length & 0xFF);
        packet[3] = (byte) ((length >> 8) & 0xFF);
        packet[4] = (byte) ((length >> 16) & 0xFF);
        packet[5] = (byte) ((length >> 24) & 0xFF);
        System.arraycopy(session, 0, packet, HEAD_LENGTH, session.length);
        System.arraycopy(content, 0, packet, HEAD_LENGTH + session.length, length);
        return packet;
    }
}
