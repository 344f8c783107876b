package com.example.qnjisuanqi;

/**
 * Overlay layout mode chosen by the session's screenMode ("1".."4").
 */
public enum Mode {
    MODE1(1),
    MODE2(2),
    MODE3(3),
    MODE4(4);

    private final int code;

    Mode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Maps SessionManager.screenModeSafe() "1".."4" to MODE1..MODE4; anything else is MODE1, so
     * the result is never null.
     */
    public static Mode current() {
        switch (SessionManager.screenModeSafe()) {
            case "2":
                return MODE2;
            case "3":
                return MODE3;
            case "4":
                return MODE4;
            default:
                return MODE1;
        }
    }
}
