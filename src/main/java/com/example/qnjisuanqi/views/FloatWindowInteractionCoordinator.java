/*
 * Wires up the floating window's header controls after binding and keeps their icons, panels and
 * record indicators in step with the SessionManager flags. initFloatWindowPostBind caches the
 * mode's BindingFacade first, because every update method reads it back through
 * getCachedBindingAdapter and does nothing while it is null. Each click handler begins by clearing
 * the shared main-thread AUTO_HANDLER. It then changes session or service state and redraws the
 * affected views. Several handlers also push the session flags through StartNotifyBridge, and most
 * finish with service.applyLayout(). Configuration changes refresh the screen metrics and capture
 * pipeline, and the record indicators turn a stage hint into three colors.
 */
package com.example.qnjisuanqi.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.example.qnjisuanqi.BlackFrameDiagnostics;
import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.StartNotifyBridge;
import com.example.qnjisuanqi.views.binding.BindingAdapters;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.theme.FloatingThemeManager;

import java.util.HashMap;
import java.util.Map;

final class FloatWindowInteractionCoordinator {
    /**
     * Wait of 350 ms before handleConfigurationChanged repeats the metrics and capture-pipeline
     * refresh, giving a second pass after the immediate one.
     */
    private static final long FOLDABLE_CAPTURE_RECHECK_DELAY_MS = 350L;
    /**
     * Main-looper handler whose only posted task here is the settings panel auto-close; cancelAuto
     * clears it, so any header click drops a pending close.
     */
    private static final Handler AUTO_HANDLER = new Handler(Looper.getMainLooper());

    private FloatWindowInteractionCoordinator() {
    }

