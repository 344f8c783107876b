/*
 * Builds the NORMAL-screen MODE3 profile from the service default. It has a 45 by 300 dp minimum,
 * and each area pair lists MODE1's two values in reverse order.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.AreaType;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;

public class screenprofile1_MODE3 {
    public static ScreenModeProfile create() {
        ScreenModeProfile p = ScreenModeProfile.defaultProfileForService();
        // width and height swapped relative to MODE1
        p.setMinWidthDp(45);
        p.setMinHeightDp(300);

        // For example, NUMLIST is (255, 45) here, where MODE1 has (45, 255).
        p.set(AreaType.NUMLIST, new AreaProfile(255, 45));
        p.set(AreaType.SETTING, new AreaProfile(260, 30));
        p.set(AreaType.HISTORY_SMALL, new AreaProfile(210, 45));
        p.set(AreaType.HISTORY_LARGE, new AreaProfile(300, 45));
        p.set(AreaType.AI_PANEL, new AreaProfile(100, 45));
        // Because POP_WINDOW is square, reversing its values leaves it at 30 by 30.
        p.set(AreaType.POP_WINDOW, new AreaProfile(30, 30));
        return p;
    }
}
