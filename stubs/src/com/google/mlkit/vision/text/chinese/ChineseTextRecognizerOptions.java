package com.google.mlkit.vision.text.chinese;

/**
 * Stand-in for ML Kit's Chinese recogniser options; the stand-in recogniser reads chi_sim.
 */
public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