    /**
     * If the current mode has no adapter, this returns before caching anything, so no listeners
     * are attached and the update methods keep finding whatever adapter was cached before.
     */
    static void initFloatWindowPostBind(NewFloatingWindowService service) {
        Mode mode = Mode.current();
        BindingFacade adapter = BindingAdapters.getAdapterForMode(mode, service);
        if (adapter == null) {
            return;
        }
        // Must come before the update calls below, since each of them reads this cached adapter
        // and returns early on null.
        NewFloatingWindowService.setCachedBindingAdapter(adapter);
        updateHistoryVisibility(service, SessionManager.showHistoryEnabled());
        applyTheme(service);
        // A theme failure is swallowed so the update calls and the click listeners below are still
        // installed.
        try {
            FloatingThemeManager.applyListAreaTheme(adapter);
        } catch (Throwable ignored) {
        }
        updateAiUI(service);
        updateAntiUi(service);
        updateManualResetToggleUi(service);
        updateRecordIcon(service);
        setupDrag(service);

        updateManualResetBtn(service);

        // Clicks are taken on the parent of the setting view; if it has no parent, the settings
        // toggle is simply not available.
        View settingParent = (View) adapter.getSetting().getParent();
        if (settingParent != null) {
            // Toggles the settings panel: opening shows showset and schedules an auto-close, while
            // closing hides it at once. For example, open at t=0 and the panel closes itself at
            // t=3 s; a click at t=1 s first cancels that close and then closes the panel now.
            settingParent.setOnClickListener(v -> {
                cancelAuto();
                if (!service.isSetting()) {
                    service.setSetting(true);
                    adapter.getShowset().setVisibility(View.VISIBLE);
                    // The delayed close calls applyLayout itself, because the applyLayout at the
                    // end of the click has already run by the time this fires.
                    AUTO_HANDLER.postDelayed(() -> {
                        service.setSetting(false);
                        adapter.getShowset().setVisibility(View.GONE);
                        service.applyLayout();
                    }, 3000);
                } else {
                    service.setSetting(false);
                    adapter.getShowset().setVisibility(View.GONE);
                }
                service.applyLayout();
            });
        }
        // Stop control: it notifies the bridge first and then stops this service.
        adapter.getLlHead7().setOnClickListener(v -> {
            cancelAuto();
            StartNotifyBridge.notifyStopped();
            Intent stopIntent = new Intent(service.getApplication(), NewFloatingWindowService.class);
            service.stopService(stopIntent);
        });

        // Switches to the pop-window view only when it is not already shown. Clearing running
        // makes updateRecordIcon pass isStart=false with no hint. The indicators then turn green,
        // green, grey if nostart is visible, and amber on all three otherwise.
        adapter.getLlHead4().setOnClickListener(l -> {
            cancelAuto();
            if (!service.isPopWindow()) {
                service.setPopWindow(true);
                service.setSetting(false);
                service.setRunning(false);
                updateRecordIcon(service);
                adapter.getAiMessage().setVisibility(View.GONE);
                adapter.getShowset().setVisibility(View.GONE);
                adapter.getPopWindow().setVisibility(View.VISIBLE);
                adapter.getLogmodels().setVisibility(View.GONE);
                service.applyLayout();
            }
        });

        // Returns from the pop window to the log view, forcing showHistory and running to true and
        // redrawing AI, anti-cheat and theme state. Unlike the toggles below, it does not call
        // sendSessionChanged.
        adapter.getXuanfu().setOnClickListener(l -> {
            cancelAuto();
            service.setPopWindow(false);
            service.setSetting(false);
            SessionManager.INSTANCE.setShowHistory(true);
            service.setRunning(true);
            updateRecordIcon(service);
            updateHistoryVisibility(service, true);
            adapter.getShowset().setVisibility(View.GONE);
            adapter.getPopWindow().setVisibility(View.GONE);
            adapter.getLogmodels().setVisibility(View.VISIBLE);
            updateAiUI(service);
            updateAntiUi(service);
            applyTheme(service);
            try {
                FloatingThemeManager.applyListAreaTheme(adapter);
            } catch (Throwable ignored) {
            }
            service.applyLayout();
        });

        // Flips showHistory, redraws the list or small windows, and then notifies listeners with
        // the new flags.
        adapter.getLlHead1().setOnClickListener(l -> {
            cancelAuto();
            boolean sessionShowHistory = !SessionManager.showHistoryEnabled();
            SessionManager.INSTANCE.setShowHistory(sessionShowHistory);
            updateHistoryVisibility(service, sessionShowHistory);
            sendSessionChanged(service);
            service.applyLayout();
        });

        adapter.getLlHead6().setOnClickListener(l -> {
            cancelAuto();
            // ensureAiComponentsInitializedThrottled runs before updateAiUI, so the AI message
            // view is redrawn after any lazy setup the service does.
            boolean sessionShowAI = !SessionManager.showAIEnabled();
            SessionManager.INSTANCE.setShowAI(sessionShowAI);
            service.ensureAiComponentsInitializedThrottled();
            sendSessionChanged(service);
            updateAiUI(service);
            service.applyLayout();
        });

        // llHead5 and llHead8 can be null for some adapters; their toggles are only wired when the
        // view exists.
        if (adapter.getLlHead5() != null) {
            adapter.getLlHead5().setOnClickListener(l -> {
                cancelAuto();
                boolean current = SessionManager.manualResetEnabled();
                // Writes 2 when manual reset currently reads as enabled and 1 otherwise; the two
                // update calls then re-read manualResetEnabled to redraw the icon and the reset
                // button.
                SessionManager.INSTANCE.setManualReset(current ? 2 : 1);
                sendSessionChanged(service);
                updateManualResetToggleUi(service);
                updateManualResetBtn(service);
                service.applyLayout();
            });
        }

        if (adapter.getLlHead8() != null) {
            adapter.getLlHead8().setOnClickListener(l -> {
                cancelAuto();
                boolean sessionShowAntiCheat = !SessionManager.showAntiCheatEnabled();
                SessionManager.INSTANCE.setShowAntiCheat(sessionShowAntiCheat);
                sendSessionChanged(service);
                updateAntiUi(service);
                service.applyLayout();
            });
        }
    }

