/*
 * Maps a numeric efficiency preset (1 to 5) to how often object detection and text recognition
 * run, and to whether the static-frame gate is used. Every lookup first passes the value through
 * normalize, so out-of-range input behaves as EXTREME.
 */
package com.example.qnjisuanqi.recognition;

public final class RecognitionEfficiencyPreset {
    public static final int EXTREME = 1;
    public static final int EFFICIENT = 2;
    public static final int BALANCED = 3;
    public static final int POWER_SAVE = 4;
    public static final int LOW_HEAT = 5;
    public static final int PLATFORM_DEFAULT = EXTREME;

    private RecognitionEfficiencyPreset() {
    }

    /**
     * The gate is off only under EXTREME. Out-of-range values normalize to EXTREME, so they also
     * turn it off.
     */
    public static boolean isGateEnabled(int preset) {
        return normalize(preset) != EXTREME;
    }

    /**
     * EFFICIENT shares EXTREME's 250 ms. Because normalize keeps the value within 1..5, only the
     * named cases are reached.
     */
    public static int yoloIntervalMs(int preset) {
        switch (normalize(preset)) {
            case EFFICIENT:
            case EXTREME:
                return 250;
            case BALANCED:
                return 300;
            case POWER_SAVE:
                return 350;
            case LOW_HEAT:
                return 400;
            default:
                return 300;
        }
    }

    public static int ocrIntervalMs(int preset) {
        switch (normalize(preset)) {
            case EXTREME:
                return 250;
            case EFFICIENT:
                return 300;
            case BALANCED:
                return 400;
            case POWER_SAVE:
                return 500;
            case LOW_HEAT:
                return 600;
            default:
                return 400;
        }
    }

    /**
     * Example: 0 or 6 returns 1 (EXTREME), while 3 returns 3 unchanged.
     */
    public static int normalize(int preset) {
        if (preset < EXTREME || preset > LOW_HEAT) {
            return PLATFORM_DEFAULT;
        }
        return preset;
    }
}
