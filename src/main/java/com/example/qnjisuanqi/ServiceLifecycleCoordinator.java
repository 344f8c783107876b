/*
 * Runs the creation, start and destruction steps of a screen-capture floating-window service for
 * the host service. The host owns all state through its ForLifecycle accessors, and this
 * coordinator only reads and writes it. onCreate restores or clears the analysis auth session,
 * caches display metrics and a mode profile, builds the float window and image reader, and posts
 * the first frame capture after 100 ms. onStartCommand first promotes the service to the
 * foreground, then turns the projection permission result carried by the intent into a
 * MediaProjection and a virtual display, recording each failure kind in
 * ScreenCaptureLifecycleStore and telemetry. onDestroy stops the renew scheduler and releases
 * display, projection, reader and recognizer.
 */
package com.example.qnjisuanqi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.example.qnjisuanqi.auth.AnalysisAuthManager;
import com.example.qnjisuanqi.auth.AnalysisAuthModels;
import com.example.qnjisuanqi.auth.AnalysisAuthRenewScheduler;
import com.example.qnjisuanqi.utils.UiMetrics;
import com.example.qnjisuanqi.views.AntiCheatScanBanner;
import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.screens.ModeProfile;

import java.util.HashMap;
import java.util.Map;

final class ServiceLifecycleCoordinator {
  /**
   * Every piece of service state lives on this host; the coordinator keeps no fields of its own,
   * so repeated calls see whatever the host currently holds.
   */
  private final NewFloatingWindowService host;

  ServiceLifecycleCoordinator(NewFloatingWindowService host) {
    this.host = host;
  }

