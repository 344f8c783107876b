/*
 * Runs an Android service that captures the screen into an ImageReader, converts each frame to a
 * Bitmap on a dedicated worker thread and hands it to a frame pipeline coordinator. It also keeps
 * the floating overlay's window state, loads the configured detection model and sends card data to
 * a Flutter calculation whose callbacks return on the main thread. Most of the work is forwarded
 * to coordinator objects that are built with this service. The service keeps the state they share:
 * capture objects, frame timestamps, the current game data and its cached JSON form, and atomic
 * flags that stop frame passes or calculations from overlapping. The frame loop reschedules itself
 * until the worker handler is cleared or auth is blocked, so startup must create the worker before
 * posting the first capture.
 */
package com.example.qnjisuanqi;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.qnjisuanqi.ai.GameDataDisplayManager;
import com.example.qnjisuanqi.ai.bridge.AiRuntimeBridge;
import com.example.qnjisuanqi.ai.ocr.OcrPlayHintDetector;
import com.example.qnjisuanqi.auth.AnalysisAuthRenewScheduler;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotatedBinding;
import com.example.qnjisuanqi.recognition.RecognitionEfficiencyPreset;
import com.example.qnjisuanqi.recognition.YoloCaptureScheduler;
import com.example.qnjisuanqi.utils.GsonProvider;
import com.example.qnjisuanqi.utils.UiMetrics;
import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.PreGameHandHintManager;
import com.example.qnjisuanqi.views.WarningToastManager;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.screens.ModeProfile;
import com.google.mlkit.vision.text.TextRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the shared state as fields; the package-private accessors with suffixes such as
 * ForLifecycle or ForScreenCaptureMonitor only read or write one field or forward one call, with
 * no checks of their own.
 */
public class NewFloatingWindowService extends Service {
    private static final String LOGTAG = "NewFloatingWindowService";
    /**
     * Fallback delay between frame passes, used only when the YOLO capture scheduler throws while
     * computing its own interval.
     */
    private static final int FRAME_INTERVAL_MS = 250;
    private static final long FRAME_STALL_THRESHOLD_MS = 5000L;
    /**
     * Minimum gap between two capture-debug traces from maybeLogCaptureDebug, so a stalled capture
     * can't trace on every 250 ms pass.
     */
    private static final long CAPTURE_DEBUG_LOG_INTERVAL_MS = 1000L;
    private WindowManager.LayoutParams floatWindowLayoutParam;
    public View floatView;
    /**
     * -1 means not chosen yet; getLayoutType replaces it with an overlay type on first read unless
     * setLayoutType supplied one.
     */
    private int layoutType = -1;
    /**
     * Refreshed on each configuration change and read lazily by getDisplayMetrics, so it can lag a
     * rotation only until onConfigurationChanged runs.
     */
    private DisplayMetrics cachedDisplayMetrics;
    private Context context;
    private GameDataDisplayManager gameDataDisplayManager;
    private int mScreenWidth;
    private int mScreenHeight;
    private WindowManager windowManager;
    private SmallFloatWindowsManager smallWindowsManager;
    private WarningToastManager warningToastManager = new WarningToastManager();
    private ModeProfile currentModeProfile;
    MediaProjectionManager mediaProjectionManager;

    MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    DouDiZhuGameData douDiZhuGameData;
    private FlutterChannelManager flutterChannelManager;
    private String params;
    Yolov8Ncnn yolov8ncnn = new Yolov8Ncnn();
    YoloAPI yoloAPI = new YoloAPI();
    private TextRecognizer recognizer;
    private OcrPlayHintDetector ocrPlayHintDetector;
    private AiRuntimeBridge aiRuntimeBridge;
    private Bitmap OcrBitmap;
    /**
     * Handler for OCR work; the lifecycle helpers clear all of its pending callbacks at once by
     * passing a null token.
     */
    private Handler ocrHandler = new Handler();
    /**
     * Main-looper handler behind runOnMainThread and postToMainThreadDelayed;
     * beginShutdownForLifecycle empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the frame worker and callback threads read it in runOnMainThread; once
     * true, new main-thread work is dropped instead of queued.
     */
    private volatile boolean serviceShuttingDown = false;
    private long serviceCreatedAtMs = 0L;
    /**
     * Last warning state sent to the UI: -1 unknown, 0 hidden, 1 shown; starting at -1 makes the
     * first call go through whichever state it asks for.
     */
    private volatile int lastWarningToastState = -1;
    private AnalysisAuthRenewScheduler analysisAuthRenewScheduler;
    /**
     * Set while a frame pass runs so a second posted pass can't overlap it; shutdownFrameWorker
     * clears it so a restarted worker is not blocked by a stale value.
     */
    private final AtomicBoolean frameProcessing = new AtomicBoolean(false);
    /**
     * True while a Flutter calculation is outstanding; reserveFlutterCalculationIfIdle sets it,
     * and the success callback, the error callback and worker shutdown clear it.
     */
    private final AtomicBoolean flutterCalcInFlight = new AtomicBoolean(false);
    /**
     * Each coordinator is constructed with this service during field initialisation, before
     * onCreate runs, so it holds the instance but must not rely on fields that onCreate or the
     * lifecycle coordinator fill in later.
     */
    private final FramePipelineCoordinator framePipelineCoordinator = new FramePipelineCoordinator(this);
    private final CalculationResultCoordinator calculationResultCoordinator = new CalculationResultCoordinator(this);
    private final ScreenCaptureMonitorCoordinator screenCaptureMonitorCoordinator = new ScreenCaptureMonitorCoordinator(this);
    private final RuntimeSessionCoordinator runtimeSessionCoordinator = new RuntimeSessionCoordinator(this);
    private final AiRuntimeEventCoordinator aiRuntimeEventCoordinator = new AiRuntimeEventCoordinator(this);
    private final OcrObservationCoordinator ocrObservationCoordinator = new OcrObservationCoordinator(this);
    private final ServiceLifecycleCoordinator serviceLifecycleCoordinator = new ServiceLifecycleCoordinator(this);
    private final FloatingUiCoordinator floatingUiCoordinator = new FloatingUiCoordinator(this);
    private HandlerThread frameWorkerThread;
    private Handler frameWorkerHandler;
    private MediaProjection.Callback mediaProjectionCallback;
    private final IBinder binder = new LocalBinder();
    /**
     * The literal text "null" marks no game data; buildStructuredGameDataPayload treats it the
     * same as an empty string.
     */
    private String gameDataString = "null";
    /**
     * Source string and parsed result of the last buildStructuredGameDataPayload call; an
     * identical input string returns the cached result without parsing again.
     */
    private String cachedStructuredGameDataSource;
    private Object cachedStructuredGameDataPayload;
    /**
     * Wall-clock times of the last frame converted to a Bitmap and the last frame pass started;
     * they are read and written through the ScreenCaptureMonitor accessors.
     */
    private long lastFrameOkMs = 0L;
    private long lastFrameAttemptMs = 0L;
    /**
     * Count of null frames in a row, kept here so the screen-capture monitor can read and reset it
     * across passes.
     */
    private long consecutiveNullFrames = 0L;
    private long lastCaptureDebugLogMs = 0L;
    private Boolean lastRecordIconState = null;
    private String lastRecordIconReason = null;
    private String screenCaptureStatusShortText = null;
    private String screenCaptureStatusLongText = null;
    /**
     * One-shot request to refresh detection; it is set by requestForceYoloRefresh and
     * resetFrameRecognitionCaches, read by the pre-skip check and cleared atomically by
     * consumeForceYoloRefresh.
     */
    private final AtomicBoolean forceYoloRefresh = new AtomicBoolean(false);
    /**
     * One capture pass, posted on the frame worker thread; every path that passes the busy gate
     * ends by posting the next pass, so the loop stops only when postNextFrameCapture declines to
     * post.
     */
    private Runnable frameCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            // The interval is computed before the busy gate so that a pass which finds another
            // pass running can still reschedule itself.
            final long frameInterval = resolveFrameIntervalMs();
            // If a pass is already running, this one reschedules and returns before the try block;
            // the finally below is skipped so it can't clear the flag owned by the running pass.
            if (!frameProcessing.compareAndSet(false, true)) {
                postNextFrameCapture(frameInterval);
                return;
            }

