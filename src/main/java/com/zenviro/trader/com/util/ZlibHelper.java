/*
 * Inflates a zlib slice of a byte array into a growing buffer, 4096 bytes at a time, until the
 * stream reports its end, and always releases the Inflater.
 */
package com.zenviro.trader.com.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * zlib (RFC 1950) inflation of compressed packet contents.
 */
public class ZlibHelper {

    /**
     * Inflates length bytes of buf starting at offset and returns the whole inflated data.
     */
    public static byte[] Decompress(byte[] buf, int offset, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(buf, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length * 2, 64));
            byte[] block = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(block);
                // No output while more input or a preset dictionary is wanted means the data ended
                // early, so it throws instead of looping forever.
                if (count == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        throw new DataFormatException("incomplete zlib data");
                    }
                }
                out.write(block, 0, count);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
