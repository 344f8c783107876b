/*
 * Immutable snapshot of one layout request: screen size and orientation, display densities, which
 * panels are shown, and a few hints. ModeProfile.compute reads all of it to size the floating
 * window, and it has no behavior beyond holding the values.
 */
package com.example.qnjisuanqi.views.screens;

import android.util.DisplayMetrics;

/**
 * Lightweight environment snapshot used for layout calculations.
 * This class carries precomputed metrics.
 */
public final class LayoutEnv {
    public final int screenW;
    public final int screenH;
    public final boolean portrait;
    /**
     * Not read by the size calculation itself; compute copies it unchanged into LayoutResult.
     */
    public final int layoutType; // used by caller if needed (overlay/popwindow)
    public final float density;
    public final float scaledDensity;

    // simple flags used by calculations
    public final boolean isSetting;
    /**
     * When true, compute uses only the square pop-window layout and ignores the remaining flags.
     */
    public final boolean isPopWindow;
    public final boolean showAI;
    public final boolean showHistory;
    public final boolean showManualReset;
    /**
     * hasAnti and hasAi each add 100 dp to the required minimum width, separately from showAI,
     * which decides whether the AI panel's size counts.
     */
    public final boolean hasAnti;
    public final boolean hasAi;

    // optional data for heuristics
    public final int handCount;
    /**
     * handCount above 20 selects the larger history area, and multiFloatingActive removes history
     * width in MODE1 only.
     */
    public final boolean multiFloatingActive;

    public LayoutEnv(
            int screenW, int screenH, boolean portrait,
            boolean isSetting, boolean isPopWindow,
            boolean showAI, boolean showHistory,
            boolean hasAnti, boolean hasAi, boolean showManualReset,
            boolean multiFloatingActive, int handCount,
            int layoutType,
            float density, float scaledDensity
    ) {
        this.screenW = screenW;
        this.screenH = screenH;
        this.portrait = portrait;
        this.isSetting = isSetting;
        this.isPopWindow = isPopWindow;
        this.showAI = showAI;
        this.showHistory = showHistory;
        this.hasAnti = hasAnti;
        this.hasAi = hasAi;
        this.showManualReset = showManualReset;
        this.multiFloatingActive = multiFloatingActive;
        this.handCount = handCount;
        this.layoutType = layoutType;
        this.density = density;
        this.scaledDensity = scaledDensity;
    }

    /**
     * Returns a new DisplayMetrics holding only the two densities and the screen size, which are
     * the fields dp/sp conversion and the screen-size fallback read.
     */
    public DisplayMetrics toDisplayMetrics() {
        DisplayMetrics m = new DisplayMetrics();
        m.density = density;
        m.scaledDensity = scaledDensity;
        m.widthPixels = screenW;
        m.heightPixels = screenH;
        return m;
    }
}
