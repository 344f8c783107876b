/*
 * Reads the analysis-auth public key and its key id from the application's manifest meta-data and
 * caches each in a static field for the rest of the process. Both getters use double-checked
 * locking on the class object with volatile caches, so concurrent first calls read the manifest at
 * most once per value. A failure, missing meta-data or absent entry is cached as an empty string,
 * and later calls return that empty value without reading again.
 */
package com.example.qnjisuanqi.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class AnalysisAuthConfig {
    private static final String TAG = "AnalysisAuthConfig";
    private static final String META_PUBLIC_KEY = "ANALYSIS_AUTH_PUBLIC_KEY";
    private static final String META_PUBLIC_KEY_ID = "ANALYSIS_AUTH_PUBLIC_KEY_ID";

    /**
     * null means not yet loaded; once set, neither cache is reset or reloaded.
     */
    private static volatile String cachedPublicKey;
    private static volatile String cachedPublicKeyId;

    private AnalysisAuthConfig() {
    }

    public static String getPublicKey(Context context) {
        if (cachedPublicKey != null) {
            return cachedPublicKey;
        }
        // The second null check inside the lock stops a thread that was waiting on the lock from
        // reading the meta-data again after another thread has filled the cache.
        synchronized (AnalysisAuthConfig.class) {
            if (cachedPublicKey != null) {
                return cachedPublicKey;
            }
            String publicKey = "";
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA
                );
                Bundle metaData = ai.metaData;
                if (metaData != null) {
                    Object value = metaData.get(META_PUBLIC_KEY);
                    if (value != null) {
                        // Any value type is accepted through String.valueOf and then turned into
                        // PEM text by normalizePem.
                        publicKey = normalizePem(String.valueOf(value));
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "read public key failed: " + t.getMessage());
            }
            cachedPublicKey = TextUtils.isEmpty(publicKey) ? "" : publicKey;
            return cachedPublicKey;
        }
    }

    public static String getPublicKeyId(Context context) {
        if (cachedPublicKeyId != null) {
            return cachedPublicKeyId;
        }
        synchronized (AnalysisAuthConfig.class) {
            if (cachedPublicKeyId != null) {
                return cachedPublicKeyId;
            }
            String keyId = "";
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA
                );
                Bundle metaData = ai.metaData;
                if (metaData != null) {
                    Object value = metaData.get(META_PUBLIC_KEY_ID);
                    if (value != null) {
                        // The key id is only trimmed; unlike the key, its escaped newlines are
                        // left as they are.
                        keyId = String.valueOf(value).trim();
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "read public key id failed: " + t.getMessage());
            }
            cachedPublicKeyId = TextUtils.isEmpty(keyId) ? "" : keyId;
            return cachedPublicKeyId;
        }
    }

    // meta-data 中的换行以字面 "\n" 存放，这里还原为真实换行
    private static String normalizePem(String value) {
        if (value == null) {
            return "";
        }
        // Trimming happens before replacement, so a value holding ab, a backslash, the letter n
        // and cd, with surrounding spaces, becomes ab, a real newline, cd.
        String out = value.trim();
        out = out.replace("\\n", "\n");
        return out;
    }
}
