/*
 * Posts a finished game record to the server and hands the parsed result to an optional callback.
 * report reads the session token and returns silently if the token or the record id is empty.
 * Otherwise it subscribes to the API call, with results delivered on the Android main thread.
 * reportIfNeeded adds a null-context check before delegating to report.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.NetworkManager;
import com.example.qnjisuanqi.OutData;
import com.example.qnjisuanqi.SessionManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class GameRecordReporter {

    /**
     * Both methods default to no-ops, so callers override only what they need. onSuccess may
     * receive null.
     */
    public interface Callback {
        default void onSuccess(JSONObject data) {}
        default void onError(Throwable e) {}
    }

    public static void report(int gametype, String recordId, Callback callback) {
        String token = "";
        try {
            // Any failure while reading the token is treated as having no token, which stops the
            // report below.
            token = SessionManager.INSTANCE.accessToken();
        } catch (Throwable tokenEx) {
            token = "";
        }
        // In this case no request is sent and the callback is never invoked.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(recordId)) {
            return;
        }

        // The Disposable passed to onSubscribe is not kept, so this method offers no way to cancel
        // the request.
        NetworkManager.getApiService().postGameRecord(new OutData(recordId, gametype))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(String jsonData) {
                        try {
                            JSONObject changeInfo = new JSONObject(jsonData);
                            // The "data" field holds JSON text that is parsed as its own object.
                            // An absent or empty field gives onSuccess(null), and text that fails
                            // to parse reaches onError instead.
                            if (!TextUtils.isEmpty(changeInfo.optString("data"))) {
                                JSONObject data = new JSONObject(changeInfo.optString("data"));
                                if (callback != null) callback.onSuccess(data);
                            } else {
                                if (callback != null) callback.onSuccess(null);
                            }
                        } catch (Exception ex) {
                            if (callback != null) callback.onError(ex);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // For HTTP errors, the status code and error body are logged first. The
                        // callback then receives the original exception, not the body.
                        if (e instanceof HttpException) {
                            HttpException he = (HttpException) e;
                            int code = he.code();
                            try {
                                String errStr = he.response().errorBody().string();
                                Log.w("GameRecordReporter", "HTTP " + code + " body=" + errStr);
                                try { new JSONObject(errStr); } catch (JSONException ex2) {}
                            } catch (IOException io) {
                                // A failure to read the body is only logged, and the callback
                                // still runs after it.
                                Log.w("GameRecordReporter", "read error body fail:" + io.getMessage());
                            }
                        }
                        if (callback != null) callback.onError(e);
                    }

                    @Override public void onComplete() {}
                });
    }

    /**
     * Returns without sending anything when context is null. Otherwise it ends in the same report
     * call with the same arguments.
     */
    public static void reportIfNeeded(Context context,
                                      int gametype,
                                      String recordId,
                                      Callback callback) {
        if (context == null) {
            return;
        }
        try {
            context.getApplicationContext().getPackageName();
        } catch (Throwable ignored) {
        }
        report(gametype, recordId, callback);
    }
}