    /**
     * 配置变化时立即刷新屏幕尺寸并按需重建采集链路，
     * 若 projection 仍在，延迟后再刷新一次。
     */
    static void handleConfigurationChanged(NewFloatingWindowService service) {
        // The immediate pass runs whatever the projection state is; only the delayed repeat below
        // depends on it.
        refreshScreenMetricsAndCapturePipeline(service, "config_changed");
        // The repeat is skipped if the service is shutting down or the media projection is gone;
        // any exception is logged so the main thread keeps running.
        service.postToMainThreadDelayed(() -> {
            try {
                if (service.isServiceShuttingDownForLifecycle()) return;
                if (service.getMediaProjection() == null) return;
                refreshScreenMetricsAndCapturePipeline(service, "config_changed_delayed");
            } catch (Throwable e) {
                Log.e("FloatWindowInteractionCoordinator", "delayed config capture refresh failed", e);
            }
        }, FOLDABLE_CAPTURE_RECHECK_DELAY_MS);
        Mode mode = Mode.current();
        // Only MODE1 reapplies layout here. With multi-floating active, portrait hides every small
        // window and landscape shows them only when showHistory is on, the same rule
        // updateHistoryVisibility uses.
        if (mode == Mode.MODE1) {
            service.applyLayout();
            if (service.isMultiFloatingActive()) {
                boolean isPortrait = service.isPortrait();
                boolean showHistory = SessionManager.showHistoryEnabled();
                if (service.getSmallWindowsManager() != null) {
                    if (isPortrait) {
                        service.getSmallWindowsManager().setAllVisible(false);
                    } else {
                        service.getSmallWindowsManager().setAllVisible(showHistory);
                    }
                }
            }
        }
    }

    /**
     * Metrics are stored first, and the pipeline step still runs if that fails. The reason string
     * only tags the log lines, telling the immediate and delayed passes apart.
     */
    private static void refreshScreenMetricsAndCapturePipeline(NewFloatingWindowService service, String reason) {
        try {
            FloatWindowLayoutHelper.captureAndStoreScreenMetrics(service);
        } catch (Throwable e) {
            Log.e("FloatWindowInteractionCoordinator", "captureAndStoreScreenMetrics failed reason=" + reason, e);
        }
        try {
            FloatWindowActions.recreateCapturePipelineIfSizeChanged(service);
        } catch (Throwable e) {
            Log.e("FloatWindowInteractionCoordinator", "recreateCapturePipelineIfSizeChanged failed reason=" + reason, e);
        }
    }

    /**
     * Uses the service's running flag and no stage hint, so it falls through to the
     * nostart/isStart checks in resolveRecordIndicatorState.
     */
    static void updateRecordIcon(NewFloatingWindowService service) {
        updateRecordIcon(service, service.isRunning(), null);
    }

    static void updateRecordIcon(NewFloatingWindowService service, boolean isStart) {
        updateRecordIcon(service, isStart, null);
    }

    /**
     * Leaves the indicators as they are unless an adapter is cached, the service is not shutting
     * down, all three indicator views exist, and the auth indicator is attached to a window.
     */
    static void updateRecordIcon(NewFloatingWindowService service, boolean isStart, String stageHint) {
        BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
        if (adapter == null) return;
        if (service.isServiceShuttingDownForLifecycle()) return;
        View authIndicator = adapter.getRecordAuthIndicator();
        View frameIndicator = adapter.getRecordFrameIndicator();
        View analyzeIndicator = adapter.getRecordAnalyzeIndicator();
        if (authIndicator == null || frameIndicator == null || analyzeIndicator == null) {
            return;
        }
        if (authIndicator.getWindowToken() == null) {
            return;
        }
        if (!authIndicator.isAttachedToWindow()) {
            return;
        }
        try {
            RecordIndicatorState indicatorState = resolveRecordIndicatorState(adapter, isStart, stageHint);
            applyIndicatorState(authIndicator, indicatorState.authColor);
            applyIndicatorState(frameIndicator, indicatorState.frameColor);
            applyIndicatorState(analyzeIndicator, indicatorState.analyzeColor);
        } catch (Throwable ignored) {
            // 录屏状态图标更新属于“非关键 UI”，异常不能中断服务/图像链路
        }
    }

