/*
 * Builds and maintains the screen-capture pipeline: an RGBA ImageReader sized to the expected
 * capture size, and a MediaProjection VirtualDisplay that mirrors the screen into that reader's
 * surface. It also forwards several UI calls unchanged to the attach and interaction coordinators.
 * The reader, display and projection are held on the service, while the static
 * lastVirtualDisplayDensity records the density last applied so later checks can detect a density
 * change. The reader must exist before virtualDisplay runs, because the display renders into its
 * surface. Errors that look like a dead projection mark the lifecycle INTERRUPTED, clear the
 * pipeline, reset the stored density and turn the record icon off.
 */
package com.example.qnjisuanqi.views;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.ScreenCaptureLifecycleStore;

/**
 * 悬浮窗 UI 动作入口。
 * 这里保留供既有调用链使用的轻量 facade，并兼容已拆分出去的 helper。
 */
public class FloatWindowActions {
    /** 最近一次创建/调整 VirtualDisplay 时使用的密度；-1 表示未知 */
    private static int lastVirtualDisplayDensity = -1;
    /** 布局 X 偏移量 */
    @SuppressWarnings({"CanBeFinal", "WeakerAccess"})
    public static double layoutXOffset = 0.0;
    /** 布局 Y 偏移量 */
    @SuppressWarnings({"CanBeFinal", "WeakerAccess"})
    public static double layoutYOffset = 0.0;

    private FloatWindowActions() { /* no-op */ }

    /**
     * Each of the three overloads forwards its arguments unchanged; handleProjectionDead uses the
     * reason overload to switch the icon off.
     */
    public static void updateRecordIcon(NewFloatingWindowService svc) {
        FloatWindowInteractionCoordinator.updateRecordIcon(svc);
    }

    public static void updateRecordIcon(NewFloatingWindowService svc, boolean statusLightOn) {
        FloatWindowInteractionCoordinator.updateRecordIcon(svc, statusLightOn);
    }

    public static void updateRecordIcon(NewFloatingWindowService svc,
                                        boolean statusLightOn,
                                        String reason) {
        FloatWindowInteractionCoordinator.updateRecordIcon(svc, statusLightOn, reason);
    }

    /* ------------------------------ 内部工具 ------------------------------ */

    private static Mode currentMode() {
        return Mode.current();
    }

    /**
     * 悬浮窗初始化。
     */
    public static void initFloatWindow(NewFloatingWindowService svc) {
        FloatWindowAttachCoordinator.initFloatWindow(svc);
    }

    /** 更新历史记录相关控件的显隐。 */
    public static void updateHistoryVisibility(NewFloatingWindowService svc, boolean showHistory) {
        FloatWindowInteractionCoordinator.updateHistoryVisibility(svc, showHistory);
    }

// ============================== 截屏 / VirtualDisplay（解耦） ==============================

    /** （公共）创建一个新的 ImageReader；MODE2 使用 maxImages=12，其余模式为 5；尺寸取实际像素尺寸 */
    public static void createImageReader(NewFloatingWindowService svc) {
        // Passes forceRecreate false, so an existing reader whose size already matches is kept
        // rather than rebuilt.
        createImageReader(svc, false);
    }