  void onCreate() {
    ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.IDLE, "service_created", "ServiceLifecycleCoordinator.onCreate");
    host.setFlutterChannelManagerForLifecycle(FlutterChannelManager.getInstance(this.host));
    // When auth is required, the persisted bundle is restored before the scheduler starts, so
    // renewal begins from the saved session. Otherwise the bundle is cleared and the scheduler
    // slot is nulled, so onDestroy later finds nothing to stop.
    if (SessionManager.requireAnalysisAuthSafe()) {
      AnalysisAuthManager.restorePersistedBundle(this.host.getApplicationContext());
      AnalysisAuthRenewScheduler scheduler =
          new AnalysisAuthRenewScheduler(this.host.getApplicationContext(), this.host::handleAuthExpiredFromLifecycle);
      host.setAnalysisAuthRenewSchedulerForLifecycle(scheduler);
      scheduler.start();
    } else {
      AnalysisAuthManager.clear();
      host.setAnalysisAuthRenewSchedulerForLifecycle(null);
    }
    // Only logs the restored session id; it is wrapped so that a throw from getBundle cannot abort
    // service creation.
    try {
      AnalysisAuthModels.BundleData b = AnalysisAuthManager.getBundle();
      Log.i(this.host.getServiceLogTag(), "service onCreate auth session=" + (b == null ? "null" : b.sessionId));
    } catch (Throwable ignored) {
    }
    Context context = this.host.getApplicationContext();
    try {
      UiMetrics.init(context);
    } catch (Throwable ignored) {
    }
    // buildDisplayMetrics never returns null: if resources are unavailable it returns metrics with
    // density and scaledDensity of 1.
    host.setCachedDisplayMetricsForLifecycle(buildDisplayMetrics(context));
    host.setContextForLifecycle(context);
    try {
      SessionManager.INSTANCE.safeInit(context);
    } catch (Throwable ignored) {
    }
    host.updateAiConfigForLifecycle(0, 0);
    host.getLayoutType();
    // The profile combines Mode.current() with the parsed screen type, which defaults to 1; see
    // buildModeProfile.
    host.setCurrentModeProfileForLifecycle(buildModeProfile());
    // Order matters from here: the float window and image reader exist before AI components and
    // the frame worker start, and the first capture is only posted last, 100 ms later.
    FloatWindowActions.initFloatWindow(this.host);
    FloatWindowActions.createImageReader(this.host);
    host.ensureAiComponentsInitializedForLifecycle();
    host.initFrameWorkerForLifecycle();
    host.postNextFrameCaptureForLifecycle(100L);
  }

  /**
   * Foreground promotion happens before any getMediaProjection call, which recent Android versions
   * require for a media-projection service. A null intent skips all projection work and goes
   * straight to the super call.
   */
  int onStartCommand(Intent intent, int flags, int startId) {
    createForegroundNotification();
    if (intent != null) {
      // A missing extra defaults to -1, which is the value of Activity.RESULT_OK, so in that case
      // the outcome rests on the data extra.
      int resultCode = intent.getIntExtra("code", -1);
      host.setParamsForLifecycle(intent.getStringExtra("params"));
      Intent data = intent.getParcelableExtra("data");
      boolean hasData = data != null;
      ScreenCaptureLifecycleStore.update(
          ScreenCaptureLifecycleStore.Phase.STARTING_SERVICE,
          "service_start_received",
          "ServiceLifecycleCoordinator.onStartCommand");
      host.debugScreenCapture("service_start", "resultCode=" + resultCode + ", hasResultData=" + hasData);
      MediaProjectionManager mediaProjectionManager =
          (MediaProjectionManager) host.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      host.setMediaProjectionManagerForLifecycle(mediaProjectionManager);
      MediaProjection mediaProjection = null;
      // Four failure checks run in order: no manager, non-OK result code, missing data, then
      // getMediaProjection throwing or returning null. Each marks INTERRUPTED with its own reason
      // key and sends one telemetry report with the same fields map.
      if (mediaProjectionManager == null) {
        ScreenCaptureLifecycleStore.update(
            ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
            "manager_unavailable",
            "ServiceLifecycleCoordinator.onStartCommand");
        host.debugScreenCapture("service_start", "mediaProjectionManager unavailable");
        RecorderTelemetryReporter.reportException(
            "service_lifecycle",
            "start_media_projection",
            "manager_unavailable",
            "mediaProjectionManager unavailable",
            null,
            buildProjectionStartFields(resultCode, hasData),
            30_000L);
      } else if (resultCode != android.app.Activity.RESULT_OK) {
        String reason =
            "projection permission result invalid resultCode=" + resultCode + " hasResultData=" + hasData;
        ScreenCaptureLifecycleStore.update(
            ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
            "invalid_result_code",
            "ServiceLifecycleCoordinator.onStartCommand");
        host.debugScreenCapture("service_start", reason);
        RecorderTelemetryReporter.reportException(
            "service_lifecycle",
            "start_media_projection",
            "invalid_result_code",
            reason,
            null,
            buildProjectionStartFields(resultCode, hasData),
            30_000L);
      } else if (data == null) {
        String reason =
            "projection permission data missing resultCode=" + resultCode + " hasResultData=false";
        ScreenCaptureLifecycleStore.update(
            ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
            "missing_result_data",
            "ServiceLifecycleCoordinator.onStartCommand");
        host.debugScreenCapture("service_start", reason);
        RecorderTelemetryReporter.reportException(
            "service_lifecycle",
            "start_media_projection",
            "missing_result_data",
            reason,
            null,
            buildProjectionStartFields(resultCode, false),
            30_000L);
      } else {
        // Separates the exception case from a null return so a single failure produces exactly one
        // of the get_media_projection_failed or media_projection_null reports, not both.
        boolean projectionFailed = false;
        try {
          mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        } catch (Throwable t) {
          projectionFailed = true;
          String reason =
              "projection permission data rejected resultCode=" + resultCode
                  + " hasResultData=true message=" + t.getMessage();
          ScreenCaptureLifecycleStore.update(
              ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
              "get_media_projection_failed",
              "ServiceLifecycleCoordinator.onStartCommand");
          host.debugScreenCapture("service_start", reason);
          Log.e(this.host.getServiceLogTag(), reason, t);
          RecorderTelemetryReporter.reportException(
              "service_lifecycle",
              "start_media_projection",
              "get_media_projection_failed",
              reason,
              t,
              buildProjectionStartFields(resultCode, true),
              30_000L);
        }
        if (!projectionFailed && mediaProjection == null) {
          String reason = "projection permission data invalid resultCode=" + resultCode + " hasData=true";
          ScreenCaptureLifecycleStore.update(
              ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
              "media_projection_null",
              "ServiceLifecycleCoordinator.onStartCommand");
          host.debugScreenCapture("service_start", reason);
          RecorderTelemetryReporter.reportException(
              "service_lifecycle",
              "start_media_projection",
              "media_projection_null",
              reason,
              null,
              buildProjectionStartFields(resultCode, true),
              30_000L);
        }
      }
      // Stored on the host even when null, so later code sees the result of this start rather than
      // an earlier one.
      this.host.setMediaProjectionForLifecycle(mediaProjection);
      if (mediaProjection != null) {
        this.host.registerMediaProjectionCallbackIfNeededForLifecycle();
        // A virtual display failure is caught and reported so the projection stays registered, the
        // started notification still fires and small windows still initialise.
        try {
          FloatWindowActions.virtualDisplay(this.host);
        } catch (Throwable t) {
          Log.e(this.host.getServiceLogTag(), "virtualDisplay on start failed", t);
          ScreenCaptureLifecycleStore.update(
              ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
              "virtual_display_create_failed",
              "ServiceLifecycleCoordinator.onStartCommand");
          this.host.reportScreenCaptureIssue(
              "virtual_display_create_failed",
              t.getClass().getSimpleName() + ":" + t.getMessage(),
              t);
        }
        // STARTING_SERVICE with virtual_display_ready is recorded only if the host actually holds
        // a virtual display after the attempt; otherwise the INTERRUPTED phase set in the catch
        // stands.
        if (this.host.getVirtualDisplayForLifecycle() != null) {
          ScreenCaptureLifecycleStore.update(
              ScreenCaptureLifecycleStore.Phase.STARTING_SERVICE,
              "virtual_display_ready",
              "ServiceLifecycleCoordinator.onStartCommand");
        }
        this.host.debugScreenCapture("service_start", "mediaProjectionReady=true");
        try {
          StartNotifyBridge.notifyStarted();
        } catch (Throwable ignored) {
        }
      } else {
        ScreenCaptureLifecycleStore.update(
            ScreenCaptureLifecycleStore.Phase.INTERRUPTED,
            "media_projection_unavailable",
            "ServiceLifecycleCoordinator.onStartCommand");
        this.host.debugScreenCapture("service_start", "mediaProjectionReady=false");
      }
      // Runs on every start that carries an intent, but returns at once after the first successful
      // or failed initialisation.
      ensureSmallWindowsInitialized();
    }
    // If the super call throws SecurityException, START_STICKY is returned so the system may still
    // restart the service.
    try {
      return host.callSuperOnStartCommandForLifecycle(intent, flags, startId);
    } catch (SecurityException e) {
      return android.app.Service.START_STICKY;
    }
  }

  /**
   * Example: resultCode -1 with data gives resultCode "-1", hasResultData "true", resultCodeLabel
   * "ok"; resultCode 0 gives label "non_ok".
   */
  private Map<String, String> buildProjectionStartFields(int resultCode, boolean hasResultData) {
    Map<String, String> fields = new HashMap<>();
    fields.put("resultCode", String.valueOf(resultCode));
    fields.put("hasResultData", String.valueOf(hasResultData));
    fields.put("resultCodeLabel", resultCode == android.app.Activity.RESULT_OK ? "ok" : "non_ok");
    return fields;
  }

  /**
   * Phase and destroy telemetry are recorded first, while host state is still intact for
   * appendServiceContext to read; beginShutdown then runs before anything is torn down.
   */
  void onDestroy() {
    ScreenCaptureLifecycleStore.update(
        ScreenCaptureLifecycleStore.Phase.STOPPED,
        "service_destroy",
        "ServiceLifecycleCoordinator.onDestroy");
    reportServiceDestroyTelemetry();
    host.beginShutdownForLifecycle();
    try {
      if (host.getPreGameHandHintManager() != null) {
        host.getPreGameHandHintManager().reset();
      }
    } catch (Throwable ignored) {
    }
    // The scheduler is stopped and dropped before the auth bundle is cleared, so a renewal cannot
    // run against an emptied session.
    try {
      AnalysisAuthRenewScheduler s = host.getAnalysisAuthRenewSchedulerForLifecycle();
      if (s != null) {
        s.stop();
        host.setAnalysisAuthRenewSchedulerForLifecycle(null);
      }
    } catch (Throwable ignored) {
    }
    AnalysisAuthManager.clear();
    host.shutdownFrameWorkerForLifecycle();
    host.clearOcrCallbacksForLifecycle();
    host.removeFloatWindowForLifecycle();
    host.hideWarningToastForLifecycle();
    host.destroyFlutterChannelManagerForLifecycle();
    try {
      AntiCheatScanBanner.get().destroy();
    } catch (Throwable ignored) {
    }
    host.clearSmallWindowsForLifecycle();
    // These steps share one try block, so a throw in any of them skips the rest. The callback is
    // unregistered before the projection stops, and the virtual display is released before the
    // projection and image reader go.
    try {
      host.unregisterMediaProjectionCallbackIfNeededForLifecycle();
      releaseVirtualDisplay();
      stopMediaProjection();
      closeImageReader();
      closeRecognizer();
      host.resetWakuangObservationForLifecycle();
      host.clearUiReferencesForLifecycle();
    } catch (Throwable e) {
      Log.w(this.host.getServiceLogTag(), "onDestroy: extra resource cleanup failed: " + e.getMessage());
    }
  }

  /**
   * All failures are swallowed and logged; telemetry must never block destruction. The debug line
   * repeats four of the collected fields.
   */
  private void reportServiceDestroyTelemetry() {
    try {
      Map<String, String> fields = buildKeepAliveFields();
      RecorderTelemetryReporter.appendServiceContext(fields, host);
      RecorderTelemetryReporter.reportState("service_lifecycle", "destroyed", "service_destroy", fields, 5_000L);
      host.debugScreenCapture(
          "service_destroy",
          "sdkInt="
              + fields.get("sdkInt")
              + ", brand="
              + fields.get("brand")
              + ", notificationsEnabled="
              + fields.get("notificationsEnabled")
              + ", ignoringBatteryOptimizations="
              + fields.get("ignoringBatteryOptimizations"));
    } catch (Throwable e) {
      Log.w(this.host.getServiceLogTag(), "reportServiceDestroyTelemetry failed: " + e.getMessage());
    }
  }

  /**
   * Collects device and permission facts as strings; all device names are lowercased and null ones
   * become empty.
   */
  private Map<String, String> buildKeepAliveFields() {
    Map<String, String> fields = new HashMap<>();
    Context ctx = host.getApplicationContext();
    fields.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
    fields.put("brand", safeDeviceValue(Build.BRAND));
    fields.put("manufacturer", safeDeviceValue(Build.MANUFACTURER));
    fields.put("model", safeDeviceValue(Build.MODEL));
    fields.put("notificationsEnabled", String.valueOf(areAppNotificationsEnabled(ctx)));
    fields.put("ignoringBatteryOptimizations", String.valueOf(isIgnoringBatteryOptimizations(ctx)));
    fields.put("canDrawOverlays", String.valueOf(canDrawOverlays(ctx)));
    return fields;
  }

  /**
   * Example: null gives "", "ABC" gives "abc"; Locale.US keeps the lowercasing independent of the
   * device locale.
   */
  private static String safeDeviceValue(String value) {
    return value == null ? "" : value.toLowerCase(java.util.Locale.US);
  }

  /**
   * A null context reports false, but a missing manager or any throw reports true, so only a
   * positive answer of disabled or a missing context reads as off.
   */
  private static boolean areAppNotificationsEnabled(Context ctx) {
    if (ctx == null) {
      return false;
    }
    try {
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      return nm == null || nm.areNotificationsEnabled();
    } catch (Throwable t) {
      return true;
    }
  }

  /**
   * Unlike the notification check, a null context here reports true; a missing manager or a throw
   * also reports true.
   */
  private static boolean isIgnoringBatteryOptimizations(Context ctx) {
    if (ctx == null) {
      return true;
    }
    try {
      android.os.PowerManager pm =
          (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    } catch (Throwable t) {
      return true;
    }
  }

  /**
   * Returns true for a null context or a throw, so only a real false from Settings shows as
   * denied.
   */
  private static boolean canDrawOverlays(Context ctx) {
    if (ctx == null) {
      return true;
    }
    try {
      return android.provider.Settings.canDrawOverlays(ctx);
    } catch (Throwable t) {
      return true;
    }
  }

  /**
   * Blocks analysis and clears any in-flight calculation first. invalidToken picks the dialog key,
   * title and message; only an invalid token also clears the stored access token and sends the
   * token-expired notification. The dialog is shown on the main thread.
   */
  void handleAuthExpired(String reason, boolean invalidToken) {
    host.setAuthBlockedForLifecycle(true);
    host.clearFlutterCalcInFlightForLifecycle();
    String title = invalidToken ? "登录失效" : "服务校验失败";
    String message = invalidToken ? "登录已失效，请重新登录" : "服务校验失败，请稍后重试";
    if (invalidToken) {
      try {
        SessionManager.clearAccessToken();
      } catch (Throwable ignored) {
      }
      try {
        StartNotifyBridge.notifyAuthTokenExpired("analysis_auth_renew", message);
      } catch (Throwable ignored) {
      }
    }
    host.runOnMainThread(() -> CommonDialogHelper.showSingleMessageDialog(
        host,
        invalidToken ? "auth_login_expired" : "auth_runtime_validation_failed",
        title,
        message,
        "确定",
        null));
  }

  /**
   * Builds and posts foreground notification id 120, whose tap opens MainActivity through an
   * immutable PendingIntent. On O and later a low-importance channel is created first, because a
   * notification on an unregistered channel cannot be shown.
   */
  private void createForegroundNotification() {
    Context ctx = this.host.getApplicationContext();
    // Read before startForeground so the same value drives the weak-keepalive prompt, the failure
    // reason string and the telemetry fields.
    boolean notificationsEnabled = areAppNotificationsEnabled(ctx);
    Notification.Builder builder = new Notification.Builder(ctx);
    Intent intent = new Intent(this.host, MainActivity.class);
    builder.setContentIntent(
            PendingIntent.getActivity(this.host, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        .setLargeIcon(BitmapFactory.decodeResource(this.host.getResources(), R.mipmap.ic_launcher))
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentText("通知栏帮助保持后台运行，防止无端闪退")
        .setWhen(System.currentTimeMillis());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = "notification_id";
      NotificationChannel channel =
          new NotificationChannel(channelId, "notification_name", NotificationManager.IMPORTANCE_LOW);
      builder.setChannelId(channelId);
      NotificationManager notificationManager =
          (NotificationManager) this.host.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }
    Notification notification = builder.build();
    notification.defaults = Notification.DEFAULT_SOUND;
    try {
      // On Q and later the service is typed as media projection, which getMediaProjection needs;
      // older versions use the untyped overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        this.host.startForeground(120, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } else {
        this.host.startForeground(120, notification);
      }
      // The service can still be in the foreground with notifications off, but the user is
      // prompted because the notification may not be visible.
      if (!notificationsEnabled) {
        promptKeepAliveWeak("notifications_disabled");
      }
    } catch (Exception e) {
      boolean typedMediaProjection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
      String reason = "startForeground failed sdkInt=" + Build.VERSION.SDK_INT
          + " typedMediaProjection=" + typedMediaProjection
          + " notificationsEnabled=" + notificationsEnabled
          + " message=" + e.getMessage();
      Log.w(this.host.getServiceLogTag(), reason, e);
      this.host.debugScreenCapture("start_foreground_failed", reason);
      // Overwrites the freshly computed notificationsEnabled with the value read before the
      // attempt, so the telemetry matches the reason string.
      Map<String, String> fields = buildKeepAliveFields();
      fields.put("notificationsEnabled", String.valueOf(notificationsEnabled));
      RecorderTelemetryReporter.reportException(
          "service_lifecycle",
          "start_foreground",
          "start_foreground_failed",
          reason,
          e,
          fields,
          30_000L);
      promptKeepAliveWeak("start_foreground_failed");
    }
  }

  /**
   * Toast and dialog are guarded separately, so a failing toast still lets the dialog show; the
   * dialog key includes the reason, keeping the two prompts distinct.
   */
  private void promptKeepAliveWeak(String reason) {
    host.runOnMainThread(() -> {
      try {
        Toast.makeText(this.host.getApplicationContext(), "无法稳定保活：请打开通知权限，防止悬浮窗闪退", Toast.LENGTH_LONG).show();
      } catch (Throwable ignored) {
      }
      try {
        CommonDialogHelper.showSingleMessageDialog(
            host,
            "keepalive_weak_" + reason,
            "防止记牌中途闪退",
            "当前通知权限未开启或前台通知启动失败。OPPO 等机型容易因此杀掉记牌服务，导致悬浮窗消失。请到「功能设置 → 防闪退」打开通知权限。",
            "知道了",
            null);
      } catch (Throwable ignored) {
      }
    });
  }

  /**
   * Only history mode 2 builds the small-window manager; a lookup that throws falls back to mode
   * 1, which disables multi-floating. The initialised flag is set whatever happens, so a failed
   * build is not retried on later starts.
   */
  private void ensureSmallWindowsInitialized() {
    if (host.isSmallWindowsInitializedForLifecycle()) {
      return;
    }
    int historyMode = 1;
    try {
      historyMode = SessionManager.historyModeSafe();
    } catch (Throwable ignored) {
    }
    if (historyMode == 2) {
      try {
        SmallFloatWindowsManager manager =
            new SmallFloatWindowsManager(this.host.getApplicationContext(), this.host.getLayoutType());
        // A non-positive density is replaced with 1 so window sizes computed from it are never
        // zero or negative.
        float density = this.host.getDisplayMetrics().density;
        if (density <= 0f) {
          density = 1f;
        }
        manager.initFromSessionAndEnableAutoPersist(
            SessionManager.playersRuntimeSafe(), this.host.getScreenWidth(), this.host.getScreenHeight(), density);
        this.host.setSmallWindowsManagerForLifecycle(manager);
        this.host.setMultiFloatingActiveForLifecycle(true);
      } catch (Throwable ignored) {
        this.host.setMultiFloatingActiveForLifecycle(false);
      }
    } else {
      this.host.setMultiFloatingActiveForLifecycle(false);
    }
    this.host.setSmallWindowsInitializedForLifecycle(true);
  }

  private DisplayMetrics buildDisplayMetrics(Context context) {
    try {
      return context.getResources().getDisplayMetrics();
    } catch (Throwable t) {
      DisplayMetrics dm = new DisplayMetrics();
      dm.density = 1f;
      dm.scaledDensity = 1f;
      return dm;
    }
  }

  /**
   * Example: "2" gives screen type 2; null, or a value that fails to parse such as "x", gives 1.
   */
  private ModeProfile buildModeProfile() {
    int screenType;
    try {
      String type = SessionManager.INSTANCE.screenType();
      screenType = type != null ? Integer.parseInt(type) : 1;
    } catch (Throwable e) {
      screenType = 1;
    }
    return ModeProfile.initProfile(Mode.current(), screenType);
  }

  /**
   * Releases and nulls the display if present, but always notifies FloatWindowActions that the
   * capture pipeline is cleared, even when there was no display.
   */
  private void releaseVirtualDisplay() {
    VirtualDisplay vd = this.host.getVirtualDisplayForLifecycle();
    if (vd != null) {
      try {
        vd.release();
      } catch (Throwable ignored) {
      }
      this.host.setVirtualDisplay(null);
    }
    FloatWindowActions.onScreenCapturePipelineCleared();
  }

  /**
   * The host reference is nulled even if stop throws, so a second call does nothing.
   */
  private void stopMediaProjection() {
    MediaProjection mp = this.host.getMediaProjectionForLifecycle();
    if (mp != null) {
      try {
        mp.stop();
      } catch (Throwable ignored) {
      }
      this.host.setMediaProjectionForLifecycle(null);
    }
  }

  /**
   * Like the other release helpers, the reader is nulled after close regardless of errors, making
   * repeated calls harmless.
   */
  private void closeImageReader() {
    ImageReader reader = this.host.getImageReaderForLifecycle();
    if (reader != null) {
      try {
        reader.close();
      } catch (Throwable ignored) {
      }
      this.host.setImageReader(null);
    }
  }

  /**
   * Reads the recognizer twice from the host; it is closed and then nulled even if close throws.
   */
  private void closeRecognizer() {
    if (this.host.getTextRecognizerForLifecycle() != null) {
      try {
        this.host.getTextRecognizerForLifecycle().close();
      } catch (Throwable ignored) {
      }
      this.host.setTextRecognizerForLifecycle(null);
    }
  }
}
