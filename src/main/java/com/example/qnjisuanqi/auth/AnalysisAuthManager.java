/*
 * Holds the current analysis auth bundle in one static field guarded by LOCK and mirrors it to
 * preferences as JSON so it survives process restarts. installFromStartArgs and installBundle
 * store and persist a bundle only if a public key is configured, AnalysisAuthVerifier accepts the
 * bundle and the permit is not expired; updateBundle stores without any check. Usability queries
 * re-verify the bundle and compare its expiry with the clock, optionally allowing a ten-minute
 * grace period. They fall back to the persisted copy, which is deleted once it no longer passes.
 * clear drops only the memory copy, while clearAll also removes the persisted one.
 */
package com.example.qnjisuanqi.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.example.qnjisuanqi.PrefUtils;
import com.example.qnjisuanqi.utils.GsonProvider;

import java.util.Map;

public final class AnalysisAuthManager {

    private static final String TAG = "AnalysisAuthManager";
    private static final String KEY_PERSISTED_BUNDLE = "analysis_auth_bundle";
    /**
     * 10 * 60 * 1000 = 600000 ms, the extra time allowed past expiry when canUseBundle is called
     * with allowGrace true.
     */
    private static final long RUNTIME_GRACE_MS = 10 * 60 * 1000L;

    private static final Object LOCK = new Object();
    /**
     * null when no bundle is loaded; read and written only while holding LOCK.
     */
    private static AnalysisAuthModels.BundleData currentBundle;

    private AnalysisAuthManager() {
    }

    /**
     * code is empty on success and one of the AUTH_* strings on failure; message is a short
     * readable reason.
     */
    public static final class InstallResult {
        public final boolean success;
        public final String code;
        public final String message;

        private InstallResult(boolean success, String code, String message) {
            this.success = success;
            this.code = code;
            this.message = message;
        }

        public static InstallResult success() {
            return new InstallResult(true, "", "");
        }

        public static InstallResult fail(String code, String message) {
            return new InstallResult(false, code, message);
        }
    }

    public static InstallResult installFromStartArgs(Context context, Map<?, ?> args) {
        if (args == null) {
            return InstallResult.fail("AUTH_ARGS_EMPTY", "start args empty");
        }
        Object bundleObj = args.get("authBundle");
        if (!(bundleObj instanceof Map<?, ?>)) {
            return InstallResult.fail("AUTH_BUNDLE_MISSING", "authBundle missing");
        }
        try {
            // The untyped map is round-tripped through JSON so Gson can bind it to BundleData. An
            // exception in either step becomes AUTH_BUNDLE_INVALID instead of propagating.
            String json = GsonProvider.get().toJson(bundleObj);
            AnalysisAuthModels.BundleData bundle = GsonProvider.get().fromJson(json, AnalysisAuthModels.BundleData.class);
            return installBundle(context, bundle);
        } catch (Throwable t) {
            Log.w(TAG, "parse auth bundle failed", t);
            return InstallResult.fail("AUTH_BUNDLE_INVALID", "authBundle parse failed");
        }
    }

    public static InstallResult installBundle(Context context, AnalysisAuthModels.BundleData bundle) {
        if (bundle == null) {
            return InstallResult.fail("AUTH_BUNDLE_EMPTY", "authBundle empty");
        }
        // Trust is checked before expiry, so a bundle that fails both is reported with the
        // verification code, not AUTH_EXPIRED.
        VerificationResult verification = verifyBundleTrust(context, bundle);
        if (!verification.success) {
            return InstallResult.fail(verification.code, verification.message);
        }
        if (AnalysisAuthVerifier.isPermitExpired(bundle.enginePermit)) {
            return InstallResult.fail("AUTH_EXPIRED", "analysis auth expired");
        }
        // Memory is updated before persisting, and a persist failure is only logged, so the
        // install still reports success.
        synchronized (LOCK) {
            currentBundle = bundle;
        }
        persistBundle(context.getApplicationContext(), bundle);
        Log.i(TAG, "engine auth installed sessionId=" + bundle.sessionId
                + " exp=" + bundle.expiresAt
                + " refreshAfter=" + bundle.refreshAfter);
        return InstallResult.success();
    }

