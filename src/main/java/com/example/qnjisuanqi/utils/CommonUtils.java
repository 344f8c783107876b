/*
 * Trims an id and turns null, blank input, or the literal text "null" in any case into null. For
 * example, " Null " becomes null and " 42 " becomes "42".
 */
package com.example.qnjisuanqi.utils;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static String normalizeId(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
