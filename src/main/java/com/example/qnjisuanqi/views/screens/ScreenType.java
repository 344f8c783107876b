/*
 * Maps screen-type codes 1 to 3 onto named constants.
 */
package com.example.qnjisuanqi.views.screens;

public enum ScreenType {
    NORMAL(1),
    FOLDABLE(2),
    TABLET(3);

    private final int code;

    ScreenType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Any unmatched code, e.g. 0, returns NORMAL.
     */
    public static ScreenType fromInt(int v) {
        for (ScreenType t : values()) {
            if (t.code == v) return t;
        }
        return NORMAL;
    }
}