    /**
     * Only GradientDrawable backgrounds are recolored; other backgrounds are left untouched.
     * mutate() gives this view its own drawable state, so the color does not spread to other views
     * sharing the same resource. Alpha is reset to fully opaque each time.
     */
    private static void applyIndicatorState(View indicator, int color) {
        Drawable drawable = indicator.getBackground();
        if (!(drawable instanceof GradientDrawable)) {
            return;
        }
        GradientDrawable gradientDrawable = (GradientDrawable) drawable.mutate();
        gradientDrawable.setColor(color);
        indicator.setAlpha(1f);
    }

    /**
     * Checks run in a fixed priority: auth failure, black frame, frame failure, visible nostart,
     * not running, then all green. For example, isStart=true with hint "frame_stall_x" gives
     * green, red, grey. With isStart=false, a null hint and nostart hidden, all three turn amber.
     */
    private static RecordIndicatorState resolveRecordIndicatorState(BindingFacade adapter, boolean isStart, String stageHint) {
        int normalColor = Color.parseColor("#43D17A");
        int warningColor = Color.parseColor("#FFBF3C");
        int dangerColor = Color.parseColor("#F25555");
        int offColor = Color.parseColor("#5F6772");
        // A null hint becomes empty, so the startsWith call in isFrameFailureReason cannot throw.
        String safeHint = stageHint == null ? "" : stageHint;

        // 鉴权失败：鉴权标红，采帧/分析置灰。
        if (isAuthFailureReason(safeHint)) {
            return new RecordIndicatorState(dangerColor, offColor, offColor);
        }
        if (BlackFrameDiagnostics.isBlackFrameReason(safeHint)) {
            return new RecordIndicatorState(normalColor, warningColor, offColor);
        }

        // 采帧失败：鉴权正常，但采帧链路异常。
        if (isFrameFailureReason(safeHint)) {
            return new RecordIndicatorState(normalColor, dangerColor, offColor);
        }
        // 分析未激活：保持“鉴权/采帧常亮 + 分析灰色”。
        if (isAnalysisInactive(adapter)) {
            return new RecordIndicatorState(normalColor, normalColor, offColor);
        }
        // 非运行且不是采帧成功提示/分析未激活：用橙色提示服务处于“待机/异常中断”状态。
        if (!isStart && !TextUtils.equals(stageHint, "frame_ok")) {
            // An explicit "analysis_inactive" hint gives the same colors as a visible nostart
            // view, instead of the all-amber standby.
            if (TextUtils.equals(safeHint, "analysis_inactive")) {
                return new RecordIndicatorState(normalColor, normalColor, offColor);
            }
            return new RecordIndicatorState(warningColor, warningColor, warningColor);
        }
        return new RecordIndicatorState(normalColor, normalColor, normalColor);
    }

    /**
     * Immutable triple of ARGB colors for the auth, frame and analyze indicators, in that order.
     */
    private static final class RecordIndicatorState {
        final int authColor;
        final int frameColor;
        final int analyzeColor;

        RecordIndicatorState(int authColor, int frameColor, int analyzeColor) {
            this.authColor = authColor;
            this.frameColor = frameColor;
            this.analyzeColor = analyzeColor;
        }
    }

    /**
     * Analysis counts as inactive only while the nostart view exists and is VISIBLE.
     */
    private static boolean isAnalysisInactive(BindingFacade adapter) {
        return adapter != null
                && adapter.getNostart() != null
                && adapter.getNostart().getVisibility() == View.VISIBLE;
    }

