/*
 * Builds the NORMAL-screen MODE1 profile. It starts from
 * ScreenModeProfile.defaultProfileForService(), sets a minimum of 300 by 45 dp, then gives each of
 * the six areas a fixed pair of dp values.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.AreaType;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;

public class screenprofile1_MODE1 {
    public static ScreenModeProfile create() {
        ScreenModeProfile p = ScreenModeProfile.defaultProfileForService();
        p.setMinWidthDp(300);
        p.setMinHeightDp(45);

        // rows: order = { NUMLIST, SETTING, HISTORY_SMALL, HISTORY_LARGE, AI_PANEL, POP_WINDOW }
        p.set(AreaType.NUMLIST, new AreaProfile(45, 255));
        p.set(AreaType.SETTING, new AreaProfile(30, 260));
        p.set(AreaType.HISTORY_SMALL, new AreaProfile(45, 210));
        p.set(AreaType.HISTORY_LARGE, new AreaProfile(45, 300));
        p.set(AreaType.AI_PANEL, new AreaProfile(45, 100));
        // POP_WINDOW is square, 30 on both sides.
        p.set(AreaType.POP_WINDOW, new AreaProfile(30, 30));
        return p;
    }
}
