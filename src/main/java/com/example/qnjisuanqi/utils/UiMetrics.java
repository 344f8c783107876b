/*
 * Process-wide holder of display density values, captured once from a Context. init fills the
 * singleton and get returns it. The conversion helpers scale between dp, sp and pixels using
 * whatever values are stored, including any changed through the setters.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 统一的 UI 背景单例：只存 densityDpi/density/scaledDensity 原始数值。
 */
public final class UiMetrics {

    private static UiMetrics INSTANCE;

    private int densityDpi;
    private float density;
    private float scaledDensity;

    private UiMetrics() { }

    public static synchronized void init(Context ctx) {
        // Later calls keep the first values, so after init the setters are the only way to change
        // them.
        if (INSTANCE != null) return;
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            UiMetrics m = new UiMetrics();
            m.densityDpi = dm.densityDpi;
            m.density = dm.density;
            m.scaledDensity = dm.scaledDensity;
            INSTANCE = m;
        } catch (Throwable t) {
            // 兜底默认值
            UiMetrics m = new UiMetrics();
            // With these fallback values, all three conversions reduce to rounding or returning
            // the input unchanged.
            m.densityDpi = 160;
            m.density = 1f;
            m.scaledDensity = 1f;
            INSTANCE = m;
        }
    }

    /**
     * Returns null until init has run, so init must be called first.
     */
    public static UiMetrics get() { return INSTANCE; }

    // ===== getters/setters =====
    public int getDensityDpi()       { return densityDpi; }
    public float getDensity()        { return density; }
    public float getScaledDensity()  { return scaledDensity; }

    public void setDensityDpi(int v) { this.densityDpi = v; }
    public void setDensity(float v)  { this.density = v; }
    public void setScaledDensity(float v){ this.scaledDensity = v; }

    // ===== 便捷方法 =====
    /** dp → px */
    public int dpToPx(float dp) {
        // Example: density 2.75 and 16 dp give 44 px. Math.round rounds halves upward.
        return Math.round(dp * density);
    }

    /** sp → px（按字体缩放） */
    public int spToPx(float sp) {
        return Math.round(sp * scaledDensity);
    }

    /** px → dp */
    public float pxToDp(float px) {
        return px / density;
    }
}