    private static boolean isAuthFailureReason(String stageHint) {
        return TextUtils.equals(stageHint, "component_missing")
                || TextUtils.equals(stageHint, "media_projection_onStop")
                || TextUtils.equals(stageHint, "media_projection_callback_register_failed");
    }

    /**
     * Any hint starting with "frame_stall" matches, whatever suffix follows. The argument must be
     * non-null, which the caller guarantees.
     */
    private static boolean isFrameFailureReason(String stageHint) {
        return TextUtils.equals(stageHint, "virtual_display_create_failed")
                || TextUtils.equals(stageHint, "frame_capture_loop_exception")
                || stageHint.startsWith("frame_stall");
    }

    /**
     * The header icon always follows show. With multi-floating active, the in-window list is
     * hidden and the small windows take over: all hidden in portrait, following show in landscape.
     * Otherwise the list appears only when show is on and nostart is hidden, and the small windows
     * are all hidden.
     */
    static void updateHistoryVisibility(NewFloatingWindowService service, boolean show) {
        BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
        if (adapter == null) return;
        adapter.getIvHead1().setImageResource(show ? R.mipmap.selected : R.mipmap.select);
        if (service.isMultiFloatingActive()) {
            adapter.getShowlogList().setVisibility(View.GONE);
            try {
                if (service.getSmallWindowsManager() != null) {
                    if (service.isPortrait()) {
                        service.getSmallWindowsManager().setAllVisible(false);
                    } else {
                        service.getSmallWindowsManager().setAllVisible(show);
                    }
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        boolean nostartShown = false;
        try {
            nostartShown = adapter.getNostart() != null && adapter.getNostart().getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
        }
        adapter.getShowlogList().setVisibility((!nostartShown && show) ? View.VISIBLE : View.GONE);
        try {
            if (service.getSmallWindowsManager() != null) {
                service.getSmallWindowsManager().setAllVisible(false);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call while enabled installs a new click listener, replacing the old one. When disabled,
     * the button is only hidden and its last listener stays attached.
     */
    static void updateManualResetBtn(NewFloatingWindowService service) {
        BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
        if (adapter == null) {
            return;
        }
        View manualBtn = adapter.getManualResetBtn();
        if (manualBtn == null) {
            return;
        }
        boolean manualEnabled = SessionManager.manualResetEnabled();
        if (manualEnabled) {
            manualBtn.setVisibility(View.VISIBLE);
            manualBtn.setOnClickListener(v -> {
                try {
                    service.requestManualReset();
                } catch (Throwable ignored) {
                }
            });
        } else {
            manualBtn.setVisibility(View.GONE);
        }
    }

    private static void cancelAuto() {
        AUTO_HANDLER.removeCallbacksAndMessages(null);
    }

    // ==============================
    // UI 更新
    // ==============================
    private static void updateAiUI(NewFloatingWindowService service) {
        // llHead6 is shown only when AI is available. The AI message is visible only when showAI
        // is on and nostart is hidden. When AI is unavailable, the message view is left as it was.
        BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
        if (adapter == null) {
            return;
        }
        boolean hasAI = SessionManager.hasAIEnabled();
        boolean showAI = SessionManager.showAIEnabled();
        boolean nostartShown = false;
        try {
            nostartShown = adapter.getNostart() != null && adapter.getNostart().getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
        }

        if (hasAI) {
            adapter.getLlHead6().setVisibility(View.VISIBLE);
            adapter.getIvHead6().setImageResource(showAI ? R.mipmap.selected : R.mipmap.select);
            adapter.getAiMessage().setVisibility((!showAI || nostartShown) ? View.GONE : View.VISIBLE);
        } else {
            adapter.getLlHead6().setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if either anti-cheat view is missing. Otherwise the row is shown only when
     * anti-cheat is available, and its icon reflects showAntiCheat.
     */
    private static void updateAntiUi(NewFloatingWindowService service) {
        BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
        if (adapter == null || adapter.getLlHead8() == null || adapter.getIvHead8() == null) {
            return;
        }
        boolean hasAntiCheat = SessionManager.hasAntiCheatEnabled();
        boolean showAntiCheat = SessionManager.showAntiCheatEnabled();
        if (hasAntiCheat) {
            adapter.getLlHead8().setVisibility(View.VISIBLE);
            adapter.getIvHead8().setImageResource(showAntiCheat ? R.mipmap.selected : R.mipmap.select);
        } else {
            adapter.getLlHead8().setVisibility(View.GONE);
        }
    }

    /**
     * The manual-reset row is always made visible when its views exist; only the icon follows the
     * flag.
     */
    private static void updateManualResetToggleUi(NewFloatingWindowService service) {
        BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
        if (adapter == null) return;
        View llHead5 = adapter.getLlHead5();
        ImageView ivHead5 = adapter.getIvHead5();
        if (llHead5 == null || ivHead5 == null) return;
        boolean manualEnabled = SessionManager.manualResetEnabled();
        llHead5.setVisibility(View.VISIBLE);
        ivHead5.setImageResource(manualEnabled ? R.mipmap.selected : R.mipmap.select);
    }

    /**
     * Dragging moves the window by the raw-pointer delta since ACTION_DOWN. For example, window
     * x=100 and raw x=500 at down, then raw x=530 on a move, gives x=130. Each move also records
     * the offsets in FloatWindowActions and SessionManager.
     */
    private static void setupDrag(NewFloatingWindowService service) {
        if (service.getFloatView() == null) {
            return;
        }
        service.getFloatView().setOnTouchListener(new View.OnTouchListener() {
            // Fetched once when the listener is built, then changed in place on every move.
            WindowManager.LayoutParams floatWindowLayoutUpdateParam = service.obtainFloatWindowLayoutParam();
            double x, y;
            double px, py;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = floatWindowLayoutUpdateParam.x;
                        y = floatWindowLayoutUpdateParam.y;
                        px = event.getRawX();
                        py = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        floatWindowLayoutUpdateParam.x = (int) (x + event.getRawX() - px);
                        floatWindowLayoutUpdateParam.y = (int) (y + event.getRawY() - py);
                        FloatWindowActions.layoutXOffset = floatWindowLayoutUpdateParam.x;
                        FloatWindowActions.layoutYOffset = floatWindowLayoutUpdateParam.y;
                        try {
                            SessionManager.INSTANCE.setFloatWindowPosition((int) FloatWindowActions.layoutXOffset, (int) FloatWindowActions.layoutYOffset);
                        } catch (Throwable ignored) {
                        }
                        if (service.getWindowManagerInstance() != null) {
                            service.getWindowManagerInstance().updateViewLayout(service.getFloatView(), floatWindowLayoutUpdateParam);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs after each event.
                return false;
            }
        });
    }

    /**
     * Skipped when there is no floating view; theme errors are ignored so callers continue.
     */
    private static void applyTheme(NewFloatingWindowService service) {
        try {
            View root = service.getFloatView();
            if (root == null) return;
            FloatingThemeManager.applyRootTheme(service);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends a snapshot of the four session flags read after the change; a failure is only logged.
     */
    private static void sendSessionChanged(NewFloatingWindowService service) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("showAI", SessionManager.showAIEnabled());
            map.put("showHistory", SessionManager.showHistoryEnabled());
            map.put("showAntiCheat", SessionManager.showAntiCheatEnabled());
            map.put("manualReset", SessionManager.manualResetSafe());
            StartNotifyBridge.notifySessionChanged(map);
        } catch (Throwable e) {
            Log.w("FloatWindowActions", "notify dart onSessionChanged failed", e);
        }
    }
}
