/*
 * Keeps the engine auth bundle alive by calling the renew API on a timer driven by a main-thread
 * Handler. start posts a renew for the bundle's refreshAfter time. Each renew sends the current
 * permit, installs the returned bundle through AnalysisAuthManager and schedules the next run,
 * while a failure either retries after 30 seconds or ends the cycle. Every scheduling call first
 * removes all Handler callbacks, so at most one renew is pending. A login-expired failure, or one
 * that leaves no usable bundle, stops the scheduler and reports through Callback.onAuthExpired.
 */
package com.example.qnjisuanqi.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.qnjisuanqi.BaseResponse;
import com.example.qnjisuanqi.NetworkManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import retrofit2.HttpException;

public final class AnalysisAuthRenewScheduler {

    private static final String TAG = "AnalysisAuthRenew";
    /**
     * Used when no bundle is loaded or refreshAfter is not positive.
     */
    private static final long FALLBACK_DELAY_MS = 60_000L;
    private static final long MIN_DELAY_MS = 5_000L;
    // 非登录失效的续租失败后，bundle 仍可用时的重试间隔
    private static final long RETRY_DELAY_MS = 30_000L;

    public interface Callback {
        void onAuthExpired(String reason, boolean loginExpired);
    }

    private final Context appContext;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Disposable renewDisposable;
    /**
     * Checked by scheduleNext, scheduleRetry, renew and onRenewSuccess so that work posted or
     * returned after stop is dropped.
     */
    private boolean started = false;

    public AnalysisAuthRenewScheduler(Context context, Callback callback) {
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    public void start() {
        started = true;
        scheduleNext();
    }

    public void stop() {
        started = false;
        // Drops any pending renew and disposes an in-flight request, so neither its success nor
        // its error handler runs after stop.
        handler.removeCallbacksAndMessages(null);
        if (renewDisposable != null && !renewDisposable.isDisposed()) {
            renewDisposable.dispose();
        }
        renewDisposable = null;
    }

    private void scheduleNext() {
        handler.removeCallbacksAndMessages(null);
        if (!started) {
            return;
        }
        long refreshAfter = AnalysisAuthManager.getRefreshAfter();
        long now = System.currentTimeMillis();
        // With refreshAfter 120 s ahead the delay is 120 s. A refreshAfter already past gives a
        // negative value that is raised to 5 s. No bundle gives 60 s.
        long delay = refreshAfter > 0 ? (refreshAfter - now) : FALLBACK_DELAY_MS;
        if (delay < MIN_DELAY_MS) {
            delay = MIN_DELAY_MS;
        }
        handler.postDelayed(this::renew, delay);
    }

    private void renew() {
        if (!started) {
            return;
        }
        // Reloads a persisted bundle into memory if the memory copy is missing or no longer
        // passes, before reading it back.
        AnalysisAuthManager.restorePersistedBundle(appContext);
        AnalysisAuthModels.BundleData bundle = AnalysisAuthManager.getBundle();
        if (bundle == null || bundle.enginePermit == null) {
            hardExpire("auth bundle missing", false);
            return;
        }
        // canUseEngine allows the ten-minute grace, so renewal is still attempted shortly after
        // expiry.
        if (!AnalysisAuthManager.canUseEngine(appContext)) {
            hardExpire("permit expired before renew", false);
            return;
        }

        AnalysisAuthModels.RenewRequest request = new AnalysisAuthModels.RenewRequest();
        request.sessionId = bundle.sessionId;
        // currentPermitExp and permitVersion come from the permit payload; expiresAt and the
        // version string "1" are used when the payload is absent.
        request.currentPermitExp = bundle.enginePermit != null && bundle.enginePermit.payload != null
                ? bundle.enginePermit.payload.exp
                : bundle.expiresAt;
        request.permitVersion = bundle.enginePermit != null && bundle.enginePermit.payload != null
                ? bundle.enginePermit.payload.permitVersion
                : "1";
        request.enginePermit = bundle.enginePermit;

        Log.i(TAG, "renew engine auth sessionId=" + bundle.sessionId + " exp=" + bundle.expiresAt);
        try {
            renewDisposable = NetworkManager.getApiService().renewAnalysis(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onRenewSuccess, error -> {
                        Log.w(TAG, "renew failed: " + error.getMessage());
                        handleRenewFailure("renew request failed", isLoginExpiredThrowable(error));
                    });
        } catch (Throwable t) {
            Log.w(TAG, "renew invoke failed", t);
            handleRenewFailure("renew invoke failed", isLoginExpiredThrowable(t));
        }
    }

    private void onRenewSuccess(BaseResponse<AnalysisAuthModels.BundleData> response) {
        if (!started) {
            return;
        }
        if (response == null || !response.isSuccess() || response.getData() == null) {
            handleRenewFailure(response == null ? "renew response empty" : response.getMessage(),
                    isLoginExpiredResponse(response));
            return;
        }
        // The returned bundle must pass the same key, verification and expiry checks as any other
        // install; a rejection counts as a non-login failure.
        AnalysisAuthManager.InstallResult installResult =
                AnalysisAuthManager.installBundle(appContext, response.getData());
        if (!installResult.success) {
            handleRenewFailure(installResult.message, false);
            return;
        }
        Log.i(TAG, "renew engine auth success sessionId=" + response.getData().sessionId);
        scheduleNext();
    }

    private void handleRenewFailure(String reason, boolean loginExpired) {
        if (loginExpired) {
            hardExpire(reason, true);
            return;
        }
        // 非登录失效：当前 bundle 仍可用（含宽限期）时延迟重试，否则按硬过期处理。
        if (AnalysisAuthManager.canUsePersistedOrMemoryBundle(appContext)) {
            scheduleRetry();
            return;
        }
        hardExpire(reason, false);
    }

    private void scheduleRetry() {
        handler.removeCallbacksAndMessages(null);
        if (!started) {
            return;
        }
        handler.postDelayed(this::renew, RETRY_DELAY_MS);
    }

    private boolean isLoginExpiredResponse(BaseResponse<?> response) {
        if (response == null) {
            return false;
        }
        if (response.getCode() == 401) {
            return true;
        }
        String message = response.getMessage();
        // Login expiry is recognised by code 401 or a message equal to Unauthorized in any case;
        // every other failed response is treated as non-login.
        return "Unauthorized".equalsIgnoreCase(message);
    }

    private boolean isLoginExpiredThrowable(Throwable error) {
        if (error instanceof HttpException) {
            HttpException httpException = (HttpException) error;
            return httpException.code() == 401;
        }
        // For non-HTTP errors the message text is searched; a null message becomes the string
        // "null" and matches neither test.
        String message = error == null ? "" : String.valueOf(error.getMessage());
        return message.contains("401") || message.toLowerCase().contains("unauthorized");
    }

    private void hardExpire(String reason, boolean loginExpired) {
        // Stopping first cancels any pending or in-flight renewal before the callback runs.
        stop();
        if (loginExpired) {
            // Only login expiry also deletes the persisted bundle; other hard expiries drop just
            // the in-memory copy.
            AnalysisAuthManager.clearAll(appContext);
        } else {
            AnalysisAuthManager.clear();
        }
        if (callback != null) {
            callback.onAuthExpired(reason == null ? "auth expired" : reason, loginExpired);
        }
    }
}
