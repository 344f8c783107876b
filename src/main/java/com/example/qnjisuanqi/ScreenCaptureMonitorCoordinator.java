/*
 * Watches the screen-capture pipeline owned by the host service, turns frame events into status,
 * recovery attempts and throttled telemetry. The host calls handleFrameStallIfNeeded periodically
 * and onNullFrame, onFrameRecovered and onCapturedFrame from the frame path. Those feed
 * updateRecordIconOnMain, which drives the record icon and status text, and reportIssue or
 * reportCaptureDiagnostic, which send reports rate-limited per issue type. All timing and counter
 * state (last good frame time, consecutive null frames, icon state) lives on the host and is read
 * and written through its accessors. Only the per-type report times and the heal bookkeeping are
 * kept here.
 */
package com.example.qnjisuanqi;

import android.graphics.Bitmap;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.FloatWindowLayoutHelper;
import com.example.qnjisuanqi.views.binding.BindingFacade;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no pipeline objects itself; every check re-reads the host, so results follow whatever the
 * host currently exposes.
 */
final class ScreenCaptureMonitorCoordinator {

    private static final String EVENT_ID = "screen_capture_runtime";
    /**
     * Minimum spacing between two reports of the same issue type; reportIssue and
     * reportCaptureDiagnostic share one map, so a diagnostic and an issue with the same type
     * throttle each other.
     */
    private static final long ISSUE_REPORT_INTERVAL_MS = 30_000L;
    private static final long FRAME_STALL_THRESHOLD_MS = 5_000L;
    /**
     * After a heal attempt starts, another attempt within this window is skipped even if a new
     * stall begins.
     */
    private static final long FRAME_STALL_HEAL_COOLDOWN_MS = 15_000L;
    private static final long CAPTURE_DEBUG_LOG_INTERVAL_MS = 1000L;

    private final NewFloatingWindowService host;
    /**
     * Maps issue type to the wall-clock time of its last sent report; guarded by synchronizing on
     * the map itself.
     */
    private final Map<String, Long> lastIssueReportMs = new HashMap<>();

    /**
     * Set when a heal is scheduled and cleared only by onFrameRecovered, so each stall gets at
     * most one heal until a good frame arrives.
     */
    private boolean healAttemptedForCurrentStall = false;
    /**
     * Zero means no heal has run yet, which disables the cooldown check.
     */
    private long lastFrameStallHealMs = 0L;

    ScreenCaptureMonitorCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    /**
     * Periodic health check; it does nothing while the host is not running.
     */
    void handleFrameStallIfNeeded() {
        if (!host.isRunningForScreenCaptureMonitor()) return;
        long now = System.currentTimeMillis();
        // Any missing component is treated as an interruption before stall timing is looked at.
        if (host.getMediaProjectionForScreenCaptureMonitor() == null
                || host.getVirtualDisplayForScreenCaptureMonitor() == null
                || host.getImageReaderForScreenCaptureMonitor() == null) {
            // The type names the first missing piece in projection, display, reader order, for
            // example "virtual_display_missing" when only the projection exists.
            String issueType = buildComponentMissingIssueType();
            String detail =
                    "componentMissing"
                            + " projection=" + (host.getMediaProjectionForScreenCaptureMonitor() != null)
                            + ", virtualDisplay=" + (host.getVirtualDisplayForScreenCaptureMonitor() != null)
                            + ", imageReader=" + (host.getImageReaderForScreenCaptureMonitor() != null);
            host.debugScreenCapture("frame_stall", detail);
            reportIssue(issueType, detail, null);
            updateRecordIconOnMain(false, "component_missing");
            // A heal needs the projection to rebuild the display and reader, so without it there
            // is nothing to retry.
            if (host.getMediaProjectionForScreenCaptureMonitor() != null) {
                tryHealCapturePipelineOnce("component_missing");
            }
            return;
        }
        // Zero means no frame has been recorded yet; stamping now starts the 5-second clock here
        // instead of measuring from the epoch, which would report a stall at once.
        if (host.getLastFrameOkMsForScreenCaptureMonitor() == 0L) {
            host.setLastFrameOkMsForScreenCaptureMonitor(now);
            maybeLogCaptureDebug("frame_stall_baseline", "wait_first_frame");
            updateRecordIconOnMain(false, "starting");
            return;
        }
        long gap = now - host.getLastFrameOkMsForScreenCaptureMonitor();
        // Example: last good frame at 10_000 ms and now 16_200 ms gives gap 6200, so a stall is
        // reported with reason "frame_stall_gap=6200". Reports repeat each check while stalled but
        // are throttled to one per 30 s by reportIssue.
        if (gap >= FRAME_STALL_THRESHOLD_MS) {
            String detail = "gap=" + gap + "ms, nullFrames=" + host.getConsecutiveNullFramesForScreenCaptureMonitor();
            host.debugScreenCapture("frame_stall", detail);
            reportIssue("frame_stall", detail, null);
            updateRecordIconOnMain(false, "frame_stall_gap=" + gap);
            // The reason includes the gap, so the icon reason changes every check and
            // updateRecordIconOnMain reapplies the status UI each time.
            tryHealCapturePipelineOnce("frame_stall_gap=" + gap);
        }
    }

