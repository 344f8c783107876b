package com.example.qnjisuanqi.views.screens;

import java.util.EnumMap;

/**
 * Provides default AreaProfile for each AreaType. Caller can override specific areas.
 * This is purposely lightweight: it only holds sizes (dp) and does not compute positions.
 *
 * Note: provides min width / min height for use by service UI sizing logic.
 */
public final class ScreenModeProfile {
    /**
     * Every AreaType is filled in the constructor, so get returns null only if set() stored null.
     */
    private final EnumMap<AreaType, AreaProfile> areas = new EnumMap<>(AreaType.class);

    // 最小宽度（dp）与最小高度（dp），每个 profile 各自保存
    private int minWidthDp = 120;
    private int minHeightDp = 240;

    private ScreenModeProfile() {
        // init defaults for all area types
        for (AreaType t : AreaType.values()) {
            areas.put(t, AreaProfile.defaultFor(t));
        }
    }

    public static ScreenModeProfile defaultProfile() {
        return new ScreenModeProfile();
    }

    public AreaProfile get(AreaType type) {
        return areas.get(type);
    }

    // Let callers override a single area profile (e.g. custom sizes)
    public void set(AreaType type, AreaProfile profile) {
        areas.put(type, profile);
    }

    // Convenience: a default profile for service usage
    public static ScreenModeProfile defaultProfileForService() {
        return ScreenModeProfile.defaultProfile();
    }

    public int getMinWidthDp() {
        return minWidthDp;
    }

    public int getMinHeightDp() {
        return minHeightDp;
    }

    // Non-positive values are ignored
    public synchronized void setMinWidthDp(int v) {
        // When v is zero or negative, the previous minimum is kept.
        if (v <= 0) return;
        minWidthDp = v;
    }

    public synchronized void setMinHeightDp(int v) {
        if (v <= 0) return;
        minHeightDp = v;
    }
}
