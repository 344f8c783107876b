/*
 * Checks signed permits on the client. verifyBundle first checks the bundle's engine permit
 * through verifyPermit, then requires the bundle's session and user to match that permit.
 * verifyPermit rejects missing or malformed fields, rebuilds the canonical string from the payload
 * and checks its SHA256withRSA signature against a PEM public key. The class holds no state, and
 * every check returns false rather than throwing. Expiry is a separate check in isPermitExpired
 * that callers must make themselves.
 */
package com.example.qnjisuanqi.auth;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class AnalysisAuthVerifier {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String RSA_KEY_ALGORITHM = "RSA";

    private AnalysisAuthVerifier() {
    }

    /**
     * Accepts a bundle only if its engine permit passes verifyPermit with feature "engine" and the
     * bundle's sessionId and userId equal the permit payload's. This stops a valid permit from
     * being reused for a different session or user.
     */
    public static boolean verifyBundle(AnalysisAuthModels.BundleData bundle, String publicKeyPem, String expectedKeyId) {
        if (bundle == null) {
            return false;
        }
        if (bundle.enginePermit == null) {
            return false;
        }
        if (!verifyPermit(bundle.enginePermit, publicKeyPem, "engine", expectedKeyId)) {
            return false;
        }
        if (TextUtils.isEmpty(bundle.sessionId)) {
            return false;
        }
        if (bundle.enginePermit.payload == null) {
            return false;
        }
        if (!bundle.sessionId.equals(bundle.enginePermit.payload.sessionId)) {
            return false;
        }
        if (bundle.userId != bundle.enginePermit.payload.userId) {
            return false;
        }
        return true;
    }

    public static boolean verifyPermit(AnalysisAuthModels.Permit permit, String publicKeyPem, String expectedFeature, String expectedKeyId) {
        if (permit == null || permit.payload == null || TextUtils.isEmpty(publicKeyPem) || TextUtils.isEmpty(permit.signature)) {
            return false;
        }
        // expectedFeature is dereferenced directly, so callers must pass a non-null feature.
        if (!expectedFeature.equals(permit.payload.feature)) {
            return false;
        }
        // An empty or null expectedKeyId turns off the key-id check, and any keyId in the payload
        // is then accepted.
        if (!TextUtils.isEmpty(expectedKeyId) && !expectedKeyId.equals(permit.payload.keyId)) {
            return false;
        }
        // These fields are only checked for presence here; whether exp has passed is not tested.
        if (TextUtils.isEmpty(permit.payload.sessionId) || TextUtils.isEmpty(permit.payload.nonce)
                || permit.payload.exp <= 0 || permit.payload.issuedAt <= 0) {
            return false;
        }
        String canonical = buildCanonicalString(permit.payload);
        return verifySignature(canonical, permit.signature, publicKeyPem);
    }

    public static boolean isPermitExpired(AnalysisAuthModels.Permit permit) {
        if (permit == null || permit.payload == null) {
            return true;
        }
        // exp is compared with wall-clock milliseconds, so an exp equal to the current time
        // already counts as expired.
        return permit.payload.exp <= System.currentTimeMillis();
    }

    /**
     * The signer must build exactly the same key order, key names and separators, because any
     * difference in one byte fails verification. Null strings become empty, so a null sessionId
     * and "" give the same text, for example "userId=7&sessionId=&feature=engine&...". The payload
     * itself must not be null.
     */
    public static String buildCanonicalString(AnalysisAuthModels.PermitPayload payload) {
        String appVersion = payload.appVersion == null ? "" : payload.appVersion;
        return "userId=" + payload.userId
                + "&sessionId=" + safe(payload.sessionId)
                + "&feature=" + safe(payload.feature)
                + "&vipStatus=" + payload.vipStatus
                + "&exp=" + payload.exp
                + "&nonce=" + safe(payload.nonce)
                + "&appVersion=" + appVersion
                + "&permitVersion=" + safe(payload.permitVersion)
                + "&issuedAt=" + payload.issuedAt
                + "&keyId=" + safe(payload.keyId);
    }

    /**
     * A bad PEM, bad Base64, unknown algorithm or wrong key all end in the catch and give false.
     */
    private static boolean verifySignature(String canonical, String signatureBase64, String publicKeyPem) {
        try {
            PublicKey publicKey = parsePublicKey(publicKeyPem);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(canonical.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Removes the PEM header, footer and all whitespace, then decodes the remaining Base64 as an
     * X.509 SubjectPublicKeyInfo RSA key.
     */
    private static PublicKey parsePublicKey(String publicKeyPem) throws Exception {
        String normalized = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");
        byte[] keyBytes = Base64.decode(normalized, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_ALGORITHM);
        return keyFactory.generatePublic(keySpec);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
