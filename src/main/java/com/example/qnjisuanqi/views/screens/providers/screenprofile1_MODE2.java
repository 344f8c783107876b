/*
 * Builds the NORMAL-screen MODE2 profile. The area pairs and the minimum width are the same as in
 * MODE1; only the minimum height differs.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.AreaType;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;

public class screenprofile1_MODE2 {
    public static ScreenModeProfile create() {
        ScreenModeProfile p = ScreenModeProfile.defaultProfileForService();
        p.setMinWidthDp(300);
        // At 95 dp, the minimum height is more than twice MODE1's 45, while the width stays at
        // 300.
        p.setMinHeightDp(95);

        p.set(AreaType.NUMLIST, new AreaProfile(45, 255));
        p.set(AreaType.SETTING, new AreaProfile(30, 260));
        p.set(AreaType.HISTORY_SMALL, new AreaProfile(45, 210));
        p.set(AreaType.HISTORY_LARGE, new AreaProfile(45, 300));
        p.set(AreaType.AI_PANEL, new AreaProfile(45, 100));
        p.set(AreaType.POP_WINDOW, new AreaProfile(30, 30));
        return p;
    }
}
