/*
 * Supplies the per-preset capture intervals and keeps backoff state that lets callers skip
 * detection for a while after empty or invalid results. recordDetectionResult and
 * recordInvalidResult push the next-allowed times forward, and shouldPreSkip compares them with
 * the current time. resetBackoff clears both streaks and both deadlines.
 */
package com.example.qnjisuanqi.recognition;

public final class YoloCaptureScheduler {
    private long nextEmptyAllowedAtMs = 0L;
    private int emptyStreak = 0;
    private long nextInvalidAllowedAtMs = 0L;
    private int invalidStreak = 0;
    private int preset = RecognitionEfficiencyPreset.PLATFORM_DEFAULT;

    public void updatePreset(int preset) {
        this.preset = RecognitionEfficiencyPreset.normalize(preset);
    }

    public int getPreset() {
        return preset;
    }

    public int nextIntervalMs() {
        return RecognitionEfficiencyPreset.yoloIntervalMs(preset);
    }

    public int ocrIntervalMs() {
        return RecognitionEfficiencyPreset.ocrIntervalMs(preset);
    }

    /**
     * A forced mismatch or a leader-forced capture overrides the empty backoff. Otherwise the
     * capture is skipped until nextEmptyAllowedAtMs.
     */
    public boolean shouldPreSkipEmpty(long nowMs, boolean forceMismatch, boolean leaderForced) {
        return nowMs < nextEmptyAllowedAtMs && !forceMismatch && !leaderForced;
    }

    public boolean shouldPreSkipInvalid(long nowMs, boolean forceMismatch) {
        return nowMs < nextInvalidAllowedAtMs && !forceMismatch;
    }

    /**
     * leaderForced bypasses both backoffs at once.
     */
    public boolean shouldPreSkip(long nowMs, boolean forceMismatch, boolean hasDetection, boolean leaderForced) {
        if (leaderForced) {
            return false;
        }
        // hasDetection is passed in the leaderForced position, so the empty backoff never skips
        // while a detection exists. The invalid backoff can still skip.
        if (shouldPreSkipEmpty(nowMs, forceMismatch, hasDetection)) {
            return true;
        }
        return shouldPreSkipInvalid(nowMs, forceMismatch);
    }

    /**
     * With no detection, two or more empty results in a row allow longer reuse (1400 ms under
     * EXTREME, otherwise 1100). With a detection, the allowance shrinks from 1800 ms (EXTREME) to
     * 1100 ms (LOW_HEAT).
     */
    public int resolveMaxReuseAgeMs(boolean hasDetection) {
        if (!hasDetection) {
            if (emptyStreak >= 2) {
                return preset == RecognitionEfficiencyPreset.EXTREME ? 1400 : 1100;
            }
            return 900;
        }
        switch (preset) {
            case RecognitionEfficiencyPreset.LOW_HEAT:
                return 1100;
            case RecognitionEfficiencyPreset.POWER_SAVE:
                return 1150;
            case RecognitionEfficiencyPreset.BALANCED:
                return 1200;
            case RecognitionEfficiencyPreset.EFFICIENT:
                return 1400;
            case RecognitionEfficiencyPreset.EXTREME:
                return 1800;
            default:
                return 1200;
        }
    }

    public void recordDetectionResult(int detectionCount, boolean hasValidCards, long nowMs) {
        if (detectionCount <= 0 && !hasValidCards) {
            emptyStreak++;
            // Backoff grows by 150 ms per consecutive empty result, counting up to six. The first
            // empty waits 500 ms, the third 800 ms, and the sixth (350+900=1250) is capped to
            // 1200.
            nextEmptyAllowedAtMs = nowMs + Math.min(1200L, 350L + (Math.min(emptyStreak, 6) * 150L));
        } else {
            emptyStreak = 0;
            nextEmptyAllowedAtMs = 0L;
            // The invalid backoff clears only when there are detections and valid cards. A
            // non-empty result without valid cards leaves it running.
            if (detectionCount > 0 && hasValidCards) {
                invalidStreak = 0;
                nextInvalidAllowedAtMs = 0L;
            }
        }
    }

    public void recordInvalidResult(long nowMs) {
        invalidStreak++;
        // A flat 550 ms wait after each invalid result, regardless of the streak length.
        nextInvalidAllowedAtMs = nowMs + 550L;
    }

    public void resetBackoff() {
        emptyStreak = 0;
        invalidStreak = 0;
        nextEmptyAllowedAtMs = 0L;
        nextInvalidAllowedAtMs = 0L;
    }
}
