/*
 * Runs each captured frame through rotation, card detection, a Flutter calculation and side
 * effects for the host floating-window service. processCapturedBitmap rotates the bitmap according
 * to Mode, then runs YOLO detection or reuses the previous result when the static-frame gate
 * allows. It hands the snapshot on for calculation only when the host reserves an idle slot, then
 * feeds OCR and the black-frame warning. The last detections and a first-run flag persist across
 * frames until resetRecognitionCaches clears them along with the gate and scheduler state.
 */
package com.example.qnjisuanqi;

import android.graphics.Bitmap;

import com.example.qnjisuanqi.ai.ocr.OcrPlayHintDetector;
import com.example.qnjisuanqi.recognition.RecognitionEfficiencyPreset;
import com.example.qnjisuanqi.recognition.StaticFrameGate;
import com.example.qnjisuanqi.recognition.YoloCaptureScheduler;

import java.util.List;
import java.util.Map;

final class FramePipelineCoordinator {
    private static final String LOGTAG = "FramePipelineCoordinator";

    private final NewFloatingWindowService host;
    private final StaticFrameGate staticFrameGate = new StaticFrameGate();
    private final YoloCaptureScheduler yoloCaptureScheduler = new YoloCaptureScheduler();
    /**
     * Reused only when the gate allows reuse, the array is non-empty, and the host's previous
     * frame had cards.
     */
    private YoloAPI.Obj[] lastCards;
    /**
     * While false, detectFrame forces a fresh detection, so the first frame after construction or
     * a reset never reuses.
     */
    private boolean hasRanDetection;

    FramePipelineCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    YoloCaptureScheduler getYoloCaptureScheduler() {
        return yoloCaptureScheduler;
    }

    void resetRecognitionCaches() {
        lastCards = null;
        hasRanDetection = false;
        staticFrameGate.reset();
        yoloCaptureScheduler.resetBackoff();
    }

    /**
     * An empty array counts as no cache, same as null.
     */
    boolean hasCachedDetectionsForScheduler() {
        return lastCards != null && lastCards.length > 0;
    }

    /**
     * Callers must use the returned bitmap in place of the input, since rotation may have recycled
     * the input.
     */
    Bitmap processCapturedBitmap(Bitmap bitmap) {
        Bitmap preparedBitmap = prepareFrameBitmap(bitmap);
        FrameDetectionSnapshot snapshot = detectFrame(preparedBitmap);
        dispatchFlutterCalculationIfIdle(snapshot);
        handleFrameSideEffects(snapshot);
        return snapshot.bitmap;
    }

