/*
 * Stand-in for the trading server: the packet format of the stand-in server, as the client's
 * tcp/TcpClient reads it and com/PacketBuilder writes it (stubs/README.md, "Packet").
 */
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * byte 0 flags, byte 1 session length S, bytes 2..5 content length N (little-endian),
 * S bytes session (ASCII), N bytes content (XML in UTF-8).
 */
final class Packet {
    static final int FLAG_PRICE = 0x01;
    static final int FLAG_HEARTBEAT = 0x02;
    static final int FLAG_HEARTBEAT_OK = 0x04;
    static final int FLAG_PLAIN_STRING = 0x08;

    static final int HEAD_LENGTH = 6;
    /** The client refuses content of 4 MiB or more. */
    static final int MAX_CONTENT = 4 * 1024 * 1024;

    final int flags;
    final String session;
    final byte[] content;

    Packet(int flags, String session, byte[] content) {
        this.flags = flags;
        this.session = session;
        this.content = content;
    }

    boolean isHeartbeat() {
        return (flags & FLAG_HEARTBEAT) != 0;
    }

    /** Reads one packet; throws EOFException when the peer closed the connection. */
    static Packet read(DataInputStream in) throws IOException {
        byte[] head = new byte[HEAD_LENGTH];
        in.readFully(head);
        int flags = head[0] & 0xFF;
        int sessionLength = head[1] & 0xFF;
        long length = (head[2] & 0xFFL) | (head[3] & 0xFFL) << 8 | (head[4] & 0xFFL) << 16
                | (head[5] & 0xFFL) << 24;
        if (length >= MAX_CONTENT) {
            throw new IOException("packet content too long: " + length);
        }
        byte[] session = new byte[sessionLength];
        in.readFully(session);
        byte[] content = new byte[(int) length];
        in.readFully(content);
        return new Packet(flags, new String(session, StandardCharsets.US_ASCII), content);
    }

    /** The bytes of a packet with an empty session (the client does not read it). */
    static byte[] build(int flags, byte[] content) {
        int length = content.length;
        if (length >= MAX_CONTENT) {
            throw new IllegalArgumentException("packet content too long: " + length);
        }
        byte[] packet = new byte[HEAD_LENGTH + length];
        packet[0] = (byte) flags;
        packet[1] = 0;
        packet[2] = (byte) (length & 0xFF);
        packet[3] = (byte) ((length >> 8) & 0xFF);
        packet[4] = (byte) ((length >> 16) & 0xFF);
        packet[5] = (byte) ((length >> 24) & 0xFF);
        System.arraycopy(content, 0, packet, HEAD_LENGTH, length);
        return packet;
    }
}
