package com.zenviro.trader.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Scale helpers for lots, prices and amounts; halves round up (away from zero).
 */
public class DecimalHelper {

    /**
     * The value at the given number of decimals; a null value stays null.
     */
    public static BigDecimal trySetScale(BigDecimal value, int decimals) {
        if (value == null) {
            return null;
        }
        return value.setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * The value rounded to the given number of decimals.
     */
    public static BigDecimal round(BigDecimal value, int decimals) {
        return value.setScale(decimals, RoundingMode.HALF_UP);
    }
}
