/*
 * Sizes and positions the floating window for one Mode and integer screen type. initProfile caches
 * one ModeProfile per pair and gives each a ScreenModeProfile of area dp sizes from
 * ProvidersRegistry, or a default one. compute combines those area sizes by mode rules, converts
 * them to px, clamps them against screen fractions and minimums, and adds the saved window
 * position. Both entry points are synchronized, and the static lock guards the HashMap cache.
 */
package com.example.qnjisuanqi.views.screens;

import android.util.DisplayMetrics;
import android.view.Gravity;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.views.screens.providers.ProvidersRegistry;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class ModeProfile {

    // Map<screenType, Map<Mode,Profile>>
    private static final Map<Integer, EnumMap<Mode, ModeProfile>> PROFILES = new HashMap<>();

    private static final Map<Integer, EnumMap<Mode, ProvidersRegistry.ProviderCreator>> PROVIDER_REGISTRY = ProvidersRegistry.getRegistry();

    Mode mode;
    public final int screenType;
    public final boolean mapAdapterSmall;

    // Provider currently used by this profile (may be null -> fallback default)
    private ScreenModeProfile screenModeProfile;

    public ModeProfile(Mode mode, int screenType) {
        this.mode = mode;
        this.screenType = screenType;
        if (mode == Mode.MODE2)
            mapAdapterSmall = true;
        else mapAdapterSmall = false;
    }

    /**
     * Returns the cached instance when present, so each screenType/mode pair creates its provider
     * at most once.
     */
    public synchronized static ModeProfile initProfile(Mode mode, int screenType) {
        EnumMap<Mode, ModeProfile> profMap = PROFILES.get(screenType);
        if (profMap == null) {
            profMap = new EnumMap<>(Mode.class);
            PROFILES.put(screenType, profMap);
        }
        ModeProfile mp = profMap.get(mode);
        if (mp != null) return mp;

        // create profile and try to obtain provider (best-effort)
        ModeProfile profile = new ModeProfile(mode, screenType);
        profile.loadProvider();
        profMap.put(mode, profile);
        return profile;
    }

    /**
     * Attempt to create a provider instance for this profile and store it.
     * If creation fails, profile will fallback to ScreenModeProfile.defaultProfileForService().
     */
    private void loadProvider() {
        // default fallback (service-friendly)
        this.screenModeProfile = ScreenModeProfile.defaultProfileForService();

        // A missing screen type or mode in the registry, a null result or an Exception from the
        // creator all keep the default set just above.
        EnumMap<Mode, ProvidersRegistry.ProviderCreator> creators = PROVIDER_REGISTRY.get(this.screenType);
        if (creators != null) {
            ProvidersRegistry.ProviderCreator creator = creators.get(this.mode);
            if (creator != null) {
                try {
                    ScreenModeProfile p = creator.create();
                    if (p != null) {
                        this.screenModeProfile = p;
                    }
                } catch (Exception e) {
                    // creation failed -> keep fallback
                }
            }
        }
    }

    /**
     * Compute layout for this profile (mode + screenType) using the provided env.
     * Uses this.screenModeProfile (provider) if available; otherwise falls back to ScreenModeProfile.defaultProfileForService().
     */
    public synchronized LayoutResult compute(LayoutEnv env) {
        // A null env yields a centered zero-size result with layout type 0.
        if (env == null) {
            return new LayoutResult(0, 0, 0, 0, Gravity.CENTER, 0);
        }

        // defensive fallback in case screenModeProfile wasn't initialized
        ScreenModeProfile screenProfiles = this.screenModeProfile;
        if (screenProfiles == null) {
            screenProfiles = ScreenModeProfile.defaultProfileForService();
            this.screenModeProfile = screenProfiles;
        }

        DisplayMetrics dm = env.toDisplayMetrics();

        int screenW = env.screenW;
        int screenH = env.screenH;
        // Holds the longer side, e.g. 2400 for 1080×2400, and becomes 1080 when both sides are
        // non-positive.
        int shortSide = Math.max(screenW, screenH);
        if (shortSide <= 0) {
            // fallback to display metrics if available
            if (dm.widthPixels > 0) shortSide = Math.max(dm.widthPixels, dm.heightPixels);
            else shortSide = 1080;
        }

        int widthPx;
        int heightPx;
        boolean includeHistoryBase = false;
        int historyBaseHeightPx = 0;
        int xPos = 0, yPos = 0;

        // The pop window is a square whose side is the POP_WINDOW width, or 200 px if that area is
        // absent; position stays 0,0.
        if (env.isPopWindow) {
            AreaProfile pop = screenProfiles.get(AreaType.POP_WINDOW);
            widthPx = (pop != null) ? pop.estimateWidthPx(dm) : 200;
            heightPx = widthPx;
        } else {
            AreaProfile aiP = screenProfiles.get(AreaType.AI_PANEL);
            AreaProfile manualReset = screenProfiles.get(AreaType.MANUAL_RESET);
            // More than 20 hands picks HISTORY_LARGE (80 dp by default) over HISTORY_SMALL (40
            // dp).
            AreaProfile histBase = screenProfiles.get(env.handCount > 20 ? AreaType.HISTORY_LARGE : AreaType.HISTORY_SMALL);
            AreaProfile numP = screenProfiles.get(AreaType.NUMLIST);

            // 注意：profile 中的 widthDp/heightDp 属于**内容尺寸**。历史命名为 base，但此处作为基础尺寸参与计算。
            int aiWidthDp = 0;
            // Each shown side panel adds its width plus a 20 dp gap, e.g. 100 + 20 = 120 dp for
            // the default AI panel.
            if (aiP != null && env.showAI) aiWidthDp += aiP.widthDp + 20;

            int histWidthDp = 0;

            if (histBase != null && env.showHistory) histWidthDp += histBase.widthDp + 20;
            if (mode == Mode.MODE1 && env.multiFloatingActive)
                histWidthDp = 0;

            int numWidthDp = (numP != null) ? numP.widthDp : 0;
            int numHeightDp = (numP != null) ? numP.heightDp : 0;
            int manualWidthDp = 0;
            int manualHeightDp = 0;
            if (env.showManualReset && manualReset != null) {
                manualWidthDp += manualReset.widthDp;
                manualHeightDp += manualReset.heightDp;
            }

            int totalWidthDp = aiWidthDp + histWidthDp + numWidthDp + manualWidthDp;

            // Base height is the history height plus 10 dp in MODE2 and 20 dp otherwise, e.g. 40 +
            // 20 = 60 dp; only MODE2 to MODE4 flag it as included.
            if (env.showHistory && histBase != null) {
                int pad = mode == Mode.MODE2 ? 10 : (mode == Mode.MODE3 ? 20 : (mode == Mode.MODE4 ? 20 : 20));
                historyBaseHeightPx = AreaProfile.dpToPx(histBase.heightDp + pad, dm);
                if (mode == Mode.MODE2 || mode == Mode.MODE3 || mode == Mode.MODE4)
                    includeHistoryBase = true;
                else includeHistoryBase = false;
            } else {
                includeHistoryBase = false;
                historyBaseHeightPx = 0;
            }

            // MODE2 stacks history under the list: width keeps only AI and list, and height gains
            // history + 10 dp.
            if (mode == Mode.MODE2) {
                int histWide = (histBase != null) && env.showHistory ? histBase.heightDp + 10 : 0;
                totalWidthDp = aiWidthDp + numWidthDp;
                numHeightDp += histWide;
            } else if (mode == Mode.MODE3 || mode == Mode.MODE4) {
                // With default sizes, MODE3/MODE4 height is 60 + (40 + 20) + (0 + 20) + 45 = 185
                // dp, and width is the list width alone.
                int histH = (histBase != null) && env.showHistory ? histBase.heightDp + 20 : 0;
                int aiH = (aiP != null && env.showAI) ? aiP.heightDp + 20 : 0;
                numHeightDp += histH + aiH + manualHeightDp;
                totalWidthDp = numWidthDp;
            }
            // Settings add the SETTING height in MODE1 and MODE2, and the SETTING width in other
            // modes.
            if (env.isSetting) {
                AreaProfile settingP = screenProfiles.get(AreaType.SETTING);
                if (mode == Mode.MODE2 || (mode == Mode.MODE1)) {
                    numHeightDp += settingP != null ? settingP.heightDp : 0;
                } else {
                    totalWidthDp += settingP != null ? settingP.widthDp : 0;
                }
            }
            widthPx = AreaProfile.dpToPx(totalWidthDp, dm);
            heightPx = AreaProfile.dpToPx(numHeightDp, dm);

            // clamp to screen limits / minimum size
            int screenLimitW = (int) (0.95f * shortSide);
            // Required width is 225 dp plus 100 each for hasAi and hasAnti, e.g. 425 dp, and is
            // raised to the provider minimum if that is larger.
            int reqW = 225;
            if (env.hasAi) reqW += 100;
            if (env.hasAnti) reqW += 100;
            int needWidthDp = Math.max(screenProfiles.getMinWidthDp(), reqW);
            int needW = AreaProfile.dpToPx(needWidthDp, dm);

            if (mode == Mode.MODE1) {
                if (env.portrait) {
                    screenLimitW = (int) (0.95f * screenW);
                }
            } else if (mode == Mode.MODE2) {
                screenLimitW = (int) (0.9f * screenW);
                needW = Math.max(needW, (int) (0.8f * screenW));
            }

            // MODE1 and MODE2 clamp only width, and the other modes clamp only height. The minimum
            // is applied last, so it wins over the limit. For example, 185 dp = 370 px at density
            // 2 rises to 240 dp = 480 px.
            if (mode == Mode.MODE1 || mode == Mode.MODE2) {
                if (widthPx > screenLimitW) widthPx = screenLimitW;
                if (widthPx < needW) widthPx = needW;
            } else {
                int screenLimitH = (int) (0.9f * (screenH > 0 ? screenH : shortSide));
                int needH = AreaProfile.dpToPx(screenProfiles.getMinHeightDp(), dm);
                if (heightPx > screenLimitH) heightPx = screenLimitH;
                if (heightPx < needH) heightPx = needH;
            }

            // A null coordinate or any Throwable from SessionManager gives 0 for that axis.
            try {
                Integer x = SessionManager.INSTANCE.floatWindowX();
                xPos = (x != null) ? x : 0;
            } catch (Throwable t) {
                xPos = 0;
            }

            try {
                Integer y = SessionManager.INSTANCE.floatWindowY();
                yPos = (y != null) ? y : 0;
            } catch (Throwable t) {
                yPos = 0;
            }

        }

        // Gravity is always CENTER.
        return new LayoutResult(widthPx, heightPx, xPos, yPos, Gravity.CENTER, env.layoutType,
                historyBaseHeightPx, includeHistoryBase);
    }
}