    /**
     * Counts consecutive empty frames on the host and logs them, fully only on the first one or
     * once the stall threshold is reached.
     */
    void onNullFrame(String reason) {
        long nullFrames = host.getConsecutiveNullFramesForScreenCaptureMonitor() + 1L;
        host.setConsecutiveNullFramesForScreenCaptureMonitor(nullFrames);
        long now = System.currentTimeMillis();
        // A gap of -1 means no good frame has ever been recorded.
        long gap = host.getLastFrameOkMsForScreenCaptureMonitor() <= 0L ? -1L : (now - host.getLastFrameOkMsForScreenCaptureMonitor());
        boolean shouldLog = (nullFrames == 1L) || (gap >= FRAME_STALL_THRESHOLD_MS);
        if (!shouldLog) {
            // Intermediate null frames go through the 1-second debug throttle.
            maybeLogCaptureDebug(
                    "frame_null",
                    "reason=" + reason + ", nullFrames=" + nullFrames + ", gapMs=" + gap
            );
            return;
        }
        host.debugScreenCapture(
                "frame_null",
                "reason=" + reason + ", nullFrames=" + nullFrames + ", gapMs=" + gap
        );
        // Stamping the shared debug-log time makes the next second of throttled debug logs stay
        // quiet after a full log.
        host.setLastCaptureDebugLogMsForScreenCaptureMonitor(now);
    }

    /**
     * Called for a good frame; marks the lifecycle as capturing on every call, not only after a
     * failure.
     */
    void onFrameRecovered() {
        ScreenCaptureLifecycleStore.update(
                ScreenCaptureLifecycleStore.Phase.CAPTURING,
                "frame_ok",
                "ScreenCaptureMonitorCoordinator.onFrameRecovered"
        );
        // Logs a recovery only when it ends a run of null frames, with the gap measured from the
        // stored last-good time.
        if (host.getConsecutiveNullFramesForScreenCaptureMonitor() > 0L) {
            long gap = host.getLastFrameOkMsForScreenCaptureMonitor() <= 0L
                    ? -1L
                    : (System.currentTimeMillis() - host.getLastFrameOkMsForScreenCaptureMonitor());
            host.debugScreenCapture(
                    "frame_recovered",
                    "nullFrames=" + host.getConsecutiveNullFramesForScreenCaptureMonitor() + ", gapMs=" + gap
            );
        }
        host.setConsecutiveNullFramesForScreenCaptureMonitor(0L);
        // Re-arms the heal so a later stall can try again.
        healAttemptedForCurrentStall = false;
    }

    void onCapturedFrame(Bitmap bitmap) {
        onImagePlaneCopied(bitmap);
    }

