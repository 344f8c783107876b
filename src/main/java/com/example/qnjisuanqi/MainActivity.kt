/*
 * Hosts the Flutter UI and answers its method-channel calls for overlay and auto-start settings,
 * session and token storage, privacy consent, conversion reporting, and starting or stopping the
 * floating-window recording service. A start request may first fetch and install an analysis-auth
 * bundle. startCardRecordingService then checks overlay permission and stops any running service,
 * polling until it is gone. launchProjectionPermissionIfReady asks for screen-capture consent, and
 * onActivityResult passes the granted result to the service and moves the task to the back. Three
 * boolean flags and the ScreenCaptureLifecycleStore phase stop duplicate consent requests, and one
 * main-thread handler carries every delayed retry and poll.
 */
package com.example.qnjisuanqi

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.baidu.mobads.action.BaiduAction
import com.bytedance.ads.convert.event.ConvertReportHelper
import com.example.qnjisuanqi.auth.AnalysisAuthManager
import com.example.qnjisuanqi.auth.AnalysisAuthModels
import com.example.qnjisuanqi.channel.ChannelManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * While the activity is not resumed, launchProjectionPermissionIfReady re-posts itself
         * every 120 ms until it is.
         */
        private const val PROJECTION_PERMISSION_RETRY_DELAY_MS = 120L
        /**
         * After consent is granted, the task moves to the back 260 ms later, and only if the
         * activity is still alive then.
         */
        private const val MOVE_TASK_TO_BACK_DELAY_MS = 260L
        private const val PROJECTION_RESTART_POLL_INTERVAL_MS = 120L
        /**
         * Together with the 120 ms interval, this caps the wait for the old service at 8 polls,
         * about 960 ms, after which permission is requested whether or not the service is gone.
         */
        private const val PROJECTION_RESTART_MAX_ATTEMPTS = 8
    }

    /**
     * Set to true when the activity is recreated from saved state.
     */
    private var isReEnter: Boolean = false
    /**
     * Set when a consent request was postponed because the activity was not resumed. onResume
     * re-posts the request while this flag is set, and finishing or a successful launch clears it.
     */
    private var pendingProjectionPermissionRequest = false
    /**
     * True from launching the capture-consent screen until onActivityResult sees its request code.
     * While true, further launch attempts return at once, so a posted retry and an onResume
     * re-post cannot open two consent screens.
     */
    private var projectionPermissionRequestInFlight = false
    private val CHANNEL = "com.example.card_recorder"
    private val OVERLAY_PERMISSION_REQUEST_CODE = 1001
    private val SCREEN_RECORD_REQUEST_CODE = 1002
    private var mediaProjectionManager: MediaProjectionManager? = null
    /**
     * Despite its name, this becomes true when the consent screen is launched and false once the
     * result arrives or the service is stopped. It is saved across recreation, so a recreated
     * activity still treats the request as outstanding and will not relaunch consent.
     */
    private var screenRecordingStarted = false
    /**
     * Runs every delayed retry, poll and move-to-back. startCardRecordingService clears it with
     * removeCallbacksAndMessages(null), which drops all of these at once.
     */
    private val projectionRestartHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isReEnter = savedInstanceState != null
        // The session must be initialised before the accepted() check further down reads it.
        SessionManager.safeInit(applicationContext)
        if (savedInstanceState != null) {
            // This restores the flag saved in onSaveInstanceState, so the guard in
            // launchProjectionPermissionIfReady survives recreation.
            screenRecordingStarted = savedInstanceState.getBoolean("screenRecordingStarted", false)
        }
        if (mediaProjectionManager == null) {
            mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        }
        
        // Preload OCR Model
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        // ML Kit loads the model on first use, so process a small bitmap to warm it up.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.showmodel)
        val image = InputImage.fromBitmap(bitmap, 0)
        // The warm-up result is ignored. A failure is only logged, and startup goes on without the
        // model loaded.
        recognizer.process(image)
            .addOnSuccessListener {  }
            .addOnFailureListener { e -> Log.e("CardRecorder_MainActivity", "OCR模型加载失败: ${e.message}") }
        
        // 初始化百度SDK隐私协议（如果渠道是百度）
        if (SessionManager.accepted() && ChannelManager.isBaiduChannel(this)) {
            // This runs only once consent is already stored. restartApp stores acceptance before
            // relaunching, so the relaunched activity passes this check.
            BaiduAction.setPrivacyStatus(1)
        }
    }

    override fun onResume() {
        super.onResume()
        if (pendingProjectionPermissionRequest) {
            // The call is posted rather than made directly, so the lifecycle check runs after
            // onResume returns. If the state is still below RESUMED, the method reschedules
            // itself.
            projectionRestartHandler.post { launchProjectionPermissionIfReady() }
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key matches the one read back in onCreate.
        outState.putBoolean("screenRecordingStarted", screenRecordingStarted)
    }

    /**
     * Used when a start request finds no overlay permission. The button opens the system overlay
     * page with request code 1001, and onActivityResult checks the outcome when the user returns.
     */
    private fun requestOverlayDisplayPermission() {
        val builder = AlertDialog.Builder(this).setCancelable(true)
            .setTitle("需要打开悬浮窗权限")
            .setMessage("在系统设置中为本应用打开悬浮窗权限,或允许该应用显示在其他应用上层。")
            .setPositiveButton("打开设置") { _, _ ->
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE)
            }
        builder.create().show()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The log bridge is attached to the same messenger before the command channel is created.
        NativeLogBridge.attach(flutterEngine.dartExecutor.binaryMessenger)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // expose channel for notification completion callbacks
        try { StartNotifyBridge.setChannel(channel) } catch (e: Throwable) { Log.e("CardRecorder_MainActivity", "StartNotifyBridge channel 设置失败: ${e.message}") }
        // Each branch answers through result exactly once, either synchronously or later in a
        // callback. The restartApp branch is the only one that never answers.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "checkOverlayPermission" -> {
                    result.success(hasOverlayPermission())
                }
                "requestOverlayPermission" -> {
                    // This replies true at once whatever happens. Settings open only when
                    // permission is missing, and the actual grant can only be learned from a later
                    // checkOverlayPermission call.
                    requestOverlayPermission()
                    result.success(true)
                }
                "op_auto_start" -> {
                    val packageUri = Uri.parse("package:" + packageName)
                    // The generic app-details page serves as the fallback for several of the brand
                    // branches below.
                    val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
                    // Branches are tested top-down against the lowercased Build.BRAND, and the
                    // first match wins. Only the grouped branch also looks at Build.MANUFACTURER,
                    // so a device whose brand differs but whose manufacturer matches still lands
                    // there.
                    when {
                        Build.BRAND?.lowercase(Locale.getDefault()) == "xiaomi" -> {
                            val intent = Intent("miui.intent.action.OP_AUTO_START")
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            // resolveActivity returning null means no activity handles this
                            // action, so a toast with manual directions is shown instead of
                            // launching.
                            if (packageManager.resolveActivity(intent, 0) == null) {
                                Toast.makeText(this, "请前往：设置 → 应用设置 → 自启动管理", Toast.LENGTH_SHORT).show()
                            } else {
                                startActivity(intent)
                            }
                        }
                        Build.BRAND?.lowercase(Locale.getDefault()) == "huawei" || Build.BRAND?.lowercase(Locale.getDefault()) == "honor" -> {
                            val intent = Intent()
                            intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
                            // The explicit component may not exist on the device. Launching it
                            // then throws, and the user gets the manual-directions toast.
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(this, "请前往：设置 → 应用设置 → 自启动管理", Toast.LENGTH_SHORT).show()
                                Log.e("CardRecorder_MainActivity", "跳转华为自启动设置失败: ${e.message}")
                            }
                        }
                        Build.BRAND?.lowercase(Locale.getDefault()) == "oppo" ||
                            Build.BRAND?.lowercase(Locale.getDefault()) == "realme" ||
                            Build.BRAND?.lowercase(Locale.getDefault()) == "oneplus" ||
                            Build.BRAND?.lowercase(Locale.getDefault()) == "oplus" ||
                            Build.MANUFACTURER?.lowercase(Locale.getDefault()) == "oppo" ||
                            Build.MANUFACTURER?.lowercase(Locale.getDefault()) == "oplus" ||
                            Build.MANUFACTURER?.lowercase(Locale.getDefault()) == "realme" ||
                            Build.MANUFACTURER?.lowercase(Locale.getDefault()) == "oneplus" -> {
                            openOppoFamilyAutoStartSettings(detailsIntent)
                        }
                        Build.BRAND?.lowercase(Locale.getDefault()) == "vivo" -> {
                            val intent = Intent()
                            intent.component = ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.BehaviorEngineActivity")
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(this, "请前往：设置 → 应用设置 → 自启动管理", Toast.LENGTH_SHORT).show()
                                Log.e("CardRecorder_MainActivity", "跳转VIVO自启动设置失败: ${e.message}")
                            }
                        }
                        Build.BRAND?.lowercase(Locale.getDefault()) == "redmi" -> {
                            try {
                                val intent = Intent()
                                intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                                startActivity(intent)
                            } catch (e: Exception) {
                                // If the vendor auto-start screen cannot be launched, the generic
                                // app-details page opens instead.
                                startActivity(detailsIntent)
                                Log.e("CardRecorder_MainActivity", "跳转红米自启动设置失败，回退到通用设置: ${e.message}")
                            }
                        }
                        else -> {
                            // Resolving first avoids launching an intent that nothing handles. In
                            // that case only a toast and a log appear.
                            if (packageManager.resolveActivity(detailsIntent, 0) != null) {
                                startActivity(detailsIntent)
                            } else {
                                Toast.makeText(this, "无法打开应用设置页面", Toast.LENGTH_SHORT).show()
                                Log.e("CardRecorder_MainActivity", "跳转通用应用设置页面失败")
                            }
                        }
                    }
                    // Replies true whichever page opened, or none at all.
                    result.success(true)
                }
                "startCardRecorder" -> {
                    val args = call.arguments as? Map<*, *>
                    if (args != null) {
                        // Start parameters are stored before the auth check, so
                        // requireAnalysisAuthSafe and the service can read them.
                        SessionManager.applyStartParams(args)
                        if (SessionManager.requireAnalysisAuthSafe()) {
                            openAnalysisAuthAndStart(result)
                            // The auth path answers result asynchronously, so returning here keeps
                            // the reply from being sent twice.
                            return@setMethodCallHandler
                        }
                        // Clears any auth left from an earlier run when this start needs none.
                        AnalysisAuthManager.clear()
                        // Replies false only when overlay permission was missing and the dialog
                        // was shown. Otherwise it replies true once the consent flow has been
                        // scheduled.
                        result.success(startCardRecordingService())
                    } else {
                        result.error("INVALID_ARGS", "startCardRecorder args invalid", null)
                    }
                }
                "stopCardRecorder" -> {
                    try {
                        // stop floating window service
                        val intent = Intent(this, NewFloatingWindowService::class.java)
                        stopService(intent)
                        // The flags and the store phase are reset, so a later start can request
                        // consent again.
                        screenRecordingStarted = false
                        ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.STOPPED, "stop_requested", "MainActivity.stopCardRecorder")
                        AnalysisAuthManager.clear()
                        try { 
                            // The stop is already done by this point, so a failed notification to
                            // Flutter is ignored.
                            StartNotifyBridge.notifyStopped()
                        } catch (e: Throwable) { 
                            // ignore Flutter回传失败，避免影响停止流程
                        }
                        result.success(true)
                    } catch (e: Throwable) {
                        Log.e("CardRecorder_MainActivity", "停止服务失败: ${e.message}")
                        result.error("stop_failed", e.message, null)
                    }
                }
                "getAccessToken" -> {
                    try {
                        // 获取后端返回的accessToken
                        val accessToken = SessionManager.accessToken()
                        result.success(accessToken)
                    } catch (e: Throwable) {
                        Log.e("CardRecorder_MainActivity", "获取AccessToken失败: ${e.message}")
                        result.error("get_access_token_failed", e.message, null)
                    }
                }
                "getOAID" -> {
                    try {
                        result.success(SessionManager.oaidSafe())
                    } catch (e: Throwable) {
                        Log.e("CardRecorder_MainActivity", "获取OAID失败: ${e.message}")
                        result.error("oaid_failed", e.message, null)
                    }
                }
                "updateAccessToken" -> {
                    // 更新后端返回的accessToken（本地缓存）
                    val args = call.arguments
                    if (args is Map<*, *>) {
                        // A missing or non-string accessToken is stored as an empty string.
                        // Non-map arguments leave the token untouched, yet the call still replies
                        // true.
                        val token = args["accessToken"] as? String ?: ""
                        SessionManager.setAccessToken(token)
                    }
                    result.success(true)
                }
                "updateGameTips" -> {
                    try {
                        val args = call.arguments as? Map<*, *>
                        if (args != null) {
                            // The whole argument map is stored as one JSON string.
                            val json = Gson().toJson(args)
                            SessionManager.setGameTips(json)
                            result.success(true)
                        } else {
                            Log.w("CardRecorder_MainActivity", "updateGameTips 参数类型非 Map，忽略")
                            result.success(false)
                        }
                    } catch (e: Throwable) {
                        Log.e("CardRecorder_MainActivity", "updateGameTips 处理失败: ${e.message}")
                        result.error("update_gametips_failed", e.message, null)
                    }
                }
                "privacyAccepted" -> {
                    try {
                        val args = call.arguments
                        // Accepts either a map with an accepted key or a bare boolean. Any other
                        // shape counts as not accepted.
                        val accepted = when (args) {
                            is Map<*, *> -> (args["accepted"] as? Boolean) ?: false
                            is Boolean -> args
                            else -> false
                        }
                        // The session is initialised again before writing, just as onCreate does.
                        SessionManager.safeInit(applicationContext)
                        SessionManager.setAccepted(accepted)
                        result.success(true)
                    } catch (e: Throwable) {
                        Log.e("CardRecorder_MainActivity", "设置隐私协议状态失败: ${e.message}")
                        result.error("privacy_failed", e.message, null)
                    }
                }
                "restartApp" -> {
                    // Acceptance is stored before the relaunch, so the new process starts in the
                    // accepted state.
                    SessionManager.setAccepted(true)
                    restartApp()
                    // 注意：这里不需要调用result.success()，因为应用会立即终止
                }
                "register", "reportRegisterEvent" -> {
                    // 上报注册转化事件
                    try {
                        // The channel decides which conversion SDK is used. If neither channel
                        // matches, nothing is reported, but the reply is still true.
                        if (ChannelManager.isBaiduChannel(this)) {
                            val eventExtend = JSONObject()
                            BaiduAction.logAction("REGISTER", eventExtend)
                        } else if (ChannelManager.isDouyinChannel(this)) {
                            // 抖音 SDK
                            ConvertReportHelper.onEventRegister("wechat", true)
                        }
                        result.success(true)
                    } catch (e: Throwable) {
                        Log.e("CardRecorder_MainActivity", "上报注册事件失败: ${e.message}")
                        result.error("register_failed", e.message, null)
                    }
                }
                "syncPurchaseOrders", "Purchase" -> {
                    // Non-map arguments are accepted silently and reply true.
                    if(call.arguments is Map<*, *>) {
                        val arguments = call.arguments as Map<*, *>
                        try {
                            val ordersJson = arguments["orders"] as? String
                            val accessToken = arguments["accessToken"] as? String
                            // The literal text "null" is treated like a missing value, so nothing
                            // is reported.
                            if (ordersJson != null && ordersJson != "null") {
                                try {
                                    // The TypeToken keeps the generic list type that Gson needs to
                                    // build ReportOrders objects.
                                    val token = object : TypeToken<ArrayList<ReportOrders?>?>() {}.type
                                    val list = Gson().fromJson<ArrayList<ReportOrders>>(ordersJson, token)
                                    if (list.size > 0) {
                                        // 循环订单并上报到第三方SDK
                                        for (i in list.indices) {
                                            // Each order has its own try block, so one bad entry
                                            // is logged and the loop goes on to the next.
                                            try {
                                                //第三方sdk上报
                                                if (ChannelManager.isBaiduChannel(this)) {
                                                    val eventExtend = JSONObject().apply {
                                                        // The order price is sent as the purchase amount.
                                                        put("purchase_money", list[i].price)
                                                    }
                                                    BaiduAction.logAction("PURCHASE", eventExtend)
                                                } else if (ChannelManager.isDouyinChannel(this)) {
                                                    // 抖音 SDK
                                                    ConvertReportHelper.onEventPurchase(
                                                        "gift",
                                                        "flower",
                                                        list[i].id.toString(),
                                                        1,
                                                        "wechat",
                                                        "¥",
                                                        true,
                                                        list[i].price
                                                    )
                                                }
                                                //后端上报
                                                val reportRequest = NetworkManager.getApiService().reported(
                                                    Reported(list[i].id.toString())
                                                )
                                                // The subscription is not kept. The request finishes
                                                // after the reply below has already gone, and the
                                                // success consumer ignores the response.
                                                reportRequest.observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(Consumer { r: BaseResponse<Any?>? -> },
                                                        Consumer { throwable: Throwable ->
                                                            // 上报失败只记录日志，不抛异常
                                                            if (throwable is IOException) {
                                                                // 网络异常：记录警告日志
                                                                Log.w("CardRecorder_MainActivity", "第${i+1}个订单上报网络异常: ${throwable.message}")
                                                            } else {
                                                                Log.e("CardRecorder_MainActivity", "第${i+1}个订单上报失败: ${throwable.message}")
                                                            }
                                                        })
                                            } catch (e: Exception) {
                                                Log.e("CardRecorder_MainActivity", "处理第${i+1}个订单异常: ${e.message}")
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A malformed orders string is only logged, and the call still
                                    // replies true.
                                    Log.e("CardRecorder_MainActivity", "解析订单数据异常: ${e.message}")
                                    e.printStackTrace()
                                }
                            }
                            // The reply is sent once the loop has queued its requests, not once
                            // the backend reports are done.
                            result.success(true)
                        } catch (e: Throwable) {
                            Log.e("CardRecorder_MainActivity", "Purchase处理失败: ${e.message}")
                            result.error("purchase_failed", e.message, null)
                        }
                    } else {
                        result.success(true)
                    }
                }
                else -> {
                    Log.w("CardRecorder_MainActivity", "未实现的Flutter方法调用: ${call.method}")
                    // Unknown method names reach Flutter as not implemented rather than as an
                    // error.
                    result.notImplemented()
                }
            }
        }
    }

    private fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(this)

    /**
     * Tries the candidate settings screens in list order and launches the first one that resolves.
     * If none resolves, it opens the app-details page with a long toast.
     */
    private fun openOppoFamilyAutoStartSettings(appDetailsIntent: Intent) {
        val candidates = listOf(
            Intent().setClassName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ),
            Intent().setClassName(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity"
            ),
            Intent().setClassName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            ),
            Intent().setClassName(
                "com.oplus.safecenter",
                "com.oplus.safecenter.permission.startup.StartupAppListActivity"
            ),
            Intent().setClassName(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"
            ),
            Intent().setClassName(
                "com.coloros.safecenter",
                "com.coloros.privacypermissionsentry.PermissionTopActivity"
            )
        )

        for (intent in candidates) {
            try {
                // Each candidate gets FLAG_ACTIVITY_NEW_TASK before it is resolved.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A null resolve means that screen is not installed, so the loop moves on to the
                // next candidate.
                if (packageManager.resolveActivity(intent, 0) != null) {
                    startActivity(intent)
                    return
                }
            } catch (e: Exception) {
                Log.e(
                    "CardRecorder_MainActivity",
                    "OPPO family autostart candidate failed: ${e.message}"
                )
            }
        }

        try {
            // The fallback launch can also throw. In that case the manual-directions toast
            // replaces the long hint.
            startActivity(appDetailsIntent)
            Toast.makeText(this, "请在应用信息中开启自启动/允许后台运行", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "请前往：设置 → 应用设置 → 自启动管理", Toast.LENGTH_SHORT).show()
            Log.e("CardRecorder_MainActivity", "跳转OPPO自启动设置失败: ${e.message}")
        }
    }

    /**
     * When permission is already granted, nothing opens and no result comes back.
     */
    private fun requestOverlayPermission() {
        if (!hasOverlayPermission()) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE)
        }
    }

    
    private fun checkOverlayDisplayPermission(): Boolean {
        // Performs the same check as hasOverlayPermission.
        return Settings.canDrawOverlays(this)
    }

    private fun initMediaProjectionManager() {
        // This is the entry point that both startCardRecordingService branches use to ask for
        // capture consent.
        launchProjectionPermissionIfReady()
    }

    /**
     * The guards run in this order: in-flight request, outstanding flag, store phase, finishing or
     * destroyed activity, and finally lifecycle state. For example, a retry posted while the
     * consent screen is already up returns at the first guard and leaves every flag as it was.
     */
    private fun launchProjectionPermissionIfReady() {
        if (projectionPermissionRequestInFlight) {
            return
        }
        if (screenRecordingStarted) {
            return
        }
        if (!ScreenCaptureLifecycleStore.canRequestPermission()) {
            Log.i("CardRecorder_MainActivity", "skip projection permission request: ${ScreenCaptureLifecycleStore.snapshot()}")
            return
        }
        if (mediaProjectionManager == null) {
            // The manager may be missing if onCreate ran without setting it, so it is fetched
            // again here.
            mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        }
        if (isFinishing || isDestroyed) {
            // Clearing the pending flag stops onResume from re-posting for an activity that is
            // going away.
            pendingProjectionPermissionRequest = false
            return
        }
        // 未处于 resumed 状态时延迟重试，等页面恢复后再发起授权请求。
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // The pending flag and the delayed retry both stay active. Whichever launches first
            // sets the in-flight flag, and the other then returns.
            pendingProjectionPermissionRequest = true
            projectionRestartHandler.postDelayed({
                launchProjectionPermissionIfReady()
            }, PROJECTION_PERMISSION_RETRY_DELAY_MS)
            return
        }

        pendingProjectionPermissionRequest = false
        val manager = mediaProjectionManager ?: return
        manager.createScreenCaptureIntent()?.let {
            // The phase and both flags are set before the launch, so any call made while the
            // consent screen is up is turned away.
            ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.REQUESTING_PERMISSION, "launch_projection_permission", "MainActivity.launchProjectionPermissionIfReady")
            projectionPermissionRequestInFlight = true
            screenRecordingStarted = true
            startActivityForResult(it, SCREEN_RECORD_REQUEST_CODE)
        }
    }
    /**
     * Capture consent is handled only when both RESULT_OK and non-null data are present. A
     * cancelled consent therefore falls through to the final else branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == SCREEN_RECORD_REQUEST_CODE) {
            projectionPermissionRequestInFlight = false
            pendingProjectionPermissionRequest = false
            ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.STARTING_SERVICE, "projection_permission_granted", "MainActivity.onActivityResult")
            // 启动核心服务（使用 resultCode + data 启动 MediaProjection）
            val serviceIntent = Intent(this, NewFloatingWindowService::class.java).apply {
                putExtra("code", resultCode)
                // The consent data travels as a copy in the service intent, alongside the result
                // code.
                putExtra("data", Intent(data))
            }
            // Android 8.0+ 必须用 startForegroundService
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            // Cleared once the service has been started, so a later start request is not blocked.
            screenRecordingStarted = false
            // 授权完成后延迟退到后台。
            projectionRestartHandler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    // This is skipped if the activity finished during the 260 ms delay.
                    moveTaskToBack(true)
                }
            }, MOVE_TASK_TO_BACK_DELAY_MS)
        } else if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            // 检查用户是否授权了悬浮窗权限
            if (!hasOverlayPermission()) {
                // The warning dialog appears only when the user came back without granting the
                // permission.
                showOverlayPermissionRequiredDialog()
            }
        } else {
            Log.w("CardRecorder_MainActivity", "未知的ActivityResult请求码: $requestCode 或 结果码: $resultCode")
            // This also catches a cancelled or data-less capture consent, which has to reset the
            // flags so consent can be requested again.
            if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
                // 用户取消授权也要复位，允许后续重新授权
                projectionPermissionRequestInFlight = false
                pendingProjectionPermissionRequest = false
                screenRecordingStarted = false
                // The phase returns to STOPPED, which lets canRequestPermission allow a new
                // request.
                ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.STOPPED, "projection_permission_cancelled", "MainActivity.onActivityResult")
                try {
                    StartNotifyBridge.notifyStopped()
                } catch (e: Throwable) {
                    Log.w("CardRecorder_MainActivity", "录屏授权取消后回传停止状态失败: ${e.message}")
                }
            }
        }
    }


    private fun showOverlayPermissionRequiredDialog() {
        // The custom layout is inflated into this styled dialog.
        val builder = AlertDialog.Builder(this, R.style.OverlayPermissionDialog)
        val dialog = builder.create()
        
        // 使用自定义布局
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_overlay_permission, null)
        val llBackground = dialogView.findViewById<LinearLayout>(R.id.ll_background)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
        
        dialog.setView(dialogView)
        dialog.setCancelable(true)
        
        // 根据package动态设置背景和文字颜色
        val currentPackage = packageName
        // Exactly one package name gets a white background with black text, and every other
        // package gets the reverse.
        if (currentPackage == "com.laojiefang.freecardrecorder") {
            // 背景色 #FFFFFF, 文字颜色 #000000
            llBackground.setBackgroundColor(Color.parseColor("#FFFFFF"))
            tvTitle.setTextColor(Color.parseColor("#000000"))
            tvContent.setTextColor(Color.parseColor("#000000"))
        } else {
            // 背景色 #000000, 文字颜色 #FFFFFF
            llBackground.setBackgroundColor(Color.parseColor("#000000"))
            tvTitle.setTextColor(Color.parseColor("#FFFFFF"))
            tvContent.setTextColor(Color.parseColor("#FFFFFF"))
        }
        
        // 设置点击事件
        dialogView.findViewById<Button>(R.id.btn_open_permission).setOnClickListener {
            // The button only closes the dialog and opens no settings page.
            dialog.dismiss()
        }
        
        dialog.show()
    }

    /**
     * Returns false only when overlay permission is missing, after showing the settings dialog.
     * Otherwise it returns true right after the consent request has been scheduled.
     */
    private fun startCardRecordingService(): Boolean {
        // 先检查悬浮窗权限
        val hasOverlayPermission = checkOverlayDisplayPermission()
        if (!hasOverlayPermission) {
            requestOverlayDisplayPermission()
            return false
        }
        // A running service is stopped first, and the new consent request is made only after
        // polling shows it has ended.
        if (isServiceRunning(NewFloatingWindowService::class.java)) {
            // Stop service first
            val serviceIntent = Intent(this, NewFloatingWindowService::class.java)
            stopService(serviceIntent)
            screenRecordingStarted = false
            projectionPermissionRequestInFlight = false
            pendingProjectionPermissionRequest = false
            ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.STOPPED, "restart_stop_old_service", "MainActivity.startCardRecordingService")
            // Drops every pending poll, retry and move-to-back, so an old cycle cannot run again
            // once the new one starts.
            projectionRestartHandler.removeCallbacksAndMessages(null)
            // After service stopped, wait until service is really gone then request projection permission again
            waitForProjectionServiceStoppedAndRestart()
        } else {
            screenRecordingStarted = false
            projectionPermissionRequestInFlight = false
            pendingProjectionPermissionRequest = false
            // The phase is set to STOPPED even when nothing was running, so the store allows the
            // next request.
            ScreenCaptureLifecycleStore.update(ScreenCaptureLifecycleStore.Phase.STOPPED, "start_prepare_request", "MainActivity.startCardRecordingService")
            projectionRestartHandler.removeCallbacksAndMessages(null)
            // Service not running, request projection permission directly
            initMediaProjectionManager()
        }
        return true
    }

    private fun waitForProjectionServiceStoppedAndRestart(attempt: Int = 0) {
        val running = isServiceRunning(NewFloatingWindowService::class.java)
        // For example, if the service is still listed at attempts 0 to 7, eight polls run. Attempt
        // 8 then fails the limit check and asks for consent anyway.
        if (running && attempt < PROJECTION_RESTART_MAX_ATTEMPTS) {
            projectionRestartHandler.postDelayed({
                waitForProjectionServiceStoppedAndRestart(attempt + 1)
            }, PROJECTION_RESTART_POLL_INTERVAL_MS)
            return
        }
        Log.i("CardRecorder_MainActivity", "restart projection after stop: attempt=$attempt, serviceRunning=$running")
        initMediaProjectionManager()
    }

    private fun openAnalysisAuthAndStart(result: MethodChannel.Result) {
        try {
            val request = AnalysisAuthModels.OpenRequest()
            // The request always sends permitVersion "1".
            request.permitVersion = "1"
            NetworkManager.getApiService().openAnalysisAuth(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response: BaseResponse<AnalysisAuthModels.BundleData>? ->
                    if (response != null && response.isSuccess() && response.data != null) {
                        val installResult = AnalysisAuthManager.installBundle(applicationContext, response.data)
                        if (!installResult.success) {
                            Log.w("AnalysisAuth", "install auth failed: ${installResult.message}")
                            // The install result's own code and message reach Flutter as the
                            // error.
                            result.error(installResult.code, installResult.message, null)
                            return@Consumer
                        }
                        // Only a successfully installed bundle leads on to the overlay check and
                        // the consent flow.
                        result.success(startCardRecordingService())
                        return@Consumer
                    }
                    val message = response?.message ?: "auth response empty"
                    // On an expired login, the session is cleared and Flutter is told, and the
                    // call still ends with AUTH_OPEN_FAILED.
                    if (isLoginExpiredResponse(response)) {
                        handleLoginExpiredFromNative("analysis_auth_response", message)
                    }
                    Log.w("AnalysisAuth", "open auth failed: $message")
                    result.error("AUTH_OPEN_FAILED", message, null)
                }, Consumer { e: Throwable ->
                    if (isLoginExpiredThrowable(e)) {
                        handleLoginExpiredFromNative("analysis_auth_http", e.message)
                    }
                    Log.w("AnalysisAuth", "open auth request error: ${e.message}")
                    result.error("AUTH_OPEN_ERROR", e.message, null)
                })
        } catch (e: Throwable) {
            // Catches synchronous failures from building or subscribing to the request.
            Log.w("AnalysisAuth", "open auth invoke failed", e)
            result.error("AUTH_OPEN_ERROR", e.message, null)
        }
    }

    /**
     * Treats a response as expired on code 401, or on the message "Unauthorized" in any letter
     * case. A null response never counts.
     */
    private fun isLoginExpiredResponse(response: BaseResponse<*>?): Boolean {
        if (response == null) {
            return false
        }
        if (response.code == 401) {
            return true
        }
        return "Unauthorized".equals(response.message, ignoreCase = true)
    }

    /**
     * An HttpException is judged only by its status code. Any other throwable is judged by its
     * message: for example, a message of "timeout 401" or "UNAUTHORIZED access" counts, while a
     * null message does not.
     */
    private fun isLoginExpiredThrowable(throwable: Throwable?): Boolean {
        if (throwable is HttpException) {
            return throwable.code() == 401
        }
        val message = throwable?.message ?: ""
        return message.contains("401") || message.lowercase(Locale.US).contains("unauthorized")
    }

    /**
     * Clears the stored token and all analysis-auth data, then tells Flutter which source reported
     * the expiry.
     */
    private fun handleLoginExpiredFromNative(source: String, message: String?) {
        SessionManager.clearAccessToken()
        AnalysisAuthManager.clearAll(applicationContext)
        StartNotifyBridge.notifyAuthTokenExpired(source, message)
        Log.w("AnalysisAuth", "login expired from native source=$source message=$message")
    }


    /**
     * Matches running services by class name. Since Android 8, getRunningServices lists only the
     * caller's own services. A SecurityException counts as not running, so the start path then
     * asks for consent without polling.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return try {
            manager.getRunningServices(Integer.MAX_VALUE).any { it.service.className == serviceClass.name }
        } catch (e: SecurityException) {
            Log.e("CardRecorder_MainActivity", "检查服务运行状态失败（权限异常）: ${e.message}")
            false
        }
    }

    /**
     * Relaunches through the launcher intent with a cleared task, then finishes and ends the
     * process, so the channel call that led here never gets a reply.
     */
    private fun restartApp() {
        val packageManager = packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
        System.exit(0)
    }
}
