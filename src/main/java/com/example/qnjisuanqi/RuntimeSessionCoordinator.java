/*
 * Builds or tears down the host service's AI runtime components to match the current show-AI
 * setting, and carries out a deferred manual reset of the host's game and recognition state. When
 * AI should be shown, ensureAiComponentsInitialized creates the text recognizer, OCR hint detector
 * and runtime bridge, hands them to the host and schedules the OCR runnable; when hidden it clears
 * them and cancels it. The throttled entry point rate-limits this with a timestamp kept on the
 * host. A reset is requested through a pending flag on the host and runs on a later
 * performManualResetIfPending call.
 */
package com.example.qnjisuanqi;

import android.os.Handler;

import com.example.qnjisuanqi.ai.NativeAiRuntimeFactory;
import com.example.qnjisuanqi.ai.bridge.AiRuntimeBridge;
import com.example.qnjisuanqi.ai.ocr.OcrPlayHintDetector;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/**
 * 负责 AI 运行期会话的显隐装配与手动复位扫尾。
 */
final class RuntimeSessionCoordinator {

    private static final long ENSURE_THROTTLE_MS = 500L;

    private final NewFloatingWindowService host;

    RuntimeSessionCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    /**
     * Synchronized so concurrent callers cannot both build components before the initialized flag
     * is set.
     */
    synchronized void ensureAiComponentsInitialized() {
        boolean showAi = SessionManager.showAIVisible();
        if (showAi) {
            if (host.isAiComponentsInitializedForRuntimeSession()) {
                return;
            }
            TextRecognizer textRecognizer = null;
            // A failed recognizer build is swallowed and leaves it null; the detector is then
            // built with a null recognizer.
            try {
                ChineseTextRecognizerOptions options = new ChineseTextRecognizerOptions.Builder().build();
                textRecognizer = TextRecognition.getClient(options);
            } catch (Exception ignored) {
            }

            OcrPlayHintDetector hintDetector = null;
            try {
                hintDetector = new OcrPlayHintDetector(textRecognizer, host);
            } catch (Exception e) {
                Log.w(host.getServiceLogTag(), "ocrPlayHintDetector init failed", e);
            }

            // Unlike the recognizer and detector, an exception here is not caught; it propagates
            // to the caller before anything is applied, leaving the flag unset.
            AiRuntimeBridge aiRuntimeBridge = NativeAiRuntimeFactory.create(host).aiRuntimeBridge;
            host.applyAiRuntimeSessionComponents(textRecognizer, hintDetector, aiRuntimeBridge);
            host.notifyAiRuntimeSessionChangedFromRuntimeSession();
            host.notifyAiRuntimeVisibilityChangedFromRuntimeSession(true);

            // Configs are reloaded only after the components were applied to the host, and a
            // reload failure is logged without stopping initialization.
            if (hintDetector != null) {
                try {
                    hintDetector.reloadBounds();
                    hintDetector.reloadKeywords();
                } catch (Exception e) {
                    Log.w(host.getServiceLogTag(), "ocrPlayHintDetector: reload configs failed", e);
                }
            }

            // Set only after components are applied, so a later call with AI shown returns early
            // instead of rebuilding.
            host.setAiComponentsInitializedForRuntimeSession(true);

            Handler handler = host.getOcrHandlerForRuntimeSession();
            if (handler != null) {
                try {
                    // The OCR runnable first runs 150 ms after initialization.
                    handler.postDelayed(host.getOcrRunnableForRuntimeSession(), 150);
                } catch (Exception ignored) {
                }
            }
            return;
        }

        if (host.isAiComponentsInitializedForRuntimeSession()) {
            // Visibility-off is notified while the old components are still applied, before they
            // are replaced with nulls.
            host.notifyAiRuntimeVisibilityChangedFromRuntimeSession(false);
            host.applyAiRuntimeSessionComponents(null, null, null);
            host.setAiComponentsInitializedForRuntimeSession(false);

            Handler handler = host.getOcrHandlerForRuntimeSession();
            if (handler != null) {
                try {
                    handler.removeCallbacks(host.getOcrRunnableForRuntimeSession());
                } catch (Exception ignored) {
                }
            }
        }
    }

    void ensureAiComponentsInitializedThrottled() {
        long now = System.currentTimeMillis();
        // Example: an accepted call at t=1000 stores 1000; a call at t=1400 returns (400 < 500);
        // one at t=1500 runs. Only accepted calls update the timestamp.
        if (now - host.getLastEnsureAiMsForRuntimeSession() < ENSURE_THROTTLE_MS) {
            return;
        }
        host.setLastEnsureAiMsForRuntimeSession(now);
        ensureAiComponentsInitialized();
    }

    void requestManualReset() {
        host.setPendingManualResetForRuntimeSession(true);
    }

    void performManualResetIfPending() {
        if (!host.isPendingManualResetForRuntimeSession()) {
            return;
        }
        // Clearing the flag before resetting means each request triggers one reset, and a request
        // made during the reset is kept for the next check.
        host.setPendingManualResetForRuntimeSession(false);
        performManualResetInternal();
    }

    private void performManualResetInternal() {
        // Stores the text "null", not a null reference, while the other game fields below are set
        // to null.
        host.setCurrentGameDataString("null");
        host.setCurrentCalculationGameData(null);
        host.setCurrentGameLocalId(null);
        host.resetOcrDetectorForCalculationResult();
        host.resetWakuangRoleStateForCalculationResult();
        host.resetFrameRecognitionCaches();
        host.notifyAiRuntimeGameResetFromRuntimeSession("manualReset", null, null);

        // Caught separately so a failure here still lets the UI reset below run.
        try {
            BlackFrameDetector.resetConsecutiveCount();
        } catch (Throwable ignored) {
        }

        host.applyManualResetUiForRuntimeSession();
    }
}