    public static boolean restorePersistedBundle(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // Re-verifies the in-memory bundle with grace; if it passes, preferences are not read.
            if (currentBundle != null && canUseBundle(appContext, currentBundle, true)) {
                return true;
            }
        }
        try {
            PrefUtils prefUtils = new PrefUtils(appContext);
            String bundleJson = prefUtils.getString(KEY_PERSISTED_BUNDLE, "");
            // An empty or absent stored string means there is no bundle; nothing is removed in
            // that case.
            if (TextUtils.isEmpty(bundleJson)) {
                return false;
            }
            AnalysisAuthModels.BundleData bundle =
                    GsonProvider.get().fromJson(bundleJson, AnalysisAuthModels.BundleData.class);
            if (bundle == null) {
                clearPersistedBundle(appContext);
                return false;
            }
            // A stored bundle that fails verification, or is past expiry plus grace, is deleted so
            // later calls do not parse it again.
            if (!canUseBundle(appContext, bundle, true)) {
                clearPersistedBundle(appContext);
                return false;
            }
            synchronized (LOCK) {
                currentBundle = bundle;
            }
            Log.i(TAG, "restored persisted engine auth sessionId=" + bundle.sessionId + " exp=" + bundle.expiresAt);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "restore persisted auth bundle failed", t);
            clearPersistedBundle(appContext);
            return false;
        }
    }

    public static boolean canUseEngine(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // Memory is checked first, then preferences. After a process restart, the first call
            // here reloads the persisted bundle into memory if it is still usable.
            if (currentBundle != null && canUseBundle(appContext, currentBundle, true)) {
                return true;
            }
        }
        return restorePersistedBundle(appContext);
    }

    public static boolean hasStrictlyValidEngine(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // The strict variant has no grace period and no fallback to preferences, so it returns
            // false once the effective expiry has passed, even while canUseEngine may still return
            // true.
            return currentBundle != null && canUseBundle(appContext, currentBundle, false);
        }
    }

    public static boolean canUsePersistedOrMemoryBundle(Context context) {
        return canUseEngine(context);
    }

    public static AnalysisAuthModels.BundleData getBundle() {
        synchronized (LOCK) {
            return currentBundle;
        }
    }

    public static long getRefreshAfter() {
        synchronized (LOCK) {
            return currentBundle == null ? 0L : currentBundle.refreshAfter;
        }
    }

    public static long getExpireAt() {
        synchronized (LOCK) {
            return currentBundle == null ? 0L : currentBundle.expiresAt;
        }
    }

    /**
     * Unlike installBundle, this neither verifies nor expiry-checks the bundle. Passing null
     * clears the memory copy but leaves any persisted bundle in place.
     */
    public static void updateBundle(Context context, AnalysisAuthModels.BundleData bundle) {
        synchronized (LOCK) {
            currentBundle = bundle;
        }
        if (bundle != null) {
            persistBundle(context.getApplicationContext(), bundle);
        }
    }

    public static void clear() {
        // Leaves the persisted copy, so a later canUseEngine or restorePersistedBundle can load it
        // again if it is still valid.
        synchronized (LOCK) {
            if (currentBundle != null) {
                Log.i(TAG, "clear engine auth sessionId=" + currentBundle.sessionId);
            }
            currentBundle = null;
        }
    }

    public static void clearAll(Context context) {
        clear();
        clearPersistedBundle(context.getApplicationContext());
    }

    /**
     * 校验签名并检查到期时间；allowGrace 为 true 时到期后仍有 RUNTIME_GRACE_MS 宽限期。
     */
    private static boolean canUseBundle(Context context, AnalysisAuthModels.BundleData bundle, boolean allowGrace) {
        if (bundle == null || bundle.enginePermit == null) {
            return false;
        }
        VerificationResult verification = verifyBundleTrust(context, bundle);
        if (!verification.success) {
            return false;
        }
        // A non-positive expiry, such as a payload exp of 0, is treated as unusable.
        long effectiveExp = resolveExpireAt(bundle);
        if (effectiveExp <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (effectiveExp > now) {
            return true;
        }
        // With expiry T, at T+5 min this returns true only when allowGrace is set. At exactly T+10
        // min the sum equals now, so it returns false in both modes.
        return allowGrace && effectiveExp + RUNTIME_GRACE_MS > now;
    }

    private static VerificationResult verifyBundleTrust(Context context, AnalysisAuthModels.BundleData bundle) {
        // Both values come from AnalysisAuthConfig's process-wide cache. An empty key makes every
        // bundle fail with AUTH_PUBLIC_KEY_MISSING before the verifier is called.
        String publicKey = AnalysisAuthConfig.getPublicKey(context.getApplicationContext());
        String publicKeyId = AnalysisAuthConfig.getPublicKeyId(context.getApplicationContext());
        if (TextUtils.isEmpty(publicKey)) {
            return VerificationResult.fail("AUTH_PUBLIC_KEY_MISSING", "analysis auth public key missing");
        }
        if (!AnalysisAuthVerifier.verifyBundle(bundle, publicKey, publicKeyId)) {
            return VerificationResult.fail("AUTH_VERIFY_FAILED", "analysis auth verify failed");
        }
        return VerificationResult.success();
    }

    private static long resolveExpireAt(AnalysisAuthModels.BundleData bundle) {
        if (bundle == null) {
            return 0L;
        }
        // The permit payload's exp takes precedence over the bundle's expiresAt, which is used
        // only when the payload is missing. Both are compared against System.currentTimeMillis as
        // epoch milliseconds.
        if (bundle.enginePermit != null && bundle.enginePermit.payload != null) {
            return bundle.enginePermit.payload.exp;
        }
        return bundle.expiresAt;
    }

    /**
     * Serializes the whole bundle, including encryptedEngineKey and the permit, under
     * KEY_PERSISTED_BUNDLE; failures are logged and swallowed.
     */
    private static void persistBundle(Context context, AnalysisAuthModels.BundleData bundle) {
        try {
            String json = GsonProvider.get().toJson(bundle);
            PrefUtils prefUtils = new PrefUtils(context);
            prefUtils.putString(KEY_PERSISTED_BUNDLE, json);
        } catch (Throwable t) {
            Log.w(TAG, "persist auth bundle failed", t);
        }
    }

    private static void clearPersistedBundle(Context context) {
        try {
            PrefUtils prefUtils = new PrefUtils(context);
            prefUtils.remove(KEY_PERSISTED_BUNDLE);
        } catch (Throwable t) {
            Log.w(TAG, "clear persisted auth bundle failed", t);
        }
    }

    private static final class VerificationResult {
        final boolean success;
        final String code;
        final String message;

        private VerificationResult(boolean success, String code, String message) {
            this.success = success;
            this.code = code;
            this.message = message;
        }

        static VerificationResult success() {
            return new VerificationResult(true, "", "");
        }

        static VerificationResult fail(String code, String message) {
            return new VerificationResult(false, code, message);
        }
    }
}
