package com.example.qnjisuanqi.views.screens;

import android.util.DisplayMetrics;

import com.example.qnjisuanqi.utils.UiMetrics;

/**
 * Per-area profile: provides default sizes for components but does not dictate full layout math.
 * This gives the caller ability to display components with sensible defaults while still
 * leaving final positioning/sizing calculations under caller control.
 */
public final class AreaProfile {
    // Base DP sizes
    public final int heightDp; // 0 means "not specified"
    public final int widthDp;  // 0 means "not specified"

    public AreaProfile(int heightDp, int widthDp) {
        this.heightDp = heightDp;
        this.widthDp = widthDp;
    }

    // Provide sensible static defaults per area type
    public static AreaProfile defaultFor(AreaType t) {
        // A null area type throws NullPointerException here, because Java switches on enums cannot
        // take null.
        switch (t) {
            case HISTORY_SMALL:
                // small history: typically a few rows
                return new AreaProfile( 40, 0 /*width auto*/);
            case HISTORY_LARGE:
                return new AreaProfile( 80, 0 );
            case AI_PANEL:
                // AI panel default width (vertical)
                return new AreaProfile( 0, 100 );
            case NUMLIST:
                // numeric list / summary area default height
                return new AreaProfile( 60, 0 );
            case POP_WINDOW:
                // popup default小号
                return new AreaProfile(0, 0);
            case SETTING:
                return new AreaProfile( 0, 0);
            case MANUAL_RESET:
                // The manual-reset area is the only default with both sides set. A zero on either
                // side means "not specified", and estimate*Px returns 0 for it.
                return new AreaProfile( 45, 45 );
            default:
                return new AreaProfile( 0, 0 );
        }
    }

    // Returns an unchanged copy; the argument is currently not applied
    public AreaProfile withFontSize(int screenTypeCode) {
        return new AreaProfile(this.heightDp, this.widthDp);
    }

    /**
     * Utility to convert dp integer to px using a DisplayMetrics (density 1 if none is given).
     */
    public static int dpToPx(int dp, DisplayMetrics dm) {
        // A non-null UiMetrics instance takes precedence, and dm is then ignored entirely.
        UiMetrics m = UiMetrics.get();
        if (m != null) return m.dpToPx(dp);
        // For example, 40 dp at density 2.5 gives Math.round(100.0) = 100 px.
        return Math.round(dp * (dm != null ? dm.density : 1.0F));
    }

    /**
     * Utility to convert sp integer to px using a DisplayMetrics (density 1 if none is given).
     */
    public static int spToPx(int sp, DisplayMetrics dm) {
        UiMetrics m = UiMetrics.get();
        if (m != null) return m.spToPx(sp);
        return Math.round(sp * (dm != null ? dm.scaledDensity : 1.0F));
    }

    // Convenience: compute default width/height in px using provided DisplayMetrics
    public int estimateWidthPx(DisplayMetrics dm) {
        // Zero or negative sizes skip conversion and report 0, so an unspecified size stays 0 px.
        return widthDp > 0 ? dpToPx(widthDp, dm) : 0;
    }
    public int estimateHeightPx(DisplayMetrics dm) {
        return heightDp > 0 ? dpToPx(heightDp, dm) : 0;
    }
}
