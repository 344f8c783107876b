package com.example.qnjisuanqi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 正常流程：请求发出后，在 日志文本 里能搜到类似一行：
 * NetReq GET https://你的域名/xxx code=200 cost=123ms token=abc123...def4 device=xxxx
 * token= 后面是当前保存的 access_token 的 前6后4（如果 token 没保存，就会是 token=）。
 * 异常流程：如果网络中断、超时、证书问题，你会在 日志文本 里搜到：
 * err=IOException（或类似异常名），并且 code=- 依然能打印 cost 和 token。
 * 关键对比点：如果 token= 后面为空 / code=401 / token 后 4 位不是你刚登录拿到的那串尾巴
 * → 根因基本就在“请求前没挂上 token”或“token 那一刻还没保存 / 被清掉”了。
 */
public class RequestLogInterceptor implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        long t0 = System.currentTimeMillis();
        Response resp = null;
        IOException err = null;
        try {
            resp = chain.proceed(req);
            return resp;
        } catch (IOException e) {
            err = e;
            throw e;
        } finally {
            // Runs after both success and failure; only IOException fills err, so other exceptions
            // log code=- without err.
            long cost = System.currentTimeMillis() - t0;
            // Read after the call finishes, so this is the token stored now, which may differ from
            // the one sent.
            String token = SessionManager.INSTANCE.accessToken();
            // 过短的 token 无法安全截取首尾，整体打码
            String mask = (token == null) ? "" : (token.length() > 12 ? (token.substring(0,6) + "..." + token.substring(token.length()-4)) : (token.isEmpty() ? "" : "***"));
            // Masking: null or empty logs nothing, 1 to 12 chars log ***, longer tokens log first
            // 6 + ... + last 4.
            Log.i("NetReq", req.method() + " " + req.url() +
                    " code=" + ((resp==null)?"-":resp.code()) +
                    " cost=" + cost + "ms" +
                    " token=" + (mask==null? "" : mask) +
                    " device=" + AppInfoCache.getDeviceUUID() +
                    (err==null? "" : " err=" + err.getClass().getSimpleName()));
        }
    }
}
