/*
 * Keeps the view bindings for the floating window service and sizes and positions its floating
 * view. applyLayout builds a LayoutEnv from host and SessionManager state and gets a size from the
 * ModeProfile. It then enlarges the height for extra history rows, writes the window parameters
 * and finishes through safeUpdateFloatViewLayout. Failures in either method are logged or
 * swallowed, so a layout error never propagates to the service.
 */
package com.example.qnjisuanqi;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotatedBinding;
import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.FloatWindowLayoutHelper;
import com.example.qnjisuanqi.views.HistoryPanelSizeHelper;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.screens.LayoutEnv;
import com.example.qnjisuanqi.views.screens.LayoutResult;
import com.example.qnjisuanqi.views.screens.ModeProfile;

/**
 * NewFloatingWindowService 的 UI 协调器：持有各 Mode 的 ViewBinding、BindingFacade 缓存，
 * 并负责 applyLayout 与 safeUpdateFloatViewLayout。
 */
final class FloatingUiCoordinator {

    private final NewFloatingWindowService host;

    FloatingUiCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    private FloatingLayoutBinding binding;
    private FloatingLayout2Binding binding2;
    private LayoutFloatRotatedBinding bindingRotated;
    private LayoutFloatRotated2Binding bindingRotated2;
    /**
     * Static, so the cached facade is shared by every coordinator instance and outlives any single
     * one until cleared.
     */
    private static BindingFacade cachedBindingAdapter;

    FloatingLayoutBinding getBinding() { return binding; }
    void setBinding(FloatingLayoutBinding b) { this.binding = b; }
    FloatingLayout2Binding getBinding2() { return binding2; }
    void setBinding2(FloatingLayout2Binding b) { this.binding2 = b; }
    LayoutFloatRotatedBinding getBindingRotated() { return bindingRotated; }
    void setBindingRotated(LayoutFloatRotatedBinding b) { this.bindingRotated = b; }
    LayoutFloatRotated2Binding getBindingRotated2() { return bindingRotated2; }
    void setBindingRotated2(LayoutFloatRotated2Binding b) { this.bindingRotated2 = b; }
    static BindingFacade getCachedBindingAdapter() { return cachedBindingAdapter; }
    static void setCachedBindingAdapter(BindingFacade b) { cachedBindingAdapter = b; }

    /**
     * Also nulls the static cache, which affects every instance, not just this one.
     */
    void clearUiReferences() {
        binding = null;
        binding2 = null;
        bindingRotated = null;
        bindingRotated2 = null;
        cachedBindingAdapter = null;
    }
    /**
     * Does nothing unless the window manager, view and params are all non-null.
     */
    void safeUpdateFloatViewLayout() {
        try {
            WindowManager wm = host.getWindowManagerInstance();
            View floatView = host.getFloatView();
            WindowManager.LayoutParams lp = host.obtainFloatWindowLayoutParam();
            if (wm != null && floatView != null && lp != null) {
                // These offsets overwrite whatever x and y applyLayout just wrote from the
                // LayoutResult. The casts truncate toward zero, so 12.9 becomes 12.
                lp.x = (int) FloatWindowActions.layoutXOffset;
                lp.y = (int) FloatWindowActions.layoutYOffset;
                wm.updateViewLayout(floatView, lp);
            }
        } catch (Throwable t) {
            android.util.Log.w("NewFloatingWindowService", "safeUpdateFloatViewLayout failed", t);
        }
    }

