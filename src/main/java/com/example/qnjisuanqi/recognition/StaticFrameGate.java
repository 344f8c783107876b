/*
 * Decides whether a new frame looks unchanged enough to reuse the previous detection result.
 * evaluate shrinks the bitmap to at most 16 pixels per edge and reduces it to a grayscale
 * signature. It compares that signature with the one kept from the previous call, and every path
 * that builds a signature stores it as the new baseline. recordDetection marks when a full
 * detection last ran, which evaluate uses to force a refresh once reuse grows too old, and reset
 * clears all of this state.
 */
package com.example.qnjisuanqi.recognition;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class StaticFrameGate {
    /**
     * Mean per-pixel gray difference, on a 0–255 scale, at or below which a frame counts as
     * static.
     */
    private static final double DIFF_THRESHOLD = 4.0;
    private static final int THUMB_MAX_EDGE = 16;

    public static final class Decision {
        public final boolean reuse;
        public final String reason;

        public Decision(boolean reuse, String reason) {
            this.reuse = reuse;
            this.reason = reason;
        }
    }

    private int[] lastSignature;
    private int lastWidth;
    private int lastHeight;
    private long lastDetectionAtMs;

    public void reset() {
        lastSignature = null;
        lastWidth = 0;
        lastHeight = 0;
        lastDetectionAtMs = 0L;
    }

    public void recordDetection(long nowMs) {
        lastDetectionAtMs = nowMs;
    }

    /**
     * Checks run in a fixed order: unusable bitmap, forced refresh, missing baseline or changed
     * thumbnail size, reuse too old, then pixel difference. Only the last check can return
     * reuse=true. A signature that cannot be built leaves the old baseline in place.
     */
    public Decision evaluate(Bitmap bitmap, int maxReuseAgeMs, long nowMs, boolean forceRefresh) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new Decision(false, "signature_unavailable");
        }
        Signature signature = buildSignature(bitmap);
        if (signature == null) {
            return new Decision(false, "signature_unavailable");
        }
        if (forceRefresh) {
            remember(signature);
            return new Decision(false, "force_refresh");
        }
        if (lastSignature == null || lastWidth != signature.width || lastHeight != signature.height) {
            remember(signature);
            return new Decision(false, "baseline_missing");
        }
        // A lastDetectionAtMs of 0 means no detection has been recorded, so the age check is
        // skipped. Example: max age 1200, last detection at 10000, now 11300 gives 1300 > 1200,
        // which forces a refresh.
        if (lastDetectionAtMs > 0L && (nowMs - lastDetectionAtMs) > maxReuseAgeMs) {
            remember(signature);
            return new Decision(false, "refresh_interval");
        }
        double diff = meanAbsDiff(lastSignature, signature.gray);
        remember(signature);
        if (diff <= DIFF_THRESHOLD) {
            return new Decision(true, "static_frame");
        }
        return new Decision(false, "frame_changed");
    }

    private void remember(Signature signature) {
        lastSignature = signature.gray;
        lastWidth = signature.width;
        lastHeight = signature.height;
    }

    private Signature buildSignature(Bitmap bitmap) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            // Keeps the aspect ratio so that the longer edge becomes 16. Example: 1920×1080 gives
            // scale min(0.00833, 0.0148) = 0.00833, which makes a 16×9 thumbnail.
            float scale = Math.min(THUMB_MAX_EDGE / (float) w, THUMB_MAX_EDGE / (float) h);
            int sw = Math.max(1, Math.round(w * scale));
            int sh = Math.max(1, Math.round(h * scale));
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
            int[] pixels = new int[sw * sh];
            thumb.getPixels(pixels, 0, sw, 0, 0, sw, sh);
            // Only a newly created thumbnail is recycled. createScaledBitmap may return the source
            // itself, which belongs to the caller.
            if (thumb != bitmap) {
                thumb.recycle();
            }
            int[] gray = new int[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Integer luma with weights 30/59/11 summing to 100, so white (255,255,255) maps
                // to 255 and black maps to 0.
                gray[i] = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
            }
            return new Signature(gray, sw, sh);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static double meanAbsDiff(int[] a, int[] b) {
        int n = Math.min(a.length, b.length);
        if (n <= 0) {
            // Empty signatures count as maximally different, so they can never be judged static.
            return 255.0;
        }
        long sum = 0L;
        for (int i = 0; i < n; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / (double) n;
    }

    private static final class Signature {
        final int[] gray;
        final int width;
        final int height;

        Signature(int[] gray, int width, int height) {
            this.gray = gray;
            this.width = width;
            this.height = height;
        }
    }
}
