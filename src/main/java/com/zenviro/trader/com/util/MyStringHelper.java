/*
 * String checks and number parsing; each check first rejects null or empty text, and the patterns
 * match the trimmed text.
 */
package com.zenviro.trader.com.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class MyStringHelper {

    public static final String NewLine = System.getProperty("line.separator", "\n");

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * An optional plus, a digit, four or more digits, spaces or hyphens, then a final digit: "+12
     * 345" matches, "1234" does not.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 -]{4,}[0-9]$");

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmail(String value) {
        return !isNullOrEmpty(value) && EMAIL.matcher(value.trim()).matches();
    }

    public static boolean isPhoneNumbers(String value) {
        return !isNullOrEmpty(value) && PHONE.matcher(value.trim()).matches();
    }

    /**
     * value as a number, or defaultValue when it is empty or not a number.
     */
    public static BigDecimal getBigDecimal(String value, BigDecimal defaultValue) {
        if (isNullOrEmpty(value)) {
            return defaultValue;
        }
        try {
            // Commas are dropped as grouping marks, so "1,234.50" gives 1234.50; text that is
            // blank after trimming throws and returns the default.
            return new BigDecimal(value.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
