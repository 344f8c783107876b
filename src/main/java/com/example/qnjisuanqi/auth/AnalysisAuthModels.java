/*
 * Plain data holders for the analysis auth bundle, its signed permit and the open and renew
 * request bodies, all exposed as public fields. AnalysisAuthManager binds BundleData from JSON
 * with Gson and reads expiry from PermitPayload.exp before BundleData.expiresAt. The renew
 * scheduler copies the current permit, its exp and its version into RenewRequest.
 */
package com.example.qnjisuanqi.auth;

public final class AnalysisAuthModels {

    private AnalysisAuthModels() {
    }

    public static class BundleData {
        public int userId;
        public String sessionId;
        public int vipStatus;
        public long refreshAfter;
        public long expiresAt;
        public String encryptedEngineKey;
        public Permit enginePermit;
    }

    public static class Permit {
        public PermitPayload payload;
        public String signature;
    }

    public static class PermitPayload {
        public int userId;
        public String sessionId;
        public int vipStatus;
        public String permitVersion;
        public long issuedAt;
        public long exp;
        public String nonce;
        public String appVersion;
        public String feature;
        public String keyId;
    }

    public static class OpenRequest {
        public String permitVersion;
    }

    public static class RenewRequest {
        public String sessionId;
        public long currentPermitExp;
        public String permitVersion;
        public Permit enginePermit;
    }
}