    /**
     * 创建一个新的 ImageReader。
     *
     * @param forceRecreate 为 true 时无论缓存尺寸是否一致都重建。
     */
    public static void createImageReader(NewFloatingWindowService svc, boolean forceRecreate) {
        if (svc == null) return;

        // The size can come back with width and height swapped (MODE1 in portrait), so it is
        // compared against the reader's current size rather than the raw screen size.
        int[] expectedSize = expectedCaptureSize(svc);
        int expectedWidth = expectedSize[0];
        int expectedHeight = expectedSize[1];
        // With a non-positive dimension nothing is created, and any existing reader is left in
        // place.
        if (expectedWidth <= 0 || expectedHeight <= 0) {
            svc.debugScreenCapture("image_reader_create_skip",
                    "invalid_size=" + expectedWidth + "x" + expectedHeight);
            return;
        }

        ImageReader reader = svc.getImageReader();
        if (reader != null) {
            // For example, a reader of 1080x2400 with an expected size of 1080x2400 and force
            // false returns here unchanged; a rotation to 2400x1080 falls through to a rebuild.
            boolean sizeMatched = reader.getWidth() == expectedWidth
                    && reader.getHeight() == expectedHeight;
            if (!forceRecreate && sizeMatched) {
                svc.debugScreenCapture("image_reader_create_skip",
                        "already_exists size=" + expectedWidth + "x" + expectedHeight);
                return;
            }
            // The old reader is closed and the service field set to null before the new one is
            // made. If newInstance then throws, the service has no reader, and virtualDisplay will
            // skip with imageReader=null.
            closeImageReaderQuietly(svc);
        }

        Mode currentMode = currentMode();

        int maxImages;
        if (currentMode == Mode.MODE2)
        {
            maxImages = 12;
        } else {
            maxImages = 5;
        }

        svc.debugScreenCapture("image_reader_create",
                "mode=" + currentMode
                        + ", size=" + expectedWidth + "x" + expectedHeight
                        + ", maxImages=" + maxImages
                        + ", force=" + forceRecreate);
        try {
            // Any Throwable from newInstance is logged and reported as an issue instead of
            // propagating to the caller.
            svc.setImageReader(ImageReader.newInstance(expectedWidth, expectedHeight, PixelFormat.RGBA_8888, maxImages));
        } catch (Throwable error) {
            Log.e("FloatWindowActions", "createImageReader failed", error);
            svc.debugScreenCapture("image_reader_create_failed",
                    error.getClass().getSimpleName() + ":" + error.getMessage());
            svc.reportScreenCaptureIssue("image_reader_create_failed",
                    error.getClass().getSimpleName() + ":" + error.getMessage(), error);
        }
    }

    /** （公共）创建 VirtualDisplay，确保使用最新的 ImageReader */
    public static void virtualDisplay(NewFloatingWindowService svc) {
        if (svc == null) return;

        // Returns early when a display exists, so a rebuild must release the old display first, as
        // recreateCapturePipeline does.
        if (svc.getVirtualDisplay() != null) {
            svc.debugScreenCapture("virtual_display_create_skip", "already_exists");
            return;
        }

        MediaProjection mediaProjection = svc.getMediaProjection();
        if (mediaProjection == null) {
            svc.debugScreenCapture("virtual_display_create_skip", "mediaProjection=null");
            return;
        }

        ImageReader reader = svc.getImageReader();
        if (reader == null) {
            svc.debugScreenCapture("virtual_display_create_skip", "imageReader=null");
            return;
        }

        Surface surface = null;
        // An exception from getSurface is treated the same as a missing surface.
        try {
            surface = reader.getSurface();
        } catch (Throwable ignore) {
        }
        // Unlike the earlier skips, which are only debug-logged, an invalid surface and bad
        // parameters are also reported as capture issues.
        if (surface == null || !surface.isValid()) {
            svc.debugScreenCapture("virtual_display_create_skip", "imageReader surface invalid");
            svc.reportScreenCaptureIssue("virtual_display_create_failed", "imageReader surface invalid", null);
            return;
        }

        int [] expectedSize = expectedCaptureSize(svc);
        int imageWidth = expectedSize[0];
        int imageHeight = expectedSize[1];
        int density = svc.getScreenDensity();
        if (imageWidth <= 0 || imageHeight <= 0 || density <= 0) {
            String detail = "invalid_params size=" + imageWidth + "x" + imageHeight
                    + ", density=" + density;
            svc.debugScreenCapture("virtual_display_create_skip", detail);
            svc.reportScreenCaptureIssue("virtual_display_create_failed", detail, null);
            return;
        }

        Mode currentMode = currentMode();
        try {
            svc.debugScreenCapture("virtual_display_create",
                    "mode=" + currentMode
                            + ", size=" + imageWidth + "x" + imageHeight
                            + ", density=" + density);
            // The display is created with the auto-mirror flag and no callback or handler, and it
            // draws straight into the reader's surface.
            svc.setVirtualDisplay(svc.getMediaProjection().createVirtualDisplay(
                    "screen-mirror",
                    imageWidth,
                    imageHeight,
                    density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface,
                    null,
                    null));
            // Density is recorded only after creation succeeds;
            // recreateCapturePipelineIfSizeChanged compares later densities against this value.
            lastVirtualDisplayDensity = density;
        } catch (Throwable error) {
            Log.e("FloatWindowActions", "createVirtualDisplay failed", error);
            handleVirtualDisplayFailure(svc, error, "virtualDisplay");
        }
    }

