/*
 * Builds the TABLET-screen MODE4 profile. Its values equal TABLET MODE1 and MODE3, so the
 * registry's factories give tablets the same sizes for MODE1, MODE3 and MODE4.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.AreaType;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;

public class screenprofile3_MODE4 {
    private static final float SCALE = 1.4f;
    private static int s(int v) { return Math.round(v * SCALE); }

    public static ScreenModeProfile create() {
        ScreenModeProfile p = ScreenModeProfile.defaultProfileForService();
        // The minimum is s(300) = 420 by s(45) = 63 dp.
        p.setMinWidthDp(s(300));
        p.setMinHeightDp(s(45));

        int scaledNumlistHeight = s(255);
        int scaledNumlistWidth = s(45);
        int scaledPopWindow = s(30);
        int scaledHistorySmall = s(210);
        int scaledHistoryLarge = s(300);
        int scaledAiPanel = s(100);
        int scaledSettingHeight = s(260);
        int scaledSettingWidth = s(30);

        p.set(AreaType.NUMLIST, new AreaProfile(scaledNumlistWidth, scaledNumlistHeight));
        p.set(AreaType.SETTING, new AreaProfile(scaledSettingWidth, scaledSettingHeight));
        p.set(AreaType.HISTORY_SMALL, new AreaProfile(scaledNumlistWidth, scaledHistorySmall));
        p.set(AreaType.HISTORY_LARGE, new AreaProfile(scaledNumlistWidth, scaledHistoryLarge));
        p.set(AreaType.AI_PANEL, new AreaProfile(scaledNumlistWidth, scaledAiPanel));
        // POP_WINDOW is square at s(30) = 42, which makes it the smallest area in this profile on
        // both sides.
        p.set(AreaType.POP_WINDOW, new AreaProfile(scaledPopWindow, scaledPopWindow));
        return p;
    }
}
