/*
 * Adds shared headers to each outgoing OkHttp request and then passes the rebuilt request down the
 * chain. The headers are channel, version, os, a bearer Authorization token and deviceuuid. The
 * channel and version lookups sit inside catch blocks, so a failure there drops at most that
 * header, and the request still goes out.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.text.TextUtils;

import com.example.qnjisuanqi.channel.ChannelManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;

/** OkHttp 通用请求头拦截器：统一附加 channel、version、Authorization、deviceuuid 等。 */
public class CommonHeaderInterceptor implements Interceptor {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Request.Builder.header replaces any header of the same name already on the request, so
        // no value here is sent twice.
        Request.Builder builder = request.newBuilder();
        String channel = null;
        // channel：优先取 ChannelManager 的渠道名；取不到或出错时回退 CHANNEL_NAME
        try {
            Context ctx = AppInfoCache.getAppContext();
            if (ctx != null) channel = ChannelManager.getChannel(ctx);
            // If there is no app context, or ChannelManager returns null or empty, the value falls
            // back to CHANNEL_NAME.
            if (TextUtils.isEmpty(channel)) channel = Constants.CHANNEL_NAME;
            if (!TextUtils.isEmpty(channel)) builder.header("channel", channel);
        } catch (Throwable ignore) {
            // Fallback path for when the lookup throws before the header was set; it only sets the
            // header if CHANNEL_NAME is non-empty.
            if (!TextUtils.isEmpty(Constants.CHANNEL_NAME)) builder.header("channel", Constants.CHANNEL_NAME);
        }
        String version = null;
        // 版本号：App 版本（versionName）
        try {
            version = AppInfoCache.getVersionName();
            if (!TextUtils.isEmpty(version)) builder.header("version", version);
        } catch (Throwable ignore) {}
        // 标记平台
        builder.header("os", "android");
        String token = SessionManager.INSTANCE.accessToken();
        // With a null or empty token the request goes out with no Authorization header at all, not
        // an empty bearer value.
        if (!TextUtils.isEmpty(token)) builder.header("Authorization", "Bearer " + token);
        String deviceId = AppInfoCache.getDeviceUUID();
        if (!TextUtils.isEmpty(deviceId)) builder.header("deviceuuid", deviceId);
        Request newReq = builder.build();
        return chain.proceed(newReq);
    }
}