    /**
     * Returns false without touching anything when there is no display or a value is non-positive.
     * On success it re-attaches the current reader's surface, because a reader rebuilt just before
     * has a new surface that the display would not otherwise draw into.
     */
    private static boolean tryResizeVirtualDisplay(NewFloatingWindowService svc,
                                                   int width,
                                                   int height,
                                                   int density) {
        VirtualDisplay virtualDisplay = svc.getVirtualDisplay();
        if (virtualDisplay == null || width <= 0 || height <= 0 || density <= 0) return false;

        try {
            virtualDisplay.resize(width, height, density);
            ImageReader reader = svc.getImageReader();
            if (reader != null) {
                Surface surface = reader.getSurface();
                if (surface != null && surface.isValid()) {
                    virtualDisplay.setSurface(surface);
                }
            }
            lastVirtualDisplayDensity = density;
            svc.debugScreenCapture("virtual_display_resize",
                    "size=" + width + "x" + height + ", density=" + density);
            return true;
        } catch (Throwable error) {
            Log.e("FloatWindowActions", "VirtualDisplay.resize failed", error);
            svc.debugScreenCapture("virtual_display_resize_failed",
                    error.getClass().getSimpleName() + ":" + error.getMessage());
            // Only projection-dead errors tear the pipeline down. Other failures just return
            // false, so the caller can fall back to a full rebuild.
            if (isProjectionDeadError(error)) {
                handleProjectionDead(svc, error, "virtualDisplay_resize");
            }
            return false;
        }
    }

    /**
     * Every creation failure is debug-logged and reported; a teardown follows only when the error
     * looks like a dead projection.
     */
    private static void handleVirtualDisplayFailure(NewFloatingWindowService svc,
                                                    Throwable error,
                                                    String where) {
        String detail = error.getClass().getSimpleName() + ":" + error.getMessage();
        svc.debugScreenCapture("virtual_display_create_failed", detail);
        svc.reportScreenCaptureIssue("virtual_display_create_failed", detail, error);
        if (isProjectionDeadError(error)) {
            handleProjectionDead(svc, error, where);
        }
    }

    /**
     * error may be null, which gives the message "projection_dead". The cleanup and icon steps are
     * each guarded so a failure in one does not stop the density reset or the other step.
     */
    private static void handleProjectionDead(NewFloatingWindowService svc,
                                             Throwable error,
                                             String where) {
        String message = error != null
                ? error.getClass().getSimpleName() + ":" + error.getMessage()
                : "projection_dead";
        ScreenCaptureLifecycleStore.update(
                ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
                "non_current_media_projection",
                "FloatWindowActions." + where);
        svc.debugScreenCapture("non_current_media_projection",
                "where=" + where + ", " + message);
        try {
            svc.clearScreenCapturePipelineForProjectionStop();
        } catch (Throwable ignore) {
        }
        // With the density unknown, densityChanged stays false until a new display records one.
        lastVirtualDisplayDensity = -1;
        try {
            updateRecordIcon(svc, false, "media_projection_onStop");
        } catch (Throwable ignore) {
        }
    }

    /**
     * Rebuilds only when something differs: reader size, density, surface validity, or a missing
     * display. When density alone changed, it tries an in-place resize first.
     */
    public static void recreateCapturePipelineIfSizeChanged(NewFloatingWindowService svc) {
        if (svc == null || svc.isServiceShuttingDownForLifecycle()) return;
        if (svc.getMediaProjection() == null) {
            svc.debugScreenCapture("capture_pipeline_recreate_skip", "mediaProjection=null");
            return;
        }

        int[] expectedSize = expectedCaptureSize(svc);
        int expectedWidth = expectedSize[0];
        int expectedHeight = expectedSize[1];
        int expectedDensity = svc.getScreenDensity();
        ImageReader reader = svc.getImageReader();
        // A missing reader counts as a size change rather than a missing surface, so it always
        // leads to a rebuild.
        boolean imageSizeChanged = reader == null
                || reader.getWidth() != expectedWidth
                || reader.getHeight() != expectedHeight;
        // Counted only when both densities are known: a stored 440 against an expected 480 gives
        // true, but a stored -1 after teardown gives false.
        boolean densityChanged = lastVirtualDisplayDensity > 0
                && expectedDensity > 0
                && lastVirtualDisplayDensity != expectedDensity;
        boolean surfaceMissing = reader != null && !isSurfaceValid(reader);
        boolean virtualDisplayMissing = svc.getVirtualDisplay() == null;

        if (!imageSizeChanged && !densityChanged && !surfaceMissing && !virtualDisplayMissing) {
            svc.debugScreenCapture("capture_pipeline_recreate_skip",
                    "unchanged size=" + expectedWidth + "x" + expectedHeight
                            + ", density=" + expectedDensity);
            return;
        }

        svc.debugScreenCapture("capture_pipeline_recreate",
                "sizeMismatch=" + imageSizeChanged
                        + ", densityMismatch=" + densityChanged
                        + ", surfaceInvalid=" + surfaceMissing
                        + ", missingDisplay=" + virtualDisplayMissing
                        + ", expected=" + expectedWidth + "x" + expectedHeight
                        + ", density=" + expectedDensity);

        // 仅密度变化时优先尝试原地 resize
        if (!virtualDisplayMissing && !imageSizeChanged && !surfaceMissing && densityChanged) {
            // A successful resize keeps the existing display and reader, so nothing is rebuilt.
            if (tryResizeVirtualDisplay(svc, expectedWidth, expectedHeight, expectedDensity)) {
                return;
            }
            // A failed resize may have been a dead projection that has already been torn down;
            // with no projection, a rebuild could not create a display.
            if (svc.getMediaProjection() == null) {
                return;
            }
        }

        // Every other case, including a failed resize on a live projection, does a full rebuild.
        recreateCapturePipeline(svc, "size_or_density_changed");
    }

