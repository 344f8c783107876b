/*
 * Sends analytics events through Umeng's MobclickAgent without throwing to the caller. reportError
 * packs tag, message and exception text under a fixed event id, while reportEvent sends a
 * caller-chosen id with caller properties whose keys are sanitised. Both merge a lazily built,
 * cached map of app and device fields plus a current timestamp. Both need AppInfoCache to supply a
 * Context, or nothing is sent. refreshStaticFields drops and rebuilds that cache.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.os.Build;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/*
 * 友盟上报工具
 *
 * 功能说明：
 * 提供统一的接口进行友盟事件上报，支持自定义属性键值对。
 *
 * 使用示例：
 * 1. 基本错误上报：
 *    UmengReporter.reportError("tag", "message", throwable);
 *
 * 2. 自定义事件上报：
 *    Map<String, String> props = new HashMap<>();
 *    props.put("eventType", "ocr_hit");
 *    props.put("labelName", "jogker");
 *    props.put("prob", "0.92");
 *    props.put("keyPoint", "maimai");
 *    props.put("path", "assets/images/jogker.jpg");
 *    UmengReporter.reportEvent("ocr_event", props);
 *
 * 注意事项：
 * - Key 中非字母、数字、下划线的字符会被替换为下划线，Value 中的换行会被替换为空格，并均做长度裁剪
 */

/**
 * 工具说明：
 * 1. reportError 接口：异常信息 + TAG + MSG，内部自动补充静态字段
 * 2. reportEvent 接口：通用事件上报 API，eventId 由调用方指定，properties 支持自定义键值对
 * 3. 两个接口共用内部的静态字段，保证 appVersion/deviceUUID 等静态字段始终存在
 */
public final class UmengReporter {

    /**
     * Event id for reportError, and the fallback id in reportEvent when the given id is null or
     * blank.
     */
    private static final String EVENT_ID = "custom_error_log";
    private static final String EXT_PREFIX = "ext_";
    private static final int MAX_FIELD_LENGTH = 256;
    private static final int MAX_KEY_LENGTH = 64;
    /**
     * Matched against the lower-cased key, so "TAG" or "Source" also gets the ext_ prefix, e.g.
     * "TAG" becomes "ext_TAG".
     */
    private static final Set<String> RESERVED_KEYS = new HashSet<>(Arrays.asList(
            "ts", "tag", "msg", "message", "exception", "source",
            "appversion", "deviceuuid", "sdkint", "deviceinfo"
    ));
    // 静态字段仅需初始化一次，避免每次错误上报都重新拼装设备信息
    private static volatile Map<String, String> STATIC_FIELDS = null;
    private UmengReporter() {}

    /**
     * 上报自定义错误日志
     *
     * 参数说明：
     * - tag: *日志标签
     * - msg: *日志内容
     * - throwable: *异常信息
     *
     * 其余信息（如 ext_ts、ext_appVersion、ext_deviceUUID、ext_sdkInt、ext_deviceInfo）会由本工具自动补全。
     */
    public static void reportError(String tag, String msg, Throwable throwable) {
        // 这里不抛出异常，保证任何情况下都不影响主流程
        try {
            // Without an application Context nothing is reported.
            Context context = getAppContext();
            if (context == null) return;
            Map<String, String> properties = buildCommonFields(tag, msg, throwable);
            dispatchEvent(context, EVENT_ID, properties);
        } catch (Throwable ignore) {
            // 方法中出现任何异常都直接忽略，避免影响正常业务逻辑
        }
    }

    /**
     * 通用事件上报接口，适合自定义埋点场景
     *
     * 参数说明：
     * - eventId: *事件标识（友盟后台的 Event ID）
     * - props: 对应的自定义属性，若 value 为对象可自行转字符串
     *
     * 工具内部会自动添加 ext_ts、ext_appVersion、ext_deviceUUID 等静态字段。
     */
    public static void reportEvent(String eventId, Map<String, String> props) {
        try {
            Context context = getAppContext();
            if (context == null) return;
            // Characters other than letters, digits and underscore become underscores, e.g.
            // "ocr-event" becomes "ocr_event".
            String safeEventId = sanitizeKey(eventId, EVENT_ID);
            Map<String, String> merged = new HashMap<>();
            Map<String, String> common = getStaticFields();
            if (common != null) merged.putAll(common);
            // Written after the static fields and before caller properties, so a caller key that
            // sanitises to ext_ts replaces this timestamp.
            merged.put("ext_ts", String.valueOf(System.currentTimeMillis()));
            if (props != null) {
                for (Map.Entry<String, String> entry : props.entrySet()) {
                    // Null or blank keys fall back to "unknown"; keys that sanitise alike, such as
                    // "a-b" and "a.b", collapse into one entry, the later in iteration order
                    // winning.
                    merged.put(sanitizeKey(entry.getKey(), "unknown"), sanitizeValue(entry.getValue()));
                }
            }
            dispatchEvent(context, safeEventId, merged);
        } catch (Throwable ignore) {
        }
    }