    /**
     * Classifies the frame using the plane-copy statistics that ImageUtils kept from its most
     * recent copy.
     */
    void onImagePlaneCopied(Bitmap bitmap) {
        ImageUtils.PlaneCopyStats planeCopyStats = ImageUtils.getLastPlaneCopyStats();
        BlackFrameDiagnostics.Cause blackCause = BlackFrameDiagnostics.classify(
                BlackFrameDetector.isCurrentFrameBlack(bitmap), planeCopyStats);
        // A short source buffer is reported even when the bitmap is null, since the check comes
        // before the null return.
        if (planeCopyStats != null && planeCopyStats.paddingRatio() >= BlackFrameDiagnostics.SHORT_BUFFER_PADDING_RATIO) {
            reportCaptureDiagnostic(
                    "image_plane_short_buffer",
                    planeCopyStats.snapshot(),
                    capturePlaneFields(planeCopyStats, blackCause)
            );
        }
        if (bitmap == null) return;
        // Any cause other than NONE marks the frame as black: the icon shows not running and a
        // diagnostic is sent, throttled per black reason.
        if (blackCause != BlackFrameDiagnostics.Cause.NONE) {
            String blackReason = BlackFrameDiagnostics.reason(blackCause);
            ScreenCaptureLifecycleStore.update(
                    ScreenCaptureLifecycleStore.Phase.CAPTURING,
                    blackReason,
                    "ScreenCaptureMonitorCoordinator.onImagePlaneCopied"
            );
            updateRecordIconOnMain(false, blackReason);
            reportCaptureDiagnostic(
                    blackReason,
                    buildBlackFrameDetail(blackCause, planeCopyStats),
                    capturePlaneFields(planeCopyStats, blackCause)
            );
            return;
        }
        updateRecordIconOnMain(true, "frame_ok");
    }

    /**
     * Builds the extra fields attached to plane and black-frame diagnostics; a null cause gives an
     * empty string and null stats omit all copy fields.
     */
    private Map<String, String> capturePlaneFields(
            ImageUtils.PlaneCopyStats planeCopyStats,
            BlackFrameDiagnostics.Cause cause
    ) {
        Map<String, String> fields = new HashMap<>();
        fields.put("sdkInt", String.valueOf(android.os.Build.VERSION.SDK_INT));
        fields.put("blackFrameEnabled", String.valueOf(host.isBlackFrameEnabledForFramePipeline()));
        fields.put("cause", cause == null ? "" : cause.name());
        if (planeCopyStats != null) {
            fields.put("planeCopy", planeCopyStats.snapshot());
            fields.put("copyPath", planeCopyStats.copyPath);
            fields.put("paddedRows", String.valueOf(planeCopyStats.paddedRows));
            fields.put("paddedBytes", String.valueOf(planeCopyStats.paddedBytes));
            fields.put("availableBytes", String.valueOf(planeCopyStats.availableBytes));
            fields.put("expectedBytes", String.valueOf(planeCopyStats.expectedBytes));
            fields.put("rowStride", String.valueOf(planeCopyStats.rowStride));
        }
        return fields;
    }

    /**
     * One-line summary for the diagnostic detail; null stats are written as the text "null".
     */
    private String buildBlackFrameDetail(
            BlackFrameDiagnostics.Cause cause,
            ImageUtils.PlaneCopyStats planeCopyStats
    ) {
        return "cause=" + cause
                + ", blackFrameEnabled=" + host.isBlackFrameEnabledForFramePipeline()
                + ", sdkInt=" + android.os.Build.VERSION.SDK_INT
                + ", planeCopy=" + (planeCopyStats == null ? "null" : planeCopyStats.snapshot());
    }

