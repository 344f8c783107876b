/*
 * Builds the NORMAL-screen MODE4 profile. Every value it sets equals MODE3, so the two modes give
 * the same minimum and the same area sizes.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.AreaType;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;

public class screenprofile1_MODE4 {
    public static ScreenModeProfile create() {
        ScreenModeProfile p = ScreenModeProfile.defaultProfileForService();
        // same swap as MODE3
        p.setMinWidthDp(45);
        p.setMinHeightDp(300);

        // These pairs are written out separately from MODE3, so any change meant for both modes
        // has to be made in both classes.
        p.set(AreaType.NUMLIST, new AreaProfile(255, 45));
        p.set(AreaType.SETTING, new AreaProfile(260, 30));
        p.set(AreaType.HISTORY_SMALL, new AreaProfile(210, 45));
        p.set(AreaType.HISTORY_LARGE, new AreaProfile(300, 45));
        p.set(AreaType.AI_PANEL, new AreaProfile(100, 45));
        p.set(AreaType.POP_WINDOW, new AreaProfile(30, 30));
        return p;
    }
}
