package com.zenviro.trader.util;

import java.util.UUID;

/**
 * The empty UUID (all zeros) and its test.
 */
public class UUIDHelper {

    public static final UUID Empty = new UUID(0L, 0L);

    /**
     * True for null and for the empty UUID.
     */
    public static boolean isNullOrEmpty(UUID id) {
        return id == null || Empty.equals(id);
    }
}