    /**
     * 内部方法：组装错误上报的通用字段
     *
     * 参数说明：
     * - tag: 日志标签
     * - msg: 日志消息
     * - throwable: 异常信息（可为 null）
     */
    private static Map<String, String> buildCommonFields(String tag, String msg, Throwable throwable) {
        // 组装公共字段，包括 TAG、MSG、异常信息、版本信息等
        Map<String, String> staticFields = getStaticFields();
        // A fresh map per call, so the cached static map itself is not modified here.
        Map<String, String> merged = new HashMap<>();
        if (staticFields != null) merged.putAll(staticFields);
        try {
            merged.put(EXT_PREFIX + "tag", sanitizeValue(tag == null ? "" : tag));
            merged.put(EXT_PREFIX + "msg", sanitizeValue(msg == null ? "" : msg));
            merged.put(EXT_PREFIX + "ts", String.valueOf(System.currentTimeMillis()));
            if (throwable != null) {
                // Only the throwable's toString (class name and message) is sent, not its stack
                // trace.
                merged.put(EXT_PREFIX + "exception", sanitizeValue(throwable.toString()));
            }
        } catch (Throwable ignore) {
        }
        return merged;
    }

    private static synchronized Map<String, String> getStaticFields() {
        if (STATIC_FIELDS != null) return STATIC_FIELDS;
        // 首次调用时生成静态字段，后续复用缓存结果以降低开销
        Map<String, String> map = new HashMap<>();
        try {
            String appVersion = "";
            // Each lookup falls back to an empty string on failure, so one missing value does not
            // drop the other fields.
            try { appVersion = AppInfoCache.getVersionName(); } catch (Throwable ignore) {}
            String deviceUuid = "";
            try { deviceUuid = AppInfoCache.getDeviceUUID(); } catch (Throwable ignore) {}
            map.put(EXT_PREFIX + "appVersion", sanitizeValue(appVersion));
            map.put(EXT_PREFIX + "deviceUUID", sanitizeValue(deviceUuid));
            map.put(EXT_PREFIX + "sdkInt", String.valueOf(Build.VERSION.SDK_INT));
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
            String brand = Build.BRAND == null ? "" : Build.BRAND.trim();
            String model = Build.MODEL == null ? "" : Build.MODEL.trim();
            String uuidPart = deviceUuid == null ? "" : deviceUuid;
            // Pipe-joined, e.g. manufacturer "Foo", brand "Bar", model "X1" and uuid "u" give
            // "Foo|Bar|X1|u", then cut to 256 characters.
            String deviceInfo = manufacturer + "|" + brand + "|" + model + "|" + uuidPart;
            map.put(EXT_PREFIX + "deviceInfo", sanitizeValue(deviceInfo));
        } catch (Throwable ignore) {}
        // Cached even when some fields failed, so a partial map is reused until
        // refreshStaticFields runs.
        STATIC_FIELDS = map;
        return STATIC_FIELDS;
    }

    /**
     * 清空并重新生成静态字段缓存。
     */
    public static synchronized void refreshStaticFields() {
        // Clearing first makes getStaticFields rebuild instead of returning the old map; both run
        // under the class lock.
        STATIC_FIELDS = null;
        getStaticFields();
    }

    private static void dispatchEvent(Context context, String eventId, Map<String, String> props) {
        // 优先使用带属性版本，失败时降级为把属性拼接进事件名上报
        try {
            // If the properties variant throws, the fallback sends one event whose id carries the
            // properties, e.g. "custom_error_log|ext_tag=a;ext_msg=b", in HashMap order.
            MobclickAgent.onEvent(context, eventId, props);
        } catch (Throwable e) {
            try {
                MobclickAgent.onEvent(context, eventId + "|" + mapToString(props));
            } catch (Throwable ignore) {}
        }
    }

    private static String sanitizeKey(String raw, String fallback) {
        // Trace: " 1st-key" trims to "1st-key", becomes "1st_key", starts with a digit and so ends
        // as "ext_1st_key".
        String candidate = raw == null ? "" : raw.trim();
        if (candidate.isEmpty()) {
            candidate = fallback;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String safe = sb.toString();
        // The fallback must be non-empty, since charAt(0) below reads the first character.
        if (safe.isEmpty()) safe = fallback;
        // 保留字或非字母/下划线开头时加前缀，并做长度裁剪
        String lower = safe.toLowerCase(Locale.US);
        // && binds tighter than ||: prefix when the key is reserved, or when it starts with
        // neither a letter nor an underscore.
        if (RESERVED_KEYS.contains(lower) || !Character.isLetter(safe.charAt(0)) && safe.charAt(0) != '_') {
            safe = EXT_PREFIX + safe;
        }
        // Cut after prefixing, so prefixed keys also stay within 64 characters.
        if (safe.length() > MAX_KEY_LENGTH) {
            safe = safe.substring(0, MAX_KEY_LENGTH);
        }
        return safe;
    }

    private static String sanitizeValue(String raw) {
        // CR and LF each become a space, so a CRLF pair turns into two spaces.
        String v = raw == null ? "" : raw.replace('\n', ' ').replace('\r', ' ');
        if (v.length() > MAX_FIELD_LENGTH) v = v.substring(0, MAX_FIELD_LENGTH);
        return v;
    }

    private static String mapToString(Map<String, String> map) {
        if (map == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (!first) sb.append(";");
            sb.append(e.getKey()).append("=").append(e.getValue());
            first = false;
        }
        return sb.toString();
    }

    private static Context getAppContext() {
        try {
            // Any failure here counts as no context, and the report methods then return without
            // sending.
            return AppInfoCache.getAppContext();
        } catch (Throwable ignore) {
            return null;
        }
    }
}