    /**
     * Returns true only when, after the rebuild, the display exists and the reader has a valid
     * surface; it returns false without rebuilding during shutdown or without a projection.
     */
    public static boolean forceRecreateCapturePipeline(NewFloatingWindowService svc, String reason) {
        if (svc == null || svc.isServiceShuttingDownForLifecycle()) return false;
        if (svc.getMediaProjection() == null) {
            svc.debugScreenCapture("capture_pipeline_force_recreate_skip",
                    "mediaProjection=null, trigger=" + reason);
            return false;
        }

        svc.debugScreenCapture("capture_pipeline_force_recreate",
                "trigger=" + reason);
        // A null reason is logged as "force".
        recreateCapturePipeline(svc, reason == null ? "force" : reason);
        ImageReader reader = svc.getImageReader();
        boolean ok = svc.getVirtualDisplay() != null
                && reader != null
                && isSurfaceValid(reader);
        svc.debugScreenCapture("capture_pipeline_force_recreate_result",
                "ok=" + ok
                        + ", virtualDisplay=" + (svc.getVirtualDisplay() != null)
                        + ", imageReader=" + (reader != null)
                        + ", surfaceValid=" + (reader != null && isSurfaceValid(reader)));
        return ok;
    }

    /**
     * Always rebuilds the reader first, then moves an existing display onto the new surface by
     * resizing it. If that is not possible, it releases the display and creates a new one. Any
     * Throwable is caught, logged, and routed to teardown or an issue report.
     */
    private static void recreateCapturePipeline(NewFloatingWindowService svc, String reason) {
        try {
            int[] expectedSize = expectedCaptureSize(svc);
            int expectedDensity = svc.getScreenDensity();
            // Taken before the reader rebuild, and used to decide whether a resize is worth
            // trying.
            boolean hadVirtualDisplay = svc.getVirtualDisplay() != null;
            createImageReader(svc, true);
            // Without a projection neither a resize nor a new display can follow, so only the new
            // reader is kept.
            if (svc.getMediaProjection() == null) {
                svc.debugScreenCapture("capture_pipeline_recreate_aborted",
                        "reason=" + reason + ", mediaProjection=null");
                return;
            }
            if (hadVirtualDisplay
                    && tryResizeVirtualDisplay(svc,
                    expectedSize[0],
                    expectedSize[1],
                    expectedDensity)) {
                svc.debugScreenCapture("capture_pipeline_resized",
                        "reason=" + reason
                                + ", size=" + expectedSize[0] + "x" + expectedSize[1]
                                + ", density=" + expectedDensity);
                return;
            }
            // The resize attempt may have torn the projection down through handleProjectionDead,
            // so this is checked again.
            if (svc.getMediaProjection() == null) {
                return;
            }
            // Release is required here because virtualDisplay returns early while a display is
            // still set.
            releaseVirtualDisplayQuietly(svc);
            virtualDisplay(svc);
            svc.debugScreenCapture("capture_pipeline_recreated",
                    "reason=" + reason
                            + ", size=" + expectedSize[0] + "x" + expectedSize[1]
                            + ", density=" + svc.getScreenDensity()
                            + ", virtualDisplay=" + (svc.getVirtualDisplay() != null));
        } catch (Throwable error) {
            Log.e("FloatWindowActions", "recreateCapturePipeline failed reason=" + reason, error);
            try {
                svc.debugScreenCapture("capture_pipeline_recreate_failed",
                        "reason=" + reason + ", " + error.getClass().getSimpleName() + ":" + error.getMessage());
            } catch (Throwable ignore) {
            }
            // Dead-projection errors tear down the pipeline; any other error is only reported,
            // leaving whatever state was reached.
            if (isProjectionDeadError(error)) {
                handleProjectionDead(svc, error, "recreateCapturePipeline");
            } else {
                try {
                    svc.reportScreenCaptureIssue("capture_pipeline_recreate_failed",
                            error.getClass().getSimpleName() + ":" + error.getMessage(),
                            error);
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * For example, MODE1 in portrait with a 1080x2400 screen returns {2400, 1080}; other modes and
     * orientations return {1080, 2400}.
     */
    private static int[] expectedCaptureSize(NewFloatingWindowService svc) {
        Mode currentMode = currentMode();
        int screenWidth = svc.getScreenWidth();
        int screenHeight = svc.getScreenHeight();
        if (currentMode == Mode.MODE1 && svc.isPortrait()) {
            // MODE1 竖屏时交换宽高
            return new int[] {screenHeight, screenWidth};
        }
        return new int[] {screenWidth, screenHeight};
    }

    private static boolean isSurfaceValid(ImageReader reader) {
        try {
            Surface surface = reader.getSurface();
            return surface != null && surface.isValid();
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static void releaseVirtualDisplayQuietly(NewFloatingWindowService svc) {
        VirtualDisplay virtualDisplay = svc.getVirtualDisplay();
        if (virtualDisplay == null) return;
        try {
            virtualDisplay.release();
        } catch (Throwable ignore) {
        }
        svc.setVirtualDisplay(null);
        lastVirtualDisplayDensity = -1;
    }

    private static void closeImageReaderQuietly(NewFloatingWindowService svc) {
        ImageReader reader = svc.getImageReader();
        if (reader == null) return;
        try {
            reader.close();
        } catch (Throwable ignore) {
        }
        svc.setImageReader(null);
    }

    /**
     * A top-level SecurityException counts at once. RemoteException counts only among causes. Up
     * to five causes are walked, so an IllegalStateException wrapping a SecurityException returns
     * true.
     */
    private static boolean isProjectionDeadError(Throwable error) {
        if (error == null) return false;
        if (error instanceof SecurityException) return true;

        String message = error.getMessage();
        if (containsProjectionDeadHint(message)) return true;

        Throwable cause = error.getCause();
        int depth = 0;
        while (cause != null && depth < 5) {
            if (cause instanceof SecurityException || cause instanceof RemoteException) {
                return true;
            }
            if (containsProjectionDeadHint(cause.getMessage())) return true;
            cause = cause.getCause();
            depth++;
        }
        return false;
    }

    private static boolean containsProjectionDeadHint(String message) {
        if (TextUtils.isEmpty(message)) return false;
        // The hints are matched case-insensitively, except the RemoteException check, which uses
        // the original message.
        String lower = message.toLowerCase();
        return lower.contains("non-current mediaprojection")
                || lower.contains("non_current_media_projection")
                || lower.contains("already stopped")
                || (lower.contains("mediaprojection")
                && (lower.contains("stop")
                || lower.contains("invalid")
                || lower.contains("current")))
                || lower.contains("security exception")
                || message.contains("RemoteException");
    }

    /**
     * Resets the stored density so density-only checks stay off until a display is created again.
     */
    public static void onScreenCapturePipelineCleared() {
        lastVirtualDisplayDensity = -1;
    }

    /**
     * 配置变化时的处理，委托给交互协调器。
     */
    public static void handleConfigurationChanged(NewFloatingWindowService svc) {
        // Both remaining methods forward unchanged to FloatWindowInteractionCoordinator.
        FloatWindowInteractionCoordinator.handleConfigurationChanged(svc);
    }

    public static void updateManualResetBtn(NewFloatingWindowService svc) {
        FloatWindowInteractionCoordinator.updateManualResetBtn(svc);
    }
}