    /**
     * Schedules one rebuild of the capture pipeline on the main thread, subject to the per-stall
     * flag and the 15 s cooldown.
     */
    private void tryHealCapturePipelineOnce(String reason) {
        if (healAttemptedForCurrentStall) return;
        if (host.getMediaProjectionForScreenCaptureMonitor() == null) return;
        long nowMs = System.currentTimeMillis();
        // Example: last heal at 100_000 ms and now 110_000 ms gives 10_000 below 15_000, so this
        // trigger is skipped and the flag stays unset.
        if (lastFrameStallHealMs > 0L && nowMs - lastFrameStallHealMs < FRAME_STALL_HEAL_COOLDOWN_MS) {
            host.debugScreenCapture("frame_stall_heal_skip", "cooldown, trigger=" + reason);
            return;
        }
        // Flag and time are set before posting, so repeated checks before the main thread runs the
        // task do not schedule a second heal.
        healAttemptedForCurrentStall = true;
        lastFrameStallHealMs = nowMs;
        host.debugScreenCapture("frame_stall_heal_schedule", "trigger=" + reason);
        host.runOnMainThread(() -> {
            try {
                // Screen metrics are refreshed first so the rebuilt pipeline uses the current
                // display size.
                FloatWindowLayoutHelper.captureAndStoreScreenMetrics(host);
                boolean recreateOk = FloatWindowActions.forceRecreateCapturePipeline(host, reason);
                host.debugScreenCapture("frame_stall_heal_done", "ok=" + recreateOk + ", trigger=" + reason);
                // On success the stall clock and null counter are reset so the next check waits a
                // full threshold for the new pipeline's first frame.
                if (recreateOk) {
                    host.setLastFrameOkMsForScreenCaptureMonitor(System.currentTimeMillis());
                    host.setConsecutiveNullFramesForScreenCaptureMonitor(0L);
                    updateRecordIconOnMain(false, "starting");
                }
                Map<String, String> extra = new HashMap<>();
                extra.put("issueType", recreateOk ? "frame_stall_heal_ok" : "frame_stall_heal_failed");
                extra.put("detail", "trigger=" + reason);
                extra.put("snapshot", buildScreenCaptureStateSnapshot());
                extra.put("appForeground", String.valueOf(host.isAppInForegroundForScreenCaptureMonitor()));
                // Heal results are sent straight as events, bypassing the per-type throttle and
                // the lifecycle phase change that reportIssue applies.
                UmengReporter.reportEvent(EVENT_ID, extra);
            } catch (Throwable e) {
                host.debugScreenCapture("frame_stall_heal_exception", e.getClass().getSimpleName() + ":" + e.getMessage());
                reportIssue("frame_stall_heal_exception", e.getClass().getSimpleName() + ":" + e.getMessage(), e);
            }
        });
    }

    /**
     * Single-line state dump attached to every report; gaps of -1 mean the matching time was never
     * recorded.
     */
    String buildScreenCaptureStateSnapshot() {
        long nowMs = System.currentTimeMillis();
        long okGap = host.getLastFrameOkMsForScreenCaptureMonitor() <= 0L ? -1L : (nowMs - host.getLastFrameOkMsForScreenCaptureMonitor());
        long attemptGap = host.getLastFrameAttemptMsForScreenCaptureMonitor() <= 0L ? -1L : (nowMs - host.getLastFrameAttemptMsForScreenCaptureMonitor());
        ImageReader ir = host.getImageReaderForScreenCaptureMonitor();
        String irDesc = ir == null
                ? "null"
                : (ir.getWidth() + "x" + ir.getHeight() + ",surfaceValid=" + host.isImageReaderSurfaceValidForScreenCaptureMonitor());
        return "running=" + host.isRunningForScreenCaptureMonitor()
                + ", authBlocked=" + host.isAuthBlockedForScreenCaptureMonitor()
                + ", projection=" + (host.getMediaProjectionForScreenCaptureMonitor() != null)
                + ", virtualDisplay=" + (host.getVirtualDisplayForScreenCaptureMonitor() != null)
                + ", imageReader=" + irDesc
                + ", lastFrameOkGapMs=" + okGap
                + ", lastAttemptGapMs=" + attemptGap
                + ", nullFrames=" + host.getConsecutiveNullFramesForScreenCaptureMonitor()
                + ", blackFrameEnabled=" + host.isBlackFrameEnabledForFramePipeline()
                + ", planeCopy=" + ImageUtils.getLastPlaneCopyStatsSnapshot();
    }