            try {
                // Stamped before any early return, so the monitor sees an attempt even when the
                // pass is skipped for pause, auth or scheduling.
                lastFrameAttemptMs = System.currentTimeMillis();
                // A pending manual reset is applied first, even while paused, so the reset is not
                // lost when isRunning is false.
                performManualResetIfPending();
                // When paused, the finally still posts the next pass, so the loop keeps polling
                // and resumes as soon as isRunning turns true again.
                if (!isRunning) return;
                // Returning here still reaches the finally, but postNextFrameCapture refuses to
                // post while authBlocked is set, so an auth block ends the loop until something
                // posts a new pass.
                if (authBlocked) return;

                YoloCaptureScheduler scheduler = framePipelineCoordinator.getYoloCaptureScheduler();
                scheduler.updatePreset(getRecognitionEfficiencyPreset());

                // lastDetectedCardCount starts at -1, so before any detection this is false, just
                // as it is after a detection of zero cards.
                boolean hasDetectedCards = lastDetectedCardCount > 0;
                boolean hasCache = framePipelineCoordinator.hasCachedDetectionsForScheduler();
                boolean forceRefresh = forceYoloRefresh.get();
                // The scheduler can skip the whole pass before any image is pulled, based on the
                // attempt time, whether cards or cached detections exist and whether a forced
                // refresh is pending.
                if (scheduler.shouldPreSkip(lastFrameAttemptMs, hasDetectedCards, hasCache, forceRefresh)) return;

                // No reader means capture is not set up or was torn down; the debug trace is
                // throttled and the stall check still runs so a long gap gets reported.
                if (mImageReader == null) {
                    maybeLogCaptureDebug("frame_skip", "imageReader=null");
                    handleFrameStallIfNeeded();
                    return;
                }
                // acquireLatestImage returns the newest frame and drops older queued ones, or null
                // when no new frame arrived since the last pass.
                Image image = mImageReader.acquireLatestImage();
                if (image == null) {
                    onNullFrame("acquireLatestImage=null");
                    handleFrameStallIfNeeded();
                    return;
                }
                try {
                    // The bitmap is kept in a field rather than a local so that the outer finally
                    // can recycle whatever bitmap is current, even after an exception.
                    OcrBitmap = ImageUtils.imageToBitmap(image);
                    if (OcrBitmap == null) {
                        screenCaptureMonitorCoordinator.onImagePlaneCopied(null);
                        onNullFrame("imageToBitmap=null");
                        // A failed conversion is recorded as an invalid result, which the
                        // scheduler can use when it sets the next interval.
                        scheduler.recordInvalidResult(System.currentTimeMillis());
                        return;
                    }
                    // Recovery is signalled and the success time stamped before the bitmap goes to
                    // the monitor and pipeline, so a later pipeline exception still counts this
                    // frame as captured.
                    onFrameRecovered();
                    lastFrameOkMs = System.currentTimeMillis();
                    screenCaptureMonitorCoordinator.onImagePlaneCopied(OcrBitmap);

                    // 委托给 FramePipelineCoordinator 处理
                    OcrBitmap = framePipelineCoordinator.processCapturedBitmap(OcrBitmap);
                } finally {
                    // Closing the Image hands its buffer back to the ImageReader; without it,
                    // acquired images pile up until the reader's maxImages limit makes further
                    // acquires fail.
                    image.close();
                }
            } catch (Throwable t) {
                // Any Throwable, including errors from native detection, is logged and reported
                // instead of killing the worker thread, and the finally keeps the loop going.
                Log.e(LOGTAG, "frame capture loop failed", t);
                screenCaptureMonitorCoordinator.reportIssue("frame_capture_loop_exception", t.getClass().getSimpleName() + ":" + t.getMessage(), t);
            } finally {
                // recycleBitmap skips null, already recycled and ImageUtils-managed bitmaps;
                // clearing the field afterwards keeps the next pass from touching a recycled
                // bitmap.
                recycleBitmap(OcrBitmap);
                OcrBitmap = null;
                // The busy flag is released before the next pass is posted, so that pass can't
                // find it still set.
                frameProcessing.set(false);
                // The interval is resolved again because the scheduler may have changed it during
                // this pass, for example after recordInvalidResult.
                postNextFrameCapture(resolveFrameIntervalMs());
            }
        }
    };
    /**
     * -1 and the empty path mean not loaded yet, so the first updateAiConfig call with any real
     * value counts as a change and loads a model.
     */
    private int cachedCpuOrgpu = -1;
    private int cachedAiModel = -1;
    private int cachedModelPlatform = -1;
    private String cachedLocalModelDirectoryPath = "";
    /**
     * True only when the last config change both loaded the model and got a successful
     * yoloAPI.Init; a call that finds nothing changed leaves it as it was.
     */
    private boolean aiModelLoaded = false;
    private boolean aiComponentsInitialized = false;
    /**
     * Volatile because a request may come from another thread while the frame worker reads it at
     * the start of each pass.
     */
    private volatile boolean pendingManualReset = false;
    private boolean multiFloatingActive = false;
    private boolean smallWindowsInitialized = false;

    void setFlutterChannelManagerForLifecycle(FlutterChannelManager manager) {
        flutterChannelManager = manager;
    }

    FlutterChannelManager getFlutterChannelManagerForLifecycle() {
        return flutterChannelManager;
    }

    void setAnalysisAuthRenewSchedulerForLifecycle(AnalysisAuthRenewScheduler scheduler) {
        analysisAuthRenewScheduler = scheduler;
    }

    AnalysisAuthRenewScheduler getAnalysisAuthRenewSchedulerForLifecycle() {
        return analysisAuthRenewScheduler;
    }

    public void setCachedDisplayMetricsForLifecycle(DisplayMetrics metrics) {
        cachedDisplayMetrics = metrics;
    }

    void setContextForLifecycle(Context ctx) {
        context = ctx;
    }

    void setCurrentModeProfileForLifecycle(ModeProfile profile) {
        currentModeProfile = profile;
    }

    void updateAiConfigForLifecycle(int aiModel, int cpuOrgpu) {
        updateAiConfig(aiModel, cpuOrgpu);
    }

    void ensureAiComponentsInitializedForLifecycle() {
        ensureAiComponentsInitialized();
    }

    void initFrameWorkerForLifecycle() {
        initFrameWorker();
    }

    void postNextFrameCaptureForLifecycle(long delayMs) {
        postNextFrameCapture(delayMs);
    }

    void shutdownFrameWorkerForLifecycle() {
        shutdownFrameWorker();
    }

    void setParamsForLifecycle(String value) {
        params = value;
    }

    void setMediaProjectionManagerForLifecycle(MediaProjectionManager manager) {
        mediaProjectionManager = manager;
    }

    void setMediaProjectionForLifecycle(MediaProjection projection) {
        mMediaProjection = projection;
    }

    MediaProjection getMediaProjectionForLifecycle() {
        return mMediaProjection;
    }

    VirtualDisplay getVirtualDisplayForLifecycle() {
        return mVirtualDisplay;
    }

    ImageReader getImageReaderForLifecycle() {
        return mImageReader;
    }

    /**
     * Tears down the capture objects when the projection stops: the virtual display is released
     * before the reader is closed so nothing is still drawing into the reader's surface when it
     * goes away.
     */
    public void clearScreenCapturePipelineForProjectionStop() {
        VirtualDisplay display = mVirtualDisplay;
        if (display != null) {
            try {
                // Release and close errors are ignored so that the references below are cleared
                // even if the platform object is already dead.
                display.release();
            } catch (Throwable ignored) {
            }
            // The setters are used instead of direct assignment so the change goes through the
            // screen-capture debug trace.
            setVirtualDisplay(null);
        }
        ImageReader reader = mImageReader;
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
            setImageReader(null);
        }
        // Only the references are dropped; the MediaProjection object is not stopped here, and its
        // callback reference is cleared without being unregistered.
        mMediaProjection = null;
        mediaProjectionCallback = null;
        try {
            // The overlay actions are notified last, after every reference is already null, so
            // anything they query sees the pipeline as gone.
            FloatWindowActions.onScreenCapturePipelineCleared();
        } catch (Throwable ignored) {
        }
    }

    boolean isSmallWindowsInitializedForLifecycle() {
        return smallWindowsInitialized;
    }

    @NonNull
    String getServiceLogTag() {
        return LOGTAG;
    }

    void setSmallWindowsInitializedForLifecycle(boolean initialized) {
        smallWindowsInitialized = initialized;
    }

    void setSmallWindowsManagerForLifecycle(SmallFloatWindowsManager manager) {
        smallWindowsManager = manager;
    }

    void setMultiFloatingActiveForLifecycle(boolean active) {
        multiFloatingActive = active;
    }

    /**
     * super.onStartCommand can only be called from inside this class, so this bridge gives the
     * lifecycle coordinator access to the default result.
     */
    int callSuperOnStartCommandForLifecycle(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void clearOcrCallbacksForLifecycle() {
        // A null token removes every pending callback and message on the OCR handler, not only the
        // OCR runnable.
        if (ocrHandler != null) ocrHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Removes the overlay only when both the view and the window manager exist, and clears the
     * view so a second call does nothing.
     */
    void removeFloatWindowForLifecycle() {
        if (floatView != null && windowManager != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    void hideWarningToastForLifecycle() {
        if (warningToastManager != null) {
            warningToastManager.hide(windowManager);
        }
    }

    /**
     * The flag is set before the queue is cleared so that runOnMainThread and
     * postToMainThreadDelayed refuse new work while pending work is removed.
     */
    void beginShutdownForLifecycle() {
        serviceShuttingDown = true;
        try {
            // A null token clears every pending runnable on the main handler, including delayed
            // ones from postToMainThreadDelayed.
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {}
    }

    void destroyFlutterChannelManagerForLifecycle() {
        if (flutterChannelManager != null) {
            flutterChannelManager.destroy();
            flutterChannelManager = null;
        }
    }

    void clearSmallWindowsForLifecycle() {
        if (smallWindowsManager != null) {
            try {
                smallWindowsManager.removeAll();
            } catch (Throwable ignored) {}
        }
        // Reset even when removeAll throws, so calculation results stop being sent to small
        // windows.
        multiFloatingActive = false;
    }

    void resetWakuangObservationForLifecycle() {
        ocrObservationCoordinator.resetWakuangRoleObservationState();
    }

    void clearUiReferencesForLifecycle() {
        gameDataDisplayManager = null;
        floatingUiCoordinator.clearUiReferences();
    }

    public boolean isServiceShuttingDownForLifecycle() {
        return serviceShuttingDown;
    }

    void setAuthBlockedForLifecycle(boolean blocked) {
        authBlocked = blocked;
    }

    void clearFlutterCalcInFlightForLifecycle() {
        flutterCalcInFlight.set(false);
    }

    public ModeProfile getModeProfile() {
        return currentModeProfile;
    }

    /**
     * Equal sides count as portrait, for example 1080x1080 returns true; before the screen size
     * setters run, both are 0 and this is also true.
     */
    public boolean isPortrait() {
        return getScreenHeight() >= getScreenWidth();
    }

    public void setWindowManager(WindowManager wm) {
        this.windowManager = wm;
    }

    public WindowManager getWindowManagerInstance() {
        return this.windowManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public View getFloatView() {
        return floatView;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * Both density setters do nothing when UiMetrics has no instance, and the density getters then
     * fall back to 160 dpi and 1.0.
     */
    public void setScreenDensity(int screenDensity) {
        if (UiMetrics.get() != null)
            UiMetrics.get().setDensityDpi(screenDensity);
    }

    public void setScreenDensityFactor(float screenDensityFactor) {
        if (UiMetrics.get() != null)
            UiMetrics.get().setDensity(screenDensityFactor);
    }

    public void setScreenWidth(int screenWidth) {
        this.mScreenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.mScreenHeight = screenHeight;
    }

    public void setFloatWindowLayoutParam(WindowManager.LayoutParams floatWindowLayoutParam) {
        this.floatWindowLayoutParam = floatWindowLayoutParam;
    }

    public void setFloatView(View floatView) {
        this.floatView = floatView;
    }

    public void setBinding(FloatingLayoutBinding binding) {
        floatingUiCoordinator.setBinding(binding);
    }

    public void setBinding2(FloatingLayout2Binding binding2) {
        floatingUiCoordinator.setBinding2(binding2);
    }

    public void setBindingRotated(LayoutFloatRotatedBinding bindingRotated) {
        floatingUiCoordinator.setBindingRotated(bindingRotated);
    }

    public void setBindingRotated2(LayoutFloatRotated2Binding bindingRotated2) {
        floatingUiCoordinator.setBindingRotated2(bindingRotated2);
    }

    public WindowManager.LayoutParams obtainFloatWindowLayoutParam() {
        return this.floatWindowLayoutParam;
    }

    public void safeUpdateFloatViewLayout() {
        floatingUiCoordinator.safeUpdateFloatViewLayout();
    }

    public boolean isSetting() {
        return isSetting;
    }

    public void setSetting(boolean setting) {
        isSetting = setting;
    }

    /**
     * Declared after its accessors; it is read and written only through isSetting and setSetting
     * here.
     */
    private boolean isSetting = false;

    public boolean isPopWindow() {
        return isPopWindow;
    }

    public void setPopWindow(boolean popWindow) {
        isPopWindow = popWindow;
    }

    private boolean isPopWindow = false;

    /**
     * Volatile because lifecycle code sets it on one thread while the frame worker reads it; it
     * stops both the current pass and rescheduling.
     */
    private volatile boolean authBlocked = false;
    // 运行状态
    private boolean isRunning = true;

    /**
     * 当前牌局 ID，首次计算前为 null。
     */
    private String GameLocalId = null;

    // 最近一帧 YOLO 检测到的牌数，-1 表示尚未检测过
    private int lastDetectedCardCount = -1;

    /**
     * Created once with the service and reused for every game, including the base hint shown after
     * a manual reset.
     */
    private final PreGameHandHintManager preGameHandHintManager = new PreGameHandHintManager(3);

    /**
     * Last time AI components were ensured, kept for the runtime session coordinator's throttled
     * initialisation.
     */
    private long lastEnsureAiMs = 0L;

    public PreGameHandHintManager getPreGameHandHintManager() {
        return preGameHandHintManager;
    }

    public FloatingLayoutBinding getBinding() {
        return floatingUiCoordinator.getBinding();
    }

    public FloatingLayout2Binding getBinding2() {
        return floatingUiCoordinator.getBinding2();
    }

    public LayoutFloatRotatedBinding getBindingRotated() {
        return floatingUiCoordinator.getBindingRotated();
    }

    public LayoutFloatRotated2Binding getBindingRotated2() {
        return floatingUiCoordinator.getBindingRotated2();
    }

    public static BindingFacade getCachedBindingAdapter() {
        return FloatingUiCoordinator.getCachedBindingAdapter();
    }

    public static void setCachedBindingAdapter(BindingFacade adapter) {
        FloatingUiCoordinator.setCachedBindingAdapter(adapter);
    }

    public WindowManager.LayoutParams getFloatWindowLayoutParam() {
        return floatWindowLayoutParam;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public int getLayoutType() {
        // Resolved once and then cached, unless setLayoutType has already replaced the -1
        // sentinel.
        if (layoutType == -1) {
            // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps; older releases use TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
        return layoutType;
    }

    /**
     * 获取屏幕密度（从 UiMetrics 缓存）
     */
    public int getScreenDensity() {
        // 160 dpi is Android's baseline density, the same one that gives the density factor of 1.0
        // used below.
        return UiMetrics.get() == null ? 160 : UiMetrics.get().getDensityDpi();
    }

    /**
     * 获取屏幕密度因子（从 UiMetrics 缓存）
     */
    public float getScreenDensityFactor() {
        return UiMetrics.get() == null ? 1.0f : UiMetrics.get().getDensity();
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public ImageReader getImageReader() {
        return mImageReader;
    }

    /**
     * 设置ImageReader引用
     */
    public void setImageReader(ImageReader imageReader) {
        // The field is assigned before the trace so that isImageReaderSurfaceValid checks the new
        // reader rather than the old one.
        this.mImageReader = imageReader;
        debugScreenCapture("image_reader_ref", imageReader == null ? "cleared" : "size=" + imageReader.getWidth() + "x" + imageReader.getHeight() + ", surfaceValid=" + isImageReaderSurfaceValid());
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public VirtualDisplay getVirtualDisplay() {
        return mVirtualDisplay;
    }

    public void setVirtualDisplay(VirtualDisplay virtualDisplay) {
        this.mVirtualDisplay = virtualDisplay;
        debugScreenCapture("virtual_display_ref", virtualDisplay == null ? "cleared" : "attached");
    }

    public void applyLayout() {
        floatingUiCoordinator.applyLayout();
    }

    public class LocalBinder extends Binder {
        /**
         * Gives bound clients in this process direct access to the running service instance.
         */
        NewFloatingWindowService getService() {
            return NewFloatingWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset on create so an instance can't keep refusing main-thread work from an earlier
        // shutdown.
        serviceShuttingDown = false;
        // Start time for getServiceRuntimeMsForScreenCaptureMonitor, which returns -1 until this
        // is set.
        serviceCreatedAtMs = System.currentTimeMillis();
        serviceLifecycleCoordinator.onCreate();
    }

    /* ================== 帧采集管线 ================== */

    private long resolveFrameIntervalMs() {
        // The preset is pushed into the scheduler before it is asked for an interval, so a preset
        // change takes effect on the next delay.
        try {
            framePipelineCoordinator.getYoloCaptureScheduler().updatePreset(getRecognitionEfficiencyPreset());
            return framePipelineCoordinator.getYoloCaptureScheduler().nextIntervalMs();
        } catch (Throwable ignored) {
        }
        // Reached only when the scheduler throws, which gives a fixed 250 ms cadence instead of
        // stopping the loop.
        return FRAME_INTERVAL_MS;
    }

    private void handleFrameStallIfNeeded() {
        screenCaptureMonitorCoordinator.handleFrameStallIfNeeded();
    }

    private void postNextFrameCapture(long delayMs) {
        Handler handler = frameWorkerHandler;
        // A null handler means the worker was never started or was shut down; together with
        // authBlocked, these are the only two things that stop the loop.
        if (handler == null || authBlocked) return;
        handler.postDelayed(frameCaptureRunnable, delayMs);
    }

    /* ================== AI 组件与 Flutter 调用 ================== */

    public synchronized void ensureAiComponentsInitialized() {
        // Synchronized on the service, so it can't interleave with updateAiConfig while models are
        // swapped.
        SessionManager.showAIVisible();
        runtimeSessionCoordinator.ensureAiComponentsInitialized();
    }

    private boolean blackFrameEnabled() {
        return SessionManager.blackFrameEnabled();
    }

    public void ensureAiComponentsInitializedThrottled() {
        runtimeSessionCoordinator.ensureAiComponentsInitializedThrottled();
    }

    public void callFlutterMethod(int round, int len, Object content, Object history) {
        // 获取FlutterChannelManager实例
        if (flutterChannelManager == null) {
            // Both dependencies are created on demand, so a calculation can be sent before the
            // lifecycle code has set them.
            flutterChannelManager = FlutterChannelManager.getInstance(this);
        }
        // 确保 GameDataDisplayManager 已初始化
        if (gameDataDisplayManager == null) {
            gameDataDisplayManager = new GameDataDisplayManager(this);
        }

        // params is passed through unchanged and may still be null if the lifecycle code never set
        // it.
        flutterChannelManager.calculate(round, len, content, history, params, new FlutterChannelManager.FlutterCalculateCallback() {
            @Override
            public void onSuccess(Object result) {
                // The bridge may call back on any thread, so both callbacks hop to the main
                // thread; while shutting down they are dropped, which leaves flutterCalcInFlight
                // set until shutdownFrameWorker clears it.
                runOnMainThread(() -> onFlutterCalculationSuccess(result));
            }

            @Override
            public void onError(String errorCode, String errorMessage, Object errorDetails) {
                runOnMainThread(() -> onFlutterCalculationError(errorCode, errorMessage, errorDetails));
            }
        });
    }

    public void requestManualReset() {
        runtimeSessionCoordinator.requestManualReset();
    }

    private void performManualResetIfPending() {
        runtimeSessionCoordinator.performManualResetIfPending();
    }

    public synchronized void updateAiConfig(Integer aiModel, Integer cpuOrgpu) {
        // Null arguments keep the cached values, so a caller can change only the model or only the
        // device choice.
        boolean changed = false;
        // The Integer is unboxed against the int cache, so the comparison is by value and not by
        // reference.
        if (aiModel != null && aiModel != cachedAiModel) {
            cachedAiModel = aiModel;
            SessionManager.INSTANCE.setAiModel(aiModel);
            changed = true;
        }
        if (cpuOrgpu != null && cpuOrgpu != cachedCpuOrgpu) {
            cachedCpuOrgpu = cpuOrgpu;
            SessionManager.INSTANCE.setCpuOrgpu(cpuOrgpu);
            changed = true;
        }
        // Platform and local directory are read from the session on every call, so changes there
        // also trigger a reload even when both arguments match the cache.
        try {
            int newModelPlatform = SessionManager.modelPlatformSafe();
            if (newModelPlatform != cachedModelPlatform) {
                cachedModelPlatform = newModelPlatform;
                changed = true;
            }

            String newLocalPath = SessionManager.localModelDirectoryPathSafe();
            if (!newLocalPath.equals(cachedLocalModelDirectoryPath)) {
                cachedLocalModelDirectoryPath = newLocalPath;
                changed = true;
            }
        } catch (Throwable ignored) {
        }
        // Nothing is reloaded unless at least one of the four inputs changed; repeated calls with
        // the same values are cheap.
        if (!changed) return;
        // Platforms outside 1 to 7 fall back to 1, for example 0 or 9 both become 1 and load the
        // yolo_n model.
        int safeModelPlatform = (cachedModelPlatform < 1 || cachedModelPlatform > 7) ? 1 : cachedModelPlatform;
        // Both steps always run, even when loading the model fails, and the loaded flag needs both
        // to succeed.
        boolean modelLoaded = loadConfiguredModel(safeModelPlatform);
        boolean yoloInitOk = yoloAPI.Init();
        aiModelLoaded = modelLoaded && yoloInitOk;
    }

    private boolean loadConfiguredModel(int safeModelPlatform) {
        String modelCode = resolveModelCode(safeModelPlatform);
        // Local files are tried only when a directory is configured; resolveModelCode never
        // returns an empty code for the shown cases.
        if (!cachedLocalModelDirectoryPath.isEmpty() && !modelCode.isEmpty()) {
            String paramPath = cachedLocalModelDirectoryPath + "/" + modelCode + ".param";
            String binPath = cachedLocalModelDirectoryPath + "/" + modelCode + ".bin";
            File paramFile = new File(paramPath);
            File binFile = new File(binPath);
            // Both files must exist; with directory D and platform 3 the paths are D/zzhi_s.param
            // and D/zzhi_s.bin, otherwise the bundled assets are used.
            if (paramFile.exists() && binFile.exists()) {
                return yolov8ncnn.loadModelFromPaths(paramPath, binPath, cachedAiModel, cachedCpuOrgpu, safeModelPlatform);
            }
        }
        return yolov8ncnn.loadModel(getAssets(), cachedAiModel, cachedCpuOrgpu, safeModelPlatform);
    }

    private String resolveModelCode(int safeModelPlatform) {
        switch (safeModelPlatform) {
            // Maps each clamped platform number to its model file base name; the default branch
            // covers platform 1.
            case 7:
                return "yolo_s";
            case 6:
                return "kaiyuan";
            case 5:
                return "jl";
            case 4:
                return "hule_bb";
            case 3:
                return "zzhi_s";
            case 2:
                return "hali_s";
            default:
                return "yolo_n";
        }
    }

    /**
     * 获取当前游戏数据
     */
    public DouDiZhuGameData getGameData() {
        return douDiZhuGameData;
    }

    public AiRuntimeBridge getAiRuntimeBridge() {
        return aiRuntimeBridge;
    }

    public void notifyAiRuntimeOcrHit(@Nullable DouDiZhuGameData gameData, boolean rateHit,
                                      @Nullable String bestAction, @Nullable List<String> hands) {
        aiRuntimeEventCoordinator.notifyOcrHit(gameData, rateHit, bestAction, hands);
    }

    private void notifyAiRuntimeSessionChanged() {
        aiRuntimeEventCoordinator.notifySessionChanged();
    }

    private void notifyAiRuntimeVisibilityChanged(boolean visible) {
        aiRuntimeEventCoordinator.notifyVisibilityChanged(visible);
    }

    private void notifyAiRuntimeGameReset(@Nullable String source, @Nullable String nextGameKey,
                                          @Nullable DouDiZhuGameData gameData) {
        aiRuntimeEventCoordinator.notifyGameReset(source, nextGameKey, gameData);
    }

    public void notifyAiRuntimeOcrBlocksObserved(@Nullable DouDiZhuGameData gameData,
                                                 @Nullable List<OcrPlayHintDetector.OcrTextBlock> blocks) {
        aiRuntimeEventCoordinator.notifyOcrBlocksObserved(gameData, blocks);
    }

    void notifyAiRuntimeOcrBlocksObservedFromOcrObservation(@Nullable DouDiZhuGameData gameData,
                                                            @Nullable List<OcrPlayHintDetector.OcrTextBlock> blocks) {
        notifyAiRuntimeOcrBlocksObserved(gameData, blocks);
    }

    @Nullable
    TextRecognizer getTextRecognizerForLifecycle() {
        return recognizer;
    }

    void setTextRecognizerForLifecycle(@Nullable TextRecognizer textRecognizer) {
        recognizer = textRecognizer;
    }

    void registerMediaProjectionCallbackIfNeededForLifecycle() {
        registerMediaProjectionCallbackIfNeeded();
    }

    void unregisterMediaProjectionCallbackIfNeededForLifecycle() {
        unregisterMediaProjectionCallbackIfNeeded();
    }

    /**
     * 从 gameKey 的第二段（按 "_" 分隔，至少三段）解析预期初始手牌张数。
     * 返回 0 表示无法解析。
     */
    private int extractExpectedHandCountFromGameKey() {
        try {
            String gk = SessionManager.gameKeyRuntimeSafe();
            if (gk == null || gk.isEmpty()) return 0;
            String[] parts = gk.split("_");
            // For a key "a_17_b" this returns 17; "a_17" has only two parts and gives 0, and a
            // non-numeric second part throws NumberFormatException, which is caught and also gives
            // 0.
            if (parts.length >= 3) {
                return Integer.parseInt(parts[1]);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Refreshes the cached metrics first so the overlay handler below reads the new size
            // and density.
            cachedDisplayMetrics = getResources().getDisplayMetrics();
        } catch (Throwable ignored) {
        }

        try {
            // Overlay adjustments are wrapped so a failure is logged without breaking the
            // service's configuration callback.
            FloatWindowActions.handleConfigurationChanged(this);
        } catch (Throwable t) {
            Log.e(LOGTAG, "onConfigurationChanged failed", t);
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        // Filled lazily; if resources can't be read, a blank DisplayMetrics with density 1 is
        // cached and returned from then on.
        if (cachedDisplayMetrics == null) {
            try {
                cachedDisplayMetrics = getResources().getDisplayMetrics();
            } catch (Throwable ignored) {
                cachedDisplayMetrics = new DisplayMetrics();
                cachedDisplayMetrics.density = 1;
                cachedDisplayMetrics.scaledDensity = 1f;
            }
        }
        return cachedDisplayMetrics;
    }

    private void initFrameWorker() {
        // Idempotent: a second call keeps the existing thread and handler rather than starting
        // another looper.
        if (frameWorkerThread != null) return;
        frameWorkerThread = new HandlerThread("ocr-frame-worker");
        frameWorkerThread.start();
        frameWorkerHandler = new Handler(frameWorkerThread.getLooper());
    }

    private void shutdownFrameWorker() {
        // Pending passes are removed and the handler is cleared first, so a pass still running
        // sees a null handler in its finally and does not reschedule.
        if (frameWorkerHandler != null) {
            frameWorkerHandler.removeCallbacksAndMessages(null);
            frameWorkerHandler = null;
        }
        if (frameWorkerThread != null) {
            // quitSafely stops the looper after messages that are already due; since callbacks
            // were just removed, only a pass already running can still finish.
            frameWorkerThread.quitSafely();
            frameWorkerThread = null;
        }
        // Both gates are reset so that a restarted worker and the next calculation are not blocked
        // by a pass or call that never completed.
        frameProcessing.set(false);
        flutterCalcInFlight.set(false);
    }

    void runOnMainThread(Runnable action) {
        // Null actions and anything submitted during shutdown are dropped without any notice to
        // the caller.
        if (action == null || serviceShuttingDown) return;
        // On the main thread the action runs immediately and synchronously; from any other thread
        // it is queued behind pending main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public void postToMainThread(Runnable action) {
        runOnMainThread(action);
    }

    public void postToMainThreadDelayed(Runnable action, long delayMs) {
        if (action == null || serviceShuttingDown) return;
        // Negative delays are clamped to zero, so -50 behaves like an immediate post.
        long safeDelay = Math.max(0L, delayMs);
        mainHandler.postDelayed(action, safeDelay);
    }

    public boolean isScreenCaptureDebugEnabled() {
        return Log.isDebug();
    }

    public void debugScreenCapture(@NonNull String stage, @NonNull String detail) {
        isScreenCaptureDebugEnabled();
    }

    private void maybeLogCaptureDebug(@NonNull String stage, @NonNull String detail) {
        if (!isScreenCaptureDebugEnabled()) return;
        long now = System.currentTimeMillis();
        // lastCaptureDebugLogMs starts at 0, so the first trace always passes; with calls at t,
        // t+400 and t+1000 ms, only the first and last trace.
        if (now - lastCaptureDebugLogMs < CAPTURE_DEBUG_LOG_INTERVAL_MS) return;
        lastCaptureDebugLogMs = now;
        debugScreenCapture(stage, detail);
    }

    private void onNullFrame(@NonNull String detail) {
        screenCaptureMonitorCoordinator.onNullFrame(detail);
    }

    private void onFrameRecovered() {
        screenCaptureMonitorCoordinator.onFrameRecovered();
    }

    private boolean isImageReaderSurfaceValid() {
        try {
            // Any exception from the surface check counts as invalid, so this never throws to the
            // debug trace that calls it.
            return mImageReader != null && mImageReader.getSurface() != null && mImageReader.getSurface().isValid();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String buildScreenCaptureStateSnapshot() {
        return screenCaptureMonitorCoordinator.buildScreenCaptureStateSnapshot();
    }

    private void registerMediaProjectionCallbackIfNeeded() {
        screenCaptureMonitorCoordinator.registerMediaProjectionCallbackIfNeeded();
    }

    private void unregisterMediaProjectionCallbackIfNeeded() {
        screenCaptureMonitorCoordinator.unregisterMediaProjectionCallbackIfNeeded();
    }

    public String getScreenCaptureNoStartHint() {
        return screenCaptureMonitorCoordinator.getScreenCaptureNoStartHint();
    }

    @NonNull
    String getScreenCaptureStateSnapshotForTelemetry() {
        return buildScreenCaptureStateSnapshot();
    }

    boolean isAiComponentsInitializedForRuntimeSession() {
        return aiComponentsInitialized;
    }

    void setAiComponentsInitializedForRuntimeSession(boolean initialized) {
        aiComponentsInitialized = initialized;
    }

    void applyAiRuntimeSessionComponents(@Nullable TextRecognizer textRecognizer,
                                         @Nullable OcrPlayHintDetector playHintDetector,
                                         @Nullable AiRuntimeBridge bridge) {
        recognizer = textRecognizer;
        ocrPlayHintDetector = playHintDetector;
        aiRuntimeBridge = bridge;
    }

    @Nullable
    Handler getOcrHandlerForRuntimeSession() {
        return ocrHandler;
    }

    @Nullable
    Runnable getOcrRunnableForRuntimeSession() {
        return ocrObservationCoordinator.getOcrRunnable();
    }

    @Nullable
    Handler getOcrHandlerForOcrObservation() {
        return ocrHandler;
    }

    @Nullable
    OcrPlayHintDetector getOcrPlayHintDetectorForOcrObservation() {
        return ocrPlayHintDetector;
    }

    @Nullable
    DouDiZhuGameData getCurrentGameDataForOcrObservation() {
        return douDiZhuGameData;
    }

    long getLastEnsureAiMsForRuntimeSession() {
        return lastEnsureAiMs;
    }

    void setLastEnsureAiMsForRuntimeSession(long value) {
        lastEnsureAiMs = value;
    }

    boolean isPendingManualResetForRuntimeSession() {
        return pendingManualReset;
    }

    void setPendingManualResetForRuntimeSession(boolean value) {
        pendingManualReset = value;
    }

    void notifyAiRuntimeSessionChangedFromRuntimeSession() {
        notifyAiRuntimeSessionChanged();
    }

    void notifyAiRuntimeVisibilityChangedFromRuntimeSession(boolean visible) {
        notifyAiRuntimeVisibilityChanged(visible);
    }

    void notifyAiRuntimeGameResetFromRuntimeSession(@Nullable String source,
                                                    @Nullable String nextGameKey,
                                                    @Nullable DouDiZhuGameData gameData) {
        notifyAiRuntimeGameReset(source, nextGameKey, gameData);
    }

    void applyManualResetUiForRuntimeSession() {
        // The three UI steps are wrapped separately so one failing step does not stop the others.
        runOnMainThread(() -> {
            try {
                BindingFacade ma = getCachedBindingAdapter();
                if (ma != null && gameDataDisplayManager != null) {
                    gameDataDisplayManager.applyStartedState(false, ma);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (preGameHandHintManager != null) {
                    preGameHandHintManager.showBaseHint(this);
                }
            } catch (Throwable ignored) {
            }
            // Small windows are cleared with an empty player list only while multi-window mode is
            // active.
            try {
                if (multiFloatingActive && smallWindowsManager != null) {
                    smallWindowsManager.updateSmallWindowPlayers(new ArrayList<>());
                }
            } catch (Throwable ignored) {
            }
        });
    }

    boolean isRunningForScreenCaptureMonitor() {
        return isRunning;
    }

    long getServiceRuntimeMsForScreenCaptureMonitor() {
        // Returns -1 before onCreate has stamped the creation time, and never a negative runtime
        // afterwards.
        if (serviceCreatedAtMs <= 0L) return -1L;
        return Math.max(0L, System.currentTimeMillis() - serviceCreatedAtMs);
    }

    boolean isAppInForegroundForScreenCaptureMonitor() {
        try {
            // Scans running processes for one whose name equals the package name; any failure or
            // missing data answers false.
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return false;
            String pkgName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo proc : list) {
                // The first matching process decides the result; later entries with the same name
                // are not checked.
                if (proc != null && TextUtils.equals(pkgName, proc.processName)) {
                    // Visible and perceptible processes also count, so a process that only shows
                    // an overlay can pass as foreground.
                    return proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            || proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    boolean isAuthBlockedForScreenCaptureMonitor() {
        return authBlocked;
    }

    long getLastFrameOkMsForScreenCaptureMonitor() {
        return lastFrameOkMs;
    }

    void setLastFrameOkMsForScreenCaptureMonitor(long value) {
        lastFrameOkMs = value;
    }

    long getLastFrameAttemptMsForScreenCaptureMonitor() {
        return lastFrameAttemptMs;
    }

    long getConsecutiveNullFramesForScreenCaptureMonitor() {
        return consecutiveNullFrames;
    }

    void setConsecutiveNullFramesForScreenCaptureMonitor(long value) {
        consecutiveNullFrames = value;
    }

    long getLastCaptureDebugLogMsForScreenCaptureMonitor() {
        return lastCaptureDebugLogMs;
    }

    void setLastCaptureDebugLogMsForScreenCaptureMonitor(long value) {
        lastCaptureDebugLogMs = value;
    }

    Boolean getLastRecordIconStateForScreenCaptureMonitor() {
        return lastRecordIconState;
    }

    void setLastRecordIconStateForScreenCaptureMonitor(@Nullable Boolean value) {
        lastRecordIconState = value;
    }

    String getLastRecordIconReasonForScreenCaptureMonitor() {
        return lastRecordIconReason;
    }

    void setLastRecordIconReasonForScreenCaptureMonitor(@Nullable String value) {
        lastRecordIconReason = value;
    }

    String getScreenCaptureStatusShortTextForScreenCaptureMonitor() {
        return screenCaptureStatusShortText;
    }

    String getScreenCaptureStatusLongTextForScreenCaptureMonitor() {
        return screenCaptureStatusLongText;
    }

    void setScreenCaptureStatusTextForScreenCaptureMonitor(@Nullable String shortText,
                                                           @Nullable String longText) {
        screenCaptureStatusShortText = shortText;
        screenCaptureStatusLongText = longText;
    }

    MediaProjection getMediaProjectionForScreenCaptureMonitor() {
        return mMediaProjection;
    }

    VirtualDisplay getVirtualDisplayForScreenCaptureMonitor() {
        return mVirtualDisplay;
    }

    ImageReader getImageReaderForScreenCaptureMonitor() {
        return mImageReader;
    }

    Handler getMainHandlerForScreenCaptureMonitor() {
        return mainHandler;
    }

    MediaProjection.Callback getMediaProjectionCallbackForScreenCaptureMonitor() {
        return mediaProjectionCallback;
    }

    void setMediaProjectionCallbackForScreenCaptureMonitor(MediaProjection.Callback value) {
        mediaProjectionCallback = value;
    }

    boolean isImageReaderSurfaceValidForScreenCaptureMonitor() {
        return isImageReaderSurfaceValid();
    }

    private void updateRecordIconOnMain(boolean running) {
        screenCaptureMonitorCoordinator.updateRecordIconOnMain(running);
    }

    private void updateRecordIconOnMain(boolean running, @Nullable String reason) {
        screenCaptureMonitorCoordinator.updateRecordIconOnMain(running, reason);
    }

    public void reportScreenCaptureIssue(
            @NonNull String code,
            @NonNull String message,
            @Nullable Throwable throwable
    ) {
        screenCaptureMonitorCoordinator.reportIssue(code, message, throwable);
    }

    void updateWarningToastOnMain(boolean show) {
        // The state is compared and recorded before posting, so repeated identical requests post
        // nothing; the record changes even if shutdown later drops the posted action.
        if (lastWarningToastState == (show ? 1 : 0)) return;
        // The check and the write are separate, so two threads asking at once can both pass the
        // check and post.
        lastWarningToastState = show ? 1 : 0;
        runOnMainThread(() -> {
            try {
                if (warningToastManager == null) return;
                if (show) {
                    warningToastManager.show(context, windowManager);
                } else {
                    warningToastManager.hide(windowManager);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        // Bitmaps that ImageUtils manages for reuse are left alone; recycling them would break
        // later frames that reuse the same buffer.
        if (ImageUtils.isManagedReusableBitmap(bitmap)) return;
        try {
            bitmap.recycle();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bounces the call to the main thread; mode, round, currentCards and playedCards go into
     * callFlutterMethod's round, len, content and history parameters in that order.
     */
    void dispatchFlutterCalculation(int mode, int round, Object currentCards, Object playedCards) {
        runOnMainThread(() -> callFlutterMethod(mode, round, currentCards, playedCards));
    }

    YoloAPI getFramePipelineYoloApi() {
        return yoloAPI;
    }

    void setLastDetectedCardCount(int count) {
        lastDetectedCardCount = count;
    }

    int getFramePipelineLastDetectedCardCount() {
        return lastDetectedCardCount;
    }

    boolean consumeForceYoloRefresh() {
        // getAndSet makes the refresh one-shot: only one caller sees true, and the flag is false
        // again afterwards.
        return forceYoloRefresh.getAndSet(false);
    }

    void requestForceYoloRefresh() {
        forceYoloRefresh.set(true);
    }

    void resetFrameRecognitionCaches() {
        try {
            framePipelineCoordinator.resetRecognitionCaches();
        } catch (Throwable ignored) {
        }
        // Refresh is forced even if the cache reset throws, so the next frame does not reuse stale
        // detections.
        forceYoloRefresh.set(true);
    }

    int getRecognitionEfficiencyPreset() {
        try {
            // The session value is normalised before the scheduler sees it.
            return RecognitionEfficiencyPreset.normalize(SessionManager.recognitionEfficiencyPresetSafe());
        } catch (Throwable ignored) {
        }
        // Falls back to preset 1 whenever reading or normalising the preset throws.
        return 1;
    }

    boolean reserveFlutterCalculationIfIdle() {
        // Succeeds for only one caller until the flag is cleared by a callback or by worker
        // shutdown, so calculations never overlap.
        return flutterCalcInFlight.compareAndSet(false, true);
    }

    String getCurrentGameDataString() {
        return gameDataString;
    }

    boolean isAiComponentsReadyForFramePipeline() {
        return aiComponentsInitialized;
    }

    OcrPlayHintDetector getFramePipelineOcrPlayHintDetector() {
        return ocrPlayHintDetector;
    }

    DouDiZhuGameData getCurrentFramePipelineGameData() {
        return douDiZhuGameData;
    }

    boolean isBlackFrameEnabledForFramePipeline() {
        return blackFrameEnabled();
    }

    List<Map<String, Object>> buildStructuredYoloPayload(YoloAPI.Obj[] objects) {
        // Null input gives an empty list; each non-null detection becomes a map of box, label,
        // label name and probability, and null entries are skipped.
        List<Map<String, Object>> detections = new ArrayList<>(objects == null ? 0 : objects.length);
        if (objects == null || objects.length == 0) return detections;
        for (YoloAPI.Obj obj : objects) {
            if (obj == null) continue;
            Map<String, Object> map = new HashMap<>(16);
            map.put("x", obj.x);
            map.put("y", obj.y);
            map.put("w", obj.w);
            map.put("h", obj.h);
            map.put("label", obj.label);
            map.put("labelName", obj.labelName);
            map.put("prob", obj.prob);
            detections.add(map);
        }
        return detections;
    }

    Object buildStructuredGameDataPayload(String gameDataJson) {
        // Empty input and the "null" text both reset the cache to the "null" source with a null
        // payload.
        if (TextUtils.isEmpty(gameDataJson) || Objects.equals("null", gameDataJson)) {
            cachedStructuredGameDataSource = "null";
            cachedStructuredGameDataPayload = null;
            return null;
        }
        // Identical strings return the cached object itself, so callers share one instance and
        // should not modify it.
        if (TextUtils.equals(gameDataJson, cachedStructuredGameDataSource)) {
            return cachedStructuredGameDataPayload;
        }
        try {
            // Gson turns JSON into generic maps, lists, strings, numbers and booleans when the
            // target type is Object.
            Object payload = GsonProvider.get().fromJson(gameDataJson, Object.class);
            cachedStructuredGameDataSource = gameDataJson;
            cachedStructuredGameDataPayload = payload;
            return payload;
        } catch (Throwable t) {
            Log.w(LOGTAG, "buildStructuredGameDataPayload fallback to string", t);
            // On a parse error the raw string becomes the payload and is cached, so the same bad
            // input is not parsed again.
            cachedStructuredGameDataSource = gameDataJson;
            cachedStructuredGameDataPayload = gameDataJson;
            return gameDataJson;
        }
    }

    DouDiZhuGameData parseCalculationResultGameData(String jsonContent) {
        // Bad JSON throws from Gson here; this method leaves error handling to its callers.
        return GsonProvider.get().fromJson(jsonContent, DouDiZhuGameData.class);
    }

    @Nullable
    DouDiZhuGameData getCurrentCalculationGameData() {
        return douDiZhuGameData;
    }

    void setCurrentCalculationGameData(@Nullable DouDiZhuGameData gameData) {
        douDiZhuGameData = gameData;
    }

    void setCurrentGameDataString(String gameData) {
        gameDataString = gameData;
    }

    void setCurrentStructuredGameDataPayload(String gameDataJson, Object payload) {
        cachedStructuredGameDataSource = gameDataJson;
        cachedStructuredGameDataPayload = payload;
    }

    @Nullable
    String getCurrentGameLocalId() {
        return GameLocalId;
    }

    void setCurrentGameLocalId(@Nullable String gameLocalId) {
        GameLocalId = gameLocalId;
    }

    void resetOcrDetectorForCalculationResult() {
        OcrPlayHintDetector detector = ocrPlayHintDetector;
        if (detector != null) {
            detector.reset();
        }
    }

    void resetWakuangRoleStateForCalculationResult() {
        ocrObservationCoordinator.resetWakuangRoleObservationState();
    }

    void notifyAiRuntimeGameResetFromCalculationResult(String gameKey, DouDiZhuGameData gameData) {
        notifyAiRuntimeGameReset("newGame", gameKey, gameData);
    }

    void notifyAiRuntimeSessionChangedFromCalculationResult() {
        notifyAiRuntimeSessionChanged();
    }

    @Nullable
    GameDataDisplayManager peekGameDataDisplayManager() {
        return gameDataDisplayManager;
    }

    @Nullable
    GameDataDisplayManager getOrCreateGameDataDisplayManager() {
        // If the constructor throws, this returns null and the next call tries again.
        if (gameDataDisplayManager == null) {
            try {
                gameDataDisplayManager = new GameDataDisplayManager(this);
            } catch (Throwable ignored) {
            }
        }
        return gameDataDisplayManager;
    }

    boolean isMultiFloatingActiveForCalculationResult() {
        return multiFloatingActive;
    }

    int getLastDetectedCardCountForCalculationResult() {
        // The -1 not-yet-detected sentinel is reported as 0, so callers always get a count of zero
        // or more.
        return lastDetectedCardCount < 0 ? 0 : lastDetectedCardCount;
    }

    String formatDebugMsgForCalculationResult(@NonNull DouDiZhuGameData.DebugMsg debugMsg) {
        return formatDebugMsg(debugMsg);
    }

    String normalizeFlutterCalculationResult(Object rawResult) {
        if (rawResult == null) {
            return null;
        }
        // Strings pass through unchanged, while maps and lists are encoded back to JSON text.
        if (rawResult instanceof String) {
            return (String) rawResult;
        }
        // If encoding fails, telemetry is sent and null is returned, the same result as a null
        // input.
        if (rawResult instanceof Map || rawResult instanceof List) {
            try {
                return GsonProvider.get().toJson(rawResult);
            } catch (Throwable t) {
                RecorderTelemetryReporter.reportException(
                        "flutter_calculate",
                        "normalize_result",
                        "json_encode_failed",
                        "encode structured flutter result failed",
                        t,
                        null,
                        30_000L
                );
                return null;
            }
        }
        // Unexpected types are reported with their class name, and telemetry errors are ignored so
        // they can't block the result.
        try {
            Map<String, String> extra = new HashMap<>();
            extra.put("rawResultType", rawResult.getClass().getName());
            RecorderTelemetryReporter.appendServiceContext(extra, this);
            RecorderTelemetryReporter.reportException(
                    "flutter_calculate",
                    "normalize_result",
                    "unexpected_result_type",
                    "flutter calculate returned unexpected result type",
                    null,
                    extra,
                    30_000L
            );
        } catch (Throwable ignored) {
        }
        // Any other type is turned into text with String.valueOf, for example a Double becomes
        // "3.0".
        return String.valueOf(rawResult);
    }

    /* ================== Flutter 回调：计算结果 ================== */

    private void onFlutterCalculationSuccess(Object result) {
        // 允许下一帧重新发起
        flutterCalcInFlight.set(false);
        // All result handling is left to the calculation coordinator, which runs on the main
        // thread here.
        calculationResultCoordinator.onSuccess(result);
    }

    private void onFlutterCalculationError(String code, String msg, Object details) {
        // Errors only clear the in-flight flag and send telemetry; no UI state is changed here.
        flutterCalcInFlight.set(false);
        try {
            Map<String, String> extra = new HashMap<>();
            extra.put("code", code == null ? "" : code);
            extra.put("detailsType", details == null ? "null" : details.getClass().getSimpleName());
            RecorderTelemetryReporter.appendServiceContext(extra, this);
            RecorderTelemetryReporter.reportException(
                    "flutter_calculate",
                    "invoke_callback",
                    code == null ? "unknown" : code,
                    msg == null ? "flutter calculate failed" : msg,
                    null,
                    extra,
                    30_000L
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * 格式化调试消息
     * <p>
     * 格式：cardboxlength-clusterslength-handlength（handlength 为空时为 "0-0"）
     */
    private String formatDebugMsg(DouDiZhuGameData.DebugMsg debugMsg) {
        // Null input gives a null result; non-empty values are used as they are.
        if (debugMsg == null) return null;

        String handlength = debugMsg.getHandlength();
        if (TextUtils.isEmpty(handlength)) {
            handlength = "0-0";
        }

        // For cardbox length 12, clusters length 3 and an empty hand length, the result is
        // "12-3-0-0".
        return debugMsg.getCardboxlength() + "-" + debugMsg.getClusterslength() + "-" + handlength;
    }

    /* ================== 生命周期与通知 ================== */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All start handling is left to the lifecycle coordinator, which can still reach the
        // default result through callSuperOnStartCommandForLifecycle.
        return serviceLifecycleCoordinator.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs before the coordinator's teardown, so the service is already being
        // destroyed while resources are released.
        super.onDestroy();
        serviceLifecycleCoordinator.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder instance created with the service.
        return binder;
    }

    /**
     * 获取多悬浮窗激活状态
     */
    public boolean isMultiFloatingActive() {
        return multiFloatingActive;
    }

    /**
     * 获取多悬浮窗管理器
     *
     * @return SmallFloatWindowsManager 实例，未初始化返回 null
     */
    public SmallFloatWindowsManager getSmallWindowsManager() {
        return smallWindowsManager;
    }

    void handleAuthExpiredFromLifecycle(@Nullable String message, boolean showToast) {
        // Auth expiry handling, with its optional message and toast, is left entirely to the
        // lifecycle coordinator.
        serviceLifecycleCoordinator.handleAuthExpired(message, showToast);
    }

}
