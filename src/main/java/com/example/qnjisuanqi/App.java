/*
 * Start-up for the app process that puts all third-party SDK setup behind stored privacy consent.
 * onCreate first fills the shared caches: AppInfoCache, the Constants base URL and SessionManager.
 * It then returns early if consent is missing. After consent it starts UMeng analytics, installs
 * the crash handler, loads the msaoaidsec native library, and starts the Baidu and Douyin
 * conversion SDKs when ChannelManager reports those channels. Baidu setup picks settings by
 * package name, initialises BaiduAction and then gets an OAID asynchronously, preferring the value
 * saved in SessionManager and posting every callback to the main thread. A second OAID path
 * through MdidSdkHelper saves an obtained OAID and notifies StartNotifyBridge.
 */
package com.example.qnjisuanqi;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.baidu.mobads.action.BaiduAction;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.example.qnjisuanqi.channel.ChannelManager;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    private static final String TAG = "AppLife";

    // ==== Baidu 配置===
    private static final class BaiduCfg {
        /**
         * siteId and appKey go straight to BaiduAction.init, and fetchOaid decides whether the
         * finishing Baidu calls wait for the OAID callback or run at once.
         */
        final int siteId;
        final String appKey;
        final boolean fetchOaid;
        BaiduCfg(int siteId, String appKey, boolean fetchOaid) {
            this.siteId = siteId; this.appKey = appKey; this.fetchOaid = fetchOaid;
        }
    }
    /**
     * Gets the OAID result on the main thread; null means no OAID was found, the lookup reported
     * an error, or setting it up threw.
     */
    public interface OaidCallback { void onDone(String oaid); }

    /**
     * Set once in onCreate from SessionManager; each init method checks it again, so calling one
     * before consent does nothing.
     */
    private boolean privacyAccepted = false;
    /**
     * Stops a second BDConvert.init in this process; it stays false when init throws, so a later
     * call tries again.
     */
    private boolean douyinInited = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // ========== 0) 进入序号：硬断点 ==========
        high("onCreate start");

        // ========== 1) 全局上下文、日志、Session ==========
        AppInfoCache.init(this);
        // AppInfoCache.init must come first, since isDebug and every other getter throw
        // IllegalStateException until init has run.
        Log.setDebug(AppInfoCache.isDebug());
        Constants.initBaseUrlByPackage(getPackageName());
        // Runs before the consent check, so session setup and the AppInfoCache debug log happen
        // even when consent is missing.
        initSessionAndCache();

        // ========== 2) 隐私同意状态 ==========
        privacyAccepted = SessionManager.acceptedSafe();
        Log.e(TAG, "privacyAccepted=" + privacyAccepted); // ← 必打，定位“没同意就初始化”的进程
        // Without consent onCreate stops here, so no analytics, crash handler, attribution SDK or
        // Flutter channel is set up in this process.
        if (!privacyAccepted) return;

        // ========== 3) U-Meng ==========
        initUmengIfAccepted();
        RecorderTelemetryReporter.installCrashHandler();

        // ========== 4) oaid_msa ==========
        safeLoadMsaoaid();

        // ========== 5) Baidu ==========
        initBaiduIfNeeded();

        // ========== 6) douyin ==========
        initDouyinIfNeeded();

        // ========== 7) flutter  ==========
        FlutterChannelManager.getInstance(this);

        high("onCreate end");
    }

    // ====== Session / AppInfoCache ======
    private void initSessionAndCache() {
        try {
            SessionManager.INSTANCE.init(this);
            // A throw from init or accessToken is logged and shown as a toast instead of aborting
            // onCreate.
            SessionManager.INSTANCE.accessToken();
        } catch (Throwable e) {
            Log.w(TAG, "SessionManager init failed: " + e.getMessage());
            // The toast is wrapped too, because a failure to show it must not break start-up.
            try { Toast.makeText(this,"Session init fail",Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        }
        AppInfoCache.logDebugInfo(this);
    }

    // ====== U-Meng：同意后初始化 ======
    private void initUmengIfAccepted() {
        if (!privacyAccepted) return;
        String appKey = AppInfoCache.getUmengKey();
        // preInit is called before init with the same key; an empty key read from the manifest is
        // still passed through.
        UMConfigure.preInit(this, appKey, "android");
        UMConfigure.init(this, appKey, "android", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        UMConfigure.setLogEnabled(false); // 可按需要开启
    }

    // ====== Baidu：按包名配置 + 同意后初始化；B 方案获取 OAID ======
    private void initBaiduIfNeeded() {
        if (!ChannelManager.isBaiduChannel(this)) return;
        if (!privacyAccepted) return;

        String pkg = getPackageName();
        BaiduCfg cfg = resolveBaiduCfg(pkg);
        // Packages with no entry in resolveBaiduCfg skip Baidu entirely after this warning.
        if (cfg == null) { Log.w(TAG, "未匹配到百度配置, pkg=" + pkg); return; }
        // Loads the native library again just before BaiduAction.init; safeLoadMsaoaid swallows
        // any failure, so this never stops setup.
        safeLoadMsaoaid(); // 正式初始化前加载一次
        initBaiduSdk(cfg);
    }

    //================================= 抖音 ==========================
    private void initDouyinIfNeeded() {
        if (!ChannelManager.isDouyinChannel(this)) return;
        if (!privacyAccepted) return;
        if (douyinInited) return;

        try {
            BDConvertConfig cfg = new BDConvertConfig();
            cfg.setAutoSendLaunchEvent(true);  // B模式：显式开启
            cfg.setEnableLog(true);
            BDConvert.INSTANCE.init(this, cfg);
            douyinInited = true;
            Log.e(TAG, "BDConvert init done (B-mode)");
        } catch (Throwable e) {
            Log.w(TAG, "BDConvert init fail(B-mode): " + e.getMessage());
        }
    }
    //================================= 抖音 ==========================

    //===================oaid_msa==================
    private void safeLoadMsaoaid() {
        // Any Throwable, UnsatisfiedLinkError included, is caught and logged, so a missing library
        // never stops start-up.
        try { System.loadLibrary("msaoaidsec"); Log.e(TAG, "msaoaidsec loaded"); }
        catch (Throwable e) { Log.w(TAG, "load msaoaidsec fail: " + e.getMessage()); }
    }

    /** ========= B 方案：调用库适配器获取 OAID ========= */
    private void fetchOaidViaLib() {
        // Passes a null callback, so only the saving and BaiduAction.setOaid side effects happen.
        fetchOaidViaLibAsync(null);
    }

    /** ========= B 方案：异步拿 OAID（回调在主线程） ========= */
    private void fetchOaidViaLibAsync(final OaidCallback cb) {
        try {
            // 优先用已持久化的 OAID（即便百度初始化慢，也能立即回调）
            String cached = SessionManager.oaidSafe();
            // A non-empty cached value short-circuits: it is pushed to BaiduAction and the
            // callback is posted without asking DeviceID.
            if (cached != null && !cached.isEmpty()) {
                Log.e(TAG, "Baidu_Action(use cache)=" + cached);
                try { BaiduAction.setOaid(cached); } catch (Throwable ignore) {}
                if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onDone(cached));
                return;
            }

            // 冷启首次：走库适配器异步拿
            IGetter getter = new IGetter() {
                @Override public void onOAIDGetComplete(String oaid) {
                    Log.e(TAG, "Baidu_Action(obtained)=" + oaid);
                    // A null or empty result is handled like an error: nothing is saved and the
                    // callback gets null.
                    if (oaid == null || oaid.isEmpty()) {
                        if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onDone(null));
                        return;
                    }
                    // Saved before the main-thread post, so the next start takes the cache path
                    // above.
                    try { SessionManager.INSTANCE.setOaid(oaid); } catch (Throwable ignore) {}
                    // setOaid and the callback run together on the main thread, so the callback
                    // runs after BaiduAction has the OAID.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { BaiduAction.setOaid(oaid); } catch (Throwable ignore) {}
                        if (cb != null) cb.onDone(oaid);
                    });
                }
                @Override public void onOAIDGetError(Exception e) {
                    Log.w(TAG, "Baidu_Action error: " + (e==null? "null" : e.getMessage()));
                    if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onDone(null));
                }
            };
            DeviceID.getOAID(this, getter);

        } catch (Throwable e) {
            Log.w(TAG, "fetchOaidViaLibAsync fail: " + e.getMessage());
            // Every path, a throw while setting up the lookup included, ends with a posted
            // callback whenever cb is non-null.
            if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onDone(null));
        }
    }

    /** 百度 SDK 初始化主流程（全部在同意后执行） */
    private void initBaiduSdk(BaiduCfg cfg) {
        try {
            BaiduAction.setPrintLog(AppInfoCache.isDebug());
            BaiduAction.init(this, cfg.siteId, cfg.appKey);
            // B方案：初始化完成后，异步获取 OAID；没拿到也要继续完成后续设置，不阻塞
            if (cfg.fetchOaid) {
                // The finishing settings run inside the callback, which also fires with null, so
                // Baidu setup completes whether or not an OAID was found.
                fetchOaidViaLibAsync(new OaidCallback() {
                    @Override public void onDone(String oaid) {
                        // Each finishing call is wrapped on its own, so a failure in one still
                        // lets the other and the log run.
                        try { BaiduAction.setActivateInterval(App.this, 7); } catch (Throwable ignore) {}
                        try { BaiduAction.setPrivacyStatus(1); } catch (Throwable ignore) {}
                        Log.e(TAG, "Baidu_Action init done, siteId=" + cfg.siteId);
                    }
                });
            } else {
                // Same finishing calls as the callback path but not wrapped: a throw here goes to
                // the outer catch and skips the success log.
                BaiduAction.setActivateInterval(this, 7);
                BaiduAction.setPrivacyStatus(1);
                Log.e(TAG, "Baidu_Action init done, siteId=" + cfg.siteId);
            }
        } catch (Throwable e) {
            Log.w(TAG, "BaiduAction init fail: " + e.getMessage());
        }
    }

    /** 根据包名解析百度配置 */
    private BaiduCfg resolveBaiduCfg(String pkg) {
        // Returns null for any package not listed, which initBaiduIfNeeded treats as no Baidu for
        // this build; every listed package asks for the OAID.
        switch (pkg) {
            case "com.laojiefang.freecardrecorder":
                return new BaiduCfg(22437, "BAIDU_APP_KEY_PLACEHOLDER_1", true);
            case "com.laojiefang.highcardrecorder":
                return new BaiduCfg(22495, "BAIDU_APP_KEY_PLACEHOLDER_2", true);
            case "com.laojiefan.myapplication":
                return new BaiduCfg(22033, "BAIDU_APP_KEY_PLACEHOLDER_3", true);
            default:
                return null;
        }
    }
    //===================oaid_msa==================

    //=========MSA============
    private void fetchOaidViaMsa() {
        try {
            // 1) 已有缓存则不必请求
            String cached = SessionManager.oaidSafe();
            // With a cached OAID no MSA request is made, and StartNotifyBridge is not notified
            // either.
            if (cached != null && !cached.isEmpty()) {
                Log.e(TAG, "OAID(use cache)=" + cached);
                return;
            }

            // 2) 先“注册证书”，再调用以 App 为入参的 InitSdk
            boolean ok;
            try {
                // 从 assets 里读取证书文件的完整内容
                ok = MdidSdkHelper.InitCert(this, loadPemFromAssetFile(this, getPackageName() + ".cert.pem"));
            } catch (Error e) {
                Log.w(TAG, "InitCert error: " + e.getMessage());
                ok = false;
            }
            if (!ok) Log.w(TAG, "MSA cert not initialized or invalid");

            // 3) 顶层超时（毫秒）
            try { MdidSdkHelper.setGlobalTimeout(5000); } catch (Error ignore) {}

            final IIdentifierListener listener = new IIdentifierListener() {
                @Override public void onSupport(IdSupplier supplier) {
                    if (supplier == null) {
                        Log.w(TAG, "onSupport: supplier is null");
                        return;
                    }
                    try {
                        boolean supported = false;
                        boolean limited   = false;
                        try { supported = supplier.isSupported(); } catch (Throwable ignore) {}
                        try { limited   = supplier.isLimited();   } catch (Throwable ignore) {}

                        String oaid = supplier.getOAID();
                        Log.e(TAG, "OAID(obtained)=" + oaid + ", supported=" + supported + ", limited=" + limited);

                        // Results without an OAID end here without notice; supported and limited
                        // are read only for the log.
                        if (oaid == null || oaid.isEmpty()) return;

                        // Saving and notifying run on the main thread, and the map sent to
                        // StartNotifyBridge carries the single key oaid.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try { SessionManager.INSTANCE.setOaid(oaid); } catch (Throwable ignore) {}
                            Map<String,Object> data = new HashMap<>();
                            data.put("oaid", oaid);
                            StartNotifyBridge.notifySessionChanged(data);
                        });
                    } catch (Throwable e) {
                        Log.w(TAG, "onSupport error: " + e.getMessage());
                    }
                }
            };

            // 4) 正式 API：InitSdk
            //    - 1008614: 结果延迟（异步），走回调
            //    - 1008610: 结果正常（同步返回）
            int code = 0;
            // code stays 0 if InitSdk throws an Error, and then falls through to the unknown-code
            // warning below.
            try {
                code = MdidSdkHelper.InitSdk(
                        this,
                        AppInfoCache.isDebug(),   // 是否打印日志
                        true,                        // 要获取OAID
                        false,
                        false,
                        listener
                );
            } catch (Error e) {
                Log.w(TAG, "InitSdk throw error: " + e.getMessage());
            }

            Log.e(TAG, "MSA Init code=" + code);

            // 5) 对“无回调的错误码”用 fallback，避免“收不到回调”
            //    ✅ 正常同步返回，onSupport 会被调用
            if (code == 1008610) { Log.i(TAG, "MSA result ok (sync), callback will arrive"); return; }
            if (code == 1008614) { Log.i(TAG, "MSA result delay (async), waiting callback");  return; }

            //    1008616/1008612/1008613/1008611/1008615：直接补一次空回调，结束流程。
            if (code == 1008616 || code == 1008612 || code == 1008613
                    || code == 1008611 || code == 1008615) {
                Log.w(TAG, "MSA init no-callback error, code=" + code + ", fallback onSupport with unsupported supplier");
                // Calls the listener directly with a new IdSupplierImpl, so the same onSupport
                // path runs even though the SDK will not call back.
                try { listener.onSupport(new IdSupplierImpl()); } catch (Throwable ignore) {}
                return;
            }

            // 其他未知 code：保守起见，日志记录，不影响主流程
            Log.w(TAG, "MSA init unknown code=" + code);

        } catch (Throwable e) {
            Log.w(TAG, "fetchOaidViaMsa fail: " + e.getMessage());
        }
    }

    /** 从 assets 读取证书文本；失败返回空串 */
    private static String loadPemFromAssetFile(Context ctx, String fileName) {
        // Adds a newline after every line, the last one included: a file with lines A and B gives
        // "A\nB\n". An IOException, such as a missing <package>.cert.pem asset, returns an empty
        // string.
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = ctx.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // 逐行读取，并在每行末尾加上换行符
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            Log.w(TAG, "loadPemFromAssetFile failed for " + fileName);
            return "";
        }
    }
    //=========MSA============

    private void high(String msg) {
        // Marks the start and end of onCreate under the same tag as the consent log.
        Log.e(TAG, msg);
    }

}