    void applyLayout() {
        try {
            ModeProfile profile = host.getModeProfile();
            // Without a profile nothing is computed or updated, and the current window size stays
            // as it is.
            if (profile == null) return;
            DisplayMetrics dm = host.getDisplayMetrics();
            int sw = host.getScreenWidth();
            int sh = host.getScreenHeight();
            boolean portrait = host.isPortrait();
            // 20 is used when SessionManager reports no value or throws.
            int maxCards = 20;
            try {
                Integer v = SessionManager.INSTANCE.maxHandCardNum();
                if (v != null) maxCards = v;
            } catch (Throwable ignore) { }
            // A density of zero or less is replaced with 1.0 so dp-to-px conversions in the
            // profile never collapse to zero.
            LayoutEnv env = new LayoutEnv(
                    sw,
                    sh,
                    portrait,
                    host.isSetting(),
                    host.isPopWindow(),
                    SessionManager.showAIVisible(),
                    SessionManager.showHistoryEnabled(),
                    SessionManager.hasAntiCheatEnabled(),
                    SessionManager.hasAIEnabled(),
                    SessionManager.manualResetEnabled(),
                    host.isMultiFloatingActive(),
                    maxCards,
                    host.getLayoutType(),
                    (dm.density <= 0f) ? 1.0f : dm.density,
                    (dm.scaledDensity <= 0f) ? 1.0f : dm.scaledDensity
            );
            LayoutResult r = profile.compute(env);
            // targetH starts as the profile height and may grow below for extra history rows.
            int targetH = r.heightPx;

            try {
                boolean isPop = host.isMultiFloatingActive();
                int autoWiden = SessionManager.historyAutoWidenSafe();
                int players = SessionManager.playersSafe();
                // Multi-floating mode, or auto-widen not equal to 1, always uses the default
                // three-row history height.
                if (isPop || autoWiden != 1) {
                    int hTarget = HistoryPanelSizeHelper.computeTargetHistoryHeightPx(host, 3);
                    HistoryPanelSizeHelper.applyHistoryHeights(host, hTarget);
                } else {
                    int desiredRows = HistoryPanelSizeHelper.computeDesiredRows(players);
                    // Only more than three desired rows triggers extra height; three or fewer fall
                    // through to the default.
                    if (desiredRows > 3) {
                        int extra = HistoryPanelSizeHelper.computeExtraHeightPx(host, desiredRows);
                        int hTarget = HistoryPanelSizeHelper.computeTargetHistoryHeightPx(host, desiredRows);
                        // In MODE1 portrait the history keeps three rows and targetH stays at the
                        // profile height, so the clamp below is skipped.
                        if (Mode.current() == Mode.MODE1) {
                            // 模式1：横屏加高，竖屏维持默认三行高度
                            if (!portrait) {
                                targetH = r.heightPx + extra; // 加高
                                HistoryPanelSizeHelper.applyHistoryHeights(host, hTarget);
                            } else {
                                int hOld = HistoryPanelSizeHelper.computeTargetHistoryHeightPx(host, 3);
                                HistoryPanelSizeHelper.applyHistoryHeights(host, hOld);
                            }
                        } else {
                            // 其他模式：横竖屏都加高
                            targetH = r.heightPx + extra;
                            HistoryPanelSizeHelper.applyHistoryHeights(host, hTarget);
                        }
                        if (targetH != r.heightPx) {
                            // The clamp is at 90% of screen height in portrait and 90% of the
                            // larger dimension otherwise. With sh=2000 in portrait the cap is
                            // 1800; in landscape 2400x1080 it is 2160.
                            int maxH = (int) ((portrait ? sh : Math.max(sw, sh)) * 0.90f);
                            if (targetH > maxH) targetH = maxH;
                        }
                    } else {
                        int hTarget = HistoryPanelSizeHelper.computeTargetHistoryHeightPx(host, 3);
                        HistoryPanelSizeHelper.applyHistoryHeights(host, hTarget);
                    }
                }
            } catch (Throwable ignore) { }
            WindowManager.LayoutParams params = host.obtainFloatWindowLayoutParam();
            // First run creates and stores new params; later runs mutate the stored object in
            // place.
            if (params == null) {
                params = FloatWindowLayoutHelper.createLayoutParams(
                        r.widthPx, targetH, r.layoutType, r.gravity, r.x, r.y);
                host.setFloatWindowLayoutParam(params);
            } else {
                params.width = r.widthPx;
                params.height = targetH;
                params.gravity = r.gravity;
                params.x = r.x;
                params.y = r.y;
            }
            // Pushes the params to the window manager; this replaces the r.x and r.y set just
            // above with the FloatWindowActions offsets.
            safeUpdateFloatViewLayout();
        } catch (Throwable t) {
            Log.w(host.getServiceLogTag(), "applyLayout failed", t);
        }
    }
}