    /**
     * Null or recycled bitmaps pass through untouched; MODE3 rotates by -90, MODE4 by -270, and
     * any other mode leaves the frame as is.
     */
    private Bitmap prepareFrameBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }

        Mode currentMode = Mode.current();
        if (currentMode == Mode.MODE3) {
            return rotateFrameBitmap(bitmap, true);
        }
        if (currentMode == Mode.MODE4) {
            return rotateFrameBitmap(bitmap, false);
        }
        return bitmap;
    }

    private Bitmap rotateFrameBitmap(Bitmap bitmap, boolean firstMode) {
        Bitmap rotated = firstMode
                ? ImageUtils.rotateMinus90AndScale(bitmap, 1.0f)
                : ImageUtils.rotateMinus270AndScale(bitmap, 1.0f);
        // If rotation gives null or the same object, the original is kept and not recycled; only a
        // genuinely new bitmap replaces and recycles it.
        if (rotated == null || rotated == bitmap) {
            return bitmap;
        }
        host.recycleBitmap(bitmap);
        return rotated;
    }

    private FrameDetectionSnapshot detectFrame(Bitmap bitmap) {
        long nowMs = System.currentTimeMillis();
        // The preset is pushed to the scheduler on every frame, so a changed setting takes effect
        // on the next frame.
        int preset = host.getRecognitionEfficiencyPreset();
        yoloCaptureScheduler.updatePreset(preset);
        boolean hadCards = host.getFramePipelineLastDetectedCardCount() > 0;
        // consumeForceYoloRefresh is evaluated first, so the host flag is consumed on every frame,
        // even when the first-run rule already forces a refresh.
        boolean forceRefresh = host.consumeForceYoloRefresh() || !hasRanDetection;
        int maxAgeMs = yoloCaptureScheduler.resolveMaxReuseAgeMs(hadCards);
        YoloAPI.Obj[] detections;
        if (RecognitionEfficiencyPreset.isGateEnabled(preset)) {
            boolean reuse = staticFrameGate.evaluate(
                    bitmap,
                    maxAgeMs,
                    nowMs,
                    forceRefresh).reuse;
            // Example: the gate says reuse but the previous frame counted 0 cards, so hadCards is
            // false and a new detection runs.
            if (reuse && lastCards != null && lastCards.length > 0 && hadCards) {
                detections = lastCards;
            } else {
                detections = host.getFramePipelineYoloApi().Detect(bitmap, true);
                lastCards = detections;
                hasRanDetection = true;
                // Counts as a hit when the previous frame had cards even if this one found none,
                // so a single empty frame after a hit still reports a hit to the scheduler.
                boolean detectionHit = hadCards || (detections != null && detections.length > 0);
                yoloCaptureScheduler.recordDetectionResult(
                        detections != null ? detections.length : 0,
                        detectionHit,
                        nowMs);
                staticFrameGate.recordDetection(nowMs);
            }
        } else {
            // With the gate disabled, it is reset and detection runs on every frame, so
            // re-enabling starts from a clean gate.
            staticFrameGate.reset();
            detections = host.getFramePipelineYoloApi().Detect(bitmap, true);
            lastCards = detections;
            hasRanDetection = true;
            boolean detectionHit = hadCards || (detections != null && detections.length > 0);
            yoloCaptureScheduler.recordDetectionResult(
                    detections != null ? detections.length : 0,
                    detectionHit,
                    nowMs);
            staticFrameGate.recordDetection(nowMs);
        }
        FrameDetectionSnapshot snapshot = new FrameDetectionSnapshot(
                bitmap,
                detections);
        // The stored count becomes hadCards for the next frame's reuse decision.
        host.setLastDetectedCardCount(snapshot.detectedCount);
        return snapshot;
    }

    private void dispatchFlutterCalculationIfIdle(FrameDetectionSnapshot snapshot) {
        // When the host is already busy, this frame's detections are not sent for calculation.
        if (!host.reserveFlutterCalculationIfIdle()) {
            return;
        }
        List<Map<String, Object>> structuredYolo = host.buildStructuredYoloPayload(snapshot.cards);
        Object gameDataPayload = host.buildStructuredGameDataPayload(host.getCurrentGameDataString());
        host.dispatchFlutterCalculation(
                snapshot.imageWidth,
                snapshot.imageHeight,
                structuredYolo,
                gameDataPayload);
    }

    private void handleFrameSideEffects(FrameDetectionSnapshot snapshot) {
        updateOcrSourceIfNeeded(snapshot);
        updateBlackFrameWarning(snapshot);
    }

    private void updateOcrSourceIfNeeded(FrameDetectionSnapshot snapshot) {
        OcrPlayHintDetector detector = host.getFramePipelineOcrPlayHintDetector();
        // Skipped until AI components are ready and a detector exists; exceptions are printed and
        // swallowed so frame processing continues.
        if (!host.isAiComponentsReadyForFramePipeline() || detector == null) {
            return;
        }
        try {
            detector.updateImage(
                    snapshot.bitmap,
                    host.getCurrentFramePipelineGameData(),
                    snapshot.imageWidth,
                    snapshot.imageHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateBlackFrameWarning(FrameDetectionSnapshot snapshot) {
        ImageUtils.PlaneCopyStats planeCopyStats = ImageUtils.getLastPlaneCopyStats();
        // The black check is passed in only for frames with zero detections; with cards present,
        // short-circuiting skips isCurrentFrameBlack.
        BlackFrameDiagnostics.Cause blackFrameCause = BlackFrameDiagnostics.classify(
                snapshot.detectedCount == 0 && BlackFrameDetector.isCurrentFrameBlack(snapshot.bitmap),
                planeCopyStats);
        // A SHORT_BUFFER cause clears the warning and the consecutive counter whatever the
        // black-frame setting is.
        if (blackFrameCause == BlackFrameDiagnostics.Cause.SHORT_BUFFER) {
            BlackFrameDetector.resetConsecutiveCount();
            host.updateWarningToastOnMain(false);
            return;
        }

        boolean blackFrameEnabled = host.isBlackFrameEnabledForFramePipeline();
        if (!blackFrameEnabled) {
            BlackFrameDetector.resetConsecutiveCount();
            host.updateWarningToastOnMain(false);
        } else if (snapshot.detectedCount == 0) {
            // Only this branch leaves the counter alone and lets isBlackFrame decide the warning;
            // both other branches reset it and hide the warning.
            boolean isBlackFrame = BlackFrameDetector.isBlackFrame(snapshot.bitmap);
            host.updateWarningToastOnMain(isBlackFrame);
        } else {
            BlackFrameDetector.resetConsecutiveCount();
            host.updateWarningToastOnMain(false);
        }
    }
}