    /**
     * Registers a stop listener once per projection; it returns early when there is no projection
     * or a callback is already stored.
     */
    void registerMediaProjectionCallbackIfNeeded() {
        if (host.getMediaProjectionForScreenCaptureMonitor() == null
                || host.getMediaProjectionCallbackForScreenCaptureMonitor() != null) {
            return;
        }
        MediaProjection.Callback callback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Runs on the host's main handler; the pipeline is cleared before reporting so the
                // snapshot in the report shows the stopped state.
                host.debugScreenCapture("media_projection_onStop", "projection stopped by system or user");
                host.clearScreenCapturePipelineForProjectionStop();
                reportIssue(
                        "media_projection_onStop",
                        "projection stopped by system or user",
                        null
                );
                updateRecordIconOnMain(false, "media_projection_onStop");
            }
        };
        // Stored before registering; if registration throws, it is cleared again so a later call
        // can retry.
        host.setMediaProjectionCallbackForScreenCaptureMonitor(callback);
        try {
            host.getMediaProjectionForScreenCaptureMonitor().registerCallback(callback, host.getMainHandlerForScreenCaptureMonitor());
            host.debugScreenCapture("media_projection_callback", "registered");
        } catch (Throwable e) {
            host.setMediaProjectionCallbackForScreenCaptureMonitor(null);
            reportIssue(
                    "media_projection_callback_register_failed",
                    e.getClass().getSimpleName() + ":" + e.getMessage(),
                    e
            );
            Log.e(host.getServiceLogTag(), "register MediaProjection callback failed", e);
        }
    }

    /**
     * Always leaves the stored callback null, whether or not unregistering was possible or
     * succeeded.
     */
    void unregisterMediaProjectionCallbackIfNeeded() {
        if (host.getMediaProjectionForScreenCaptureMonitor() == null
                || host.getMediaProjectionCallbackForScreenCaptureMonitor() == null) {
            host.setMediaProjectionCallbackForScreenCaptureMonitor(null);
            return;
        }
        try {
            host.getMediaProjectionForScreenCaptureMonitor().unregisterCallback(host.getMediaProjectionCallbackForScreenCaptureMonitor());
            host.debugScreenCapture("media_projection_callback", "unregistered");
        } catch (Throwable e) {
            reportIssue(
                    "media_projection_callback_unregister_failed",
                    e.getClass().getSimpleName() + ":" + e.getMessage(),
                    e
            );
            Log.e(host.getServiceLogTag(), "unregister MediaProjection callback failed", e);
        } finally {
            // Clearing in finally lets a later register call attach a fresh callback even after a
            // failed unregister.
            host.setMediaProjectionCallbackForScreenCaptureMonitor(null);
        }
    }

    /**
     * Returns null when screen-capture debugging is off, otherwise the current long status text.
     */
    String getScreenCaptureNoStartHint() {
        if (!host.isScreenCaptureDebugEnabled()) {
            return null;
        }
        return host.getScreenCaptureStatusLongTextForScreenCaptureMonitor();
    }

    void updateRecordIconOnMain(boolean isRunning) {
        updateRecordIconOnMain(isRunning, null);
    }

    /**
     * Logging and status-text work run only when the (running, reason) pair differs from the last
     * one stored on the host; the icon itself is refreshed on every call.
     */
    void updateRecordIconOnMain(boolean isRunning, String reason) {
        // Null-tolerant comparisons, so a first call with no stored state counts as a change.
        if (!Objects.equals(host.getLastRecordIconStateForScreenCaptureMonitor(), isRunning)
                || !TextUtils.equals(host.getLastRecordIconReasonForScreenCaptureMonitor(), reason)) {
            host.debugScreenCapture("record_icon", "runningForIcon=" + isRunning + ", reason=" + reason);
            host.setLastRecordIconStateForScreenCaptureMonitor(isRunning);
            host.setLastRecordIconReasonForScreenCaptureMonitor(reason);
            applyScreenCaptureStatusUi(isRunning, reason);
        }
        // Posted to the main thread because it touches views; exceptions are dropped so a missing
        // window cannot break the capture path.
        host.runOnMainThread(() -> {
            try {
                FloatWindowActions.updateRecordIcon(host, isRunning, reason);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Debug log limited to one per second across all tags, because all tags share the single
     * timestamp kept on the host.
     */
    private void maybeLogCaptureDebug(String tag, String detail) {
        if (!host.isScreenCaptureDebugEnabled()) return;
        long now = System.currentTimeMillis();
        if (now - host.getLastCaptureDebugLogMsForScreenCaptureMonitor() < CAPTURE_DEBUG_LOG_INTERVAL_MS) {
            return;
        }
        host.setLastCaptureDebugLogMsForScreenCaptureMonitor(now);
        host.debugScreenCapture(tag, detail);
    }

    /**
     * Reports a non-fatal diagnostic: same throttle and context as reportIssue, but it leaves the
     * lifecycle phase and icon alone and logs at info level.
     */
    void reportCaptureDiagnostic(String diagnosticType, String detail, Map<String, String> extra) {
        String safeType = TextUtils.isEmpty(diagnosticType) ? "unknown" : diagnosticType;
        long now = System.currentTimeMillis();
        // Check and update of the last report time happen under one lock so two threads cannot
        // both pass the throttle for the same type.
        synchronized (lastIssueReportMs) {
            Long lastMs = lastIssueReportMs.get(safeType);
            if (lastMs != null && now - lastMs < ISSUE_REPORT_INTERVAL_MS) {
                return;
            }
            lastIssueReportMs.put(safeType, now);
        }

        Map<String, String> extras = new HashMap<>();
        extras.put("issueType", safeType);
        extras.put("detail", detail == null ? "" : detail);
        extras.put("snapshot", buildScreenCaptureStateSnapshot());
        extras.put("screenCapturePhase", ScreenCaptureLifecycleStore.currentPhaseName());
        extras.put("screenCaptureLifecycle", ScreenCaptureLifecycleStore.snapshot());
        extras.put("runtimeMs", String.valueOf(host.getServiceRuntimeMsForScreenCaptureMonitor()));
        extras.put("appForeground", String.valueOf(host.isAppInForegroundForScreenCaptureMonitor()));
        extras.put("recordIconRunning", String.valueOf(host.getLastRecordIconStateForScreenCaptureMonitor()));
        extras.put("recordIconReason", host.getLastRecordIconReasonForScreenCaptureMonitor());
        extras.put("statusShort", host.getScreenCaptureStatusShortTextForScreenCaptureMonitor());
        extras.put("statusLong", host.getScreenCaptureStatusLongTextForScreenCaptureMonitor());
        if (extra != null) {
            // Caller fields are added last and replace base keys with the same name.
            extras.putAll(extra);
        }

        host.debugScreenCapture(safeType, detail);
        UmengReporter.reportEvent(EVENT_ID, extras);
        // The telemetry call is also given the 30 s interval.
        RecorderTelemetryReporter.reportState(
                "screen_capture",
                "diagnostic",
                safeType,
                extras,
                ISSUE_REPORT_INTERVAL_MS
        );
        Log.i(host.getServiceLogTag(), safeType + " " + (detail == null ? "" : detail));
    }

    /**
     * Reports an interruption: updates the icon for certain types, then throttles, then records
     * INTERRUPTED and sends an event and an exception report.
     */
    void reportIssue(String issueType, String detail, Throwable t) {
        String safeType = TextUtils.isEmpty(issueType) ? "unknown" : issueType;
        // Runs before throttling, so the icon still changes for a duplicate report within 30 s.
        maybeUpdateRecordIconForIssue(safeType);
        long now = System.currentTimeMillis();
        synchronized (lastIssueReportMs) {
            Long lastMs = lastIssueReportMs.get(safeType);
            if (lastMs != null && now - lastMs < ISSUE_REPORT_INTERVAL_MS) {
                return;
            }
            lastIssueReportMs.put(safeType, now);
        }

        Map<String, String> extra = new HashMap<>();
        extra.put("issueType", safeType);
        extra.put("detail", detail == null ? "" : detail);
        extra.put("snapshot", buildScreenCaptureStateSnapshot());
        extra.put("screenCapturePhase", ScreenCaptureLifecycleStore.currentPhaseName());
        extra.put("screenCaptureLifecycle", ScreenCaptureLifecycleStore.snapshot());
        extra.put("runtimeMs", String.valueOf(host.getServiceRuntimeMsForScreenCaptureMonitor()));
        extra.put("appForeground", String.valueOf(host.isAppInForegroundForScreenCaptureMonitor()));
        extra.put("recordIconRunning", String.valueOf(host.getLastRecordIconStateForScreenCaptureMonitor()));
        extra.put("recordIconReason", host.getLastRecordIconReasonForScreenCaptureMonitor());
        extra.put("statusShort", host.getScreenCaptureStatusShortTextForScreenCaptureMonitor());
        extra.put("statusLong", host.getScreenCaptureStatusLongTextForScreenCaptureMonitor());
        if (t != null) {
            extra.put("exceptionType", t.getClass().getSimpleName());
            extra.put("exceptionMsg", String.valueOf(t.getMessage()));
        }

        // Phase changes only for reports that pass the throttle.
        ScreenCaptureLifecycleStore.update(
                ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
                safeType,
                "ScreenCaptureMonitorCoordinator.reportIssue"
        );
        UmengReporter.reportEvent(EVENT_ID, extra);
        // A copy is used so adding eventId does not change the map already passed to the event
        // reporter.
        Map<String, String> telemetryExtra = new HashMap<>(extra);
        telemetryExtra.put("eventId", EVENT_ID);
        RecorderTelemetryReporter.reportException(
                "screen_capture",
                "runtime_monitor",
                safeType,
                detail == null ? "" : detail,
                t,
                telemetryExtra,
                ISSUE_REPORT_INTERVAL_MS
        );
    }

    private String buildComponentMissingIssueType() {
        boolean hasProjection = host.getMediaProjectionForScreenCaptureMonitor() != null;
        boolean hasVirtualDisplay = host.getVirtualDisplayForScreenCaptureMonitor() != null;
        boolean hasImageReader = host.getImageReaderForScreenCaptureMonitor() != null;
        if (!hasProjection) {
            return "media_projection_missing";
        }
        if (!hasVirtualDisplay) {
            return "virtual_display_missing";
        }
        if (!hasImageReader) {
            return "image_reader_missing";
        }
        return "component_missing";
    }

    /**
     * Only these three issue types change the icon here; other callers set the icon themselves.
     */
    private void maybeUpdateRecordIconForIssue(String safeType) {
        if (TextUtils.equals(safeType, "media_projection_callback_register_failed")) {
            updateRecordIconOnMain(false, "media_projection_callback_register_failed");
            return;
        }
        if (TextUtils.equals(safeType, "virtual_display_create_failed")) {
            updateRecordIconOnMain(false, "virtual_display_create_failed");
            return;
        }
        if (TextUtils.equals(safeType, "frame_capture_loop_exception")) {
            updateRecordIconOnMain(false, "frame_capture_loop_exception");
        }
    }

    /**
     * Black-frame reasons always show status text; other reasons show it only when debugging is on
     * and capture is not running; every other case clears it.
     */
    private void applyScreenCaptureStatusUi(boolean isRunning, String reason) {
        if (BlackFrameDiagnostics.isBlackFrameReason(reason)) {
            host.setScreenCaptureStatusTextForScreenCaptureMonitor(
                    mapScreenCaptureShortReason(reason),
                    mapScreenCaptureLongReason(reason)
            );
        } else if (host.isScreenCaptureDebugEnabled() && !isRunning) {
            host.setScreenCaptureStatusTextForScreenCaptureMonitor(
                    mapScreenCaptureShortReason(reason),
                    mapScreenCaptureLongReason(reason)
            );
        } else {
            host.setScreenCaptureStatusTextForScreenCaptureMonitor(null, null);
        }
        // Reads the text back from the host so the view shows whatever was just stored, including
        // null.
        updateRecordStatusTextOnMain(host.getScreenCaptureStatusShortTextForScreenCaptureMonitor());
        refreshNoStartHintOnMain();
    }

    /**
     * The black-frame check comes first, so black reasons never reach the later matches; empty and
     * unknown reasons share one generic label.
     */
    private String mapScreenCaptureShortReason(String reason) {
        if (TextUtils.isEmpty(reason)) return "录屏异常";
        if (BlackFrameDiagnostics.isBlackFrameReason(reason)) {
            return "画面全黑";
        }
        if (TextUtils.equals(reason, "media_projection_onStop")) {
            return "投屏停了";
        }
        if (TextUtils.equals(reason, "component_missing")) {
            return "组件失效";
        }
        // Prefix match because the stall reason carries the measured gap, for example
        // "frame_stall_gap=6200".
        if (reason.startsWith("frame_stall_gap=")) {
            return "无帧超时";
        }
        return "录屏异常";
    }

    private String mapScreenCaptureLongReason(String reason) {
        if (TextUtils.isEmpty(reason)) return "录屏中断：原因未识别，请查看调试日志";
        if (TextUtils.equals(reason, "black_frame_short_buffer")) {
            // Black-frame messages include whether black-frame detection is currently enabled on
            // the host.
            return "画面全黑：取帧缓冲不足，疑似管线假黑屏。防录屏检测="
                    + (host.isBlackFrameEnabledForFramePipeline() ? "开" : "关");
        }
        if (TextUtils.equals(reason, "black_frame_secure")
                || TextUtils.equals(reason, "black_frame")) {
            return "画面全黑：完整缓冲仍全黑，疑似 FLAG_SECURE / 合成器安全层。防录屏检测="
                    + (host.isBlackFrameEnabledForFramePipeline() ? "开" : "关");
        }
        if (TextUtils.equals(reason, "media_projection_onStop")) {
            return "录屏中断：系统或用户停止了投屏权限";
        }
        if (TextUtils.equals(reason, "component_missing")) {
            return "录屏中断：MediaProjection 或取帧组件已失效";
        }
        if (reason.startsWith("frame_stall_gap=")) {
            return "录屏中断：持续 5 秒未获取到新画面";
        }
        // Unrecognised reasons are shown with the raw reason appended.
        return "录屏中断：" + reason;
    }

    /**
     * Empty text hides the view with GONE so it takes no layout space; a missing binding or view
     * means there is no window to update.
     */
    private void updateRecordStatusTextOnMain(String shortText) {
        host.runOnMainThread(() -> {
            BindingFacade binding = NewFloatingWindowService.getCachedBindingAdapter();
            if (binding == null || binding.getRecordStatusText() == null) return;
            if (TextUtils.isEmpty(shortText)) {
                binding.getRecordStatusText().setText("");
                binding.getRecordStatusText().setVisibility(View.GONE);
            } else {
                binding.getRecordStatusText().setText(shortText);
                binding.getRecordStatusText().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Re-shows the base hint only while the no-start view is visible, so the hint can pick up the
     * latest status text; errors are dropped.
     */
    private void refreshNoStartHintOnMain() {
        host.runOnMainThread(() -> {
            try {
                BindingFacade binding = NewFloatingWindowService.getCachedBindingAdapter();
                if (binding == null || binding.getNostart() == null) return;
                if (binding.getNostart().getVisibility() != View.VISIBLE) return;
                host.getPreGameHandHintManager().showBaseHint(host);
            } catch (Throwable ignored) {
            }
        });
    }
}
