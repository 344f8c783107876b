/*
 * Forwards runtime events from the floating-window service to the AI runtime bridge as
 * string-keyed maps: OCR hits, observed OCR text blocks, session changes, visibility changes and
 * game resets. Each notify method fetches the bridge from the host on every call and does nothing
 * if there is none. It then starts from buildBasePayload, adds its event-specific keys and
 * dispatches the map. Any Throwable raised while building or dispatching is reported to
 * RecorderTelemetryReporter and does not reach the caller. The only state held is the host
 * reference, so the methods need no call order.
 */
package com.example.qnjisuanqi;

import com.example.qnjisuanqi.ai.bridge.AiRuntimeBridge;
import com.example.qnjisuanqi.ai.ocr.OcrPlayHintDetector;
import com.example.qnjisuanqi.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AiRuntimeEventCoordinator {
    /**
     * Passed as the throttle argument of every reportException call below: 30_000 ms, that is 30
     * seconds.
     */
    private static final long BRIDGE_ERROR_THROTTLE_MS = 30_000L;

    /**
     * Source of the bridge, the current game data and the current game id; all three are read anew
     * on each call and never cached here.
     */
    private final NewFloatingWindowService host;

    AiRuntimeEventCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    void notifyOcrHit(DouDiZhuGameData targetGameData,
                      boolean isPassHit,
                      String ocrText,
                      List<String> matchedKeywords) {
        // Because the bridge is looked up per call, an event raised while no bridge is attached is
        // dropped with no error and no report.
        AiRuntimeBridge bridge = host.getAiRuntimeBridge();
        if (bridge == null) {
            return;
        }
        try {
            // targetGameData may be null, in which case buildBasePayload falls back to the host's
            // current game id and data.
            Map<String, Object> payload = buildBasePayload(targetGameData);
            payload.put("passOnly", isPassHit);
            payload.put("timestamp", System.currentTimeMillis());
            // Null or empty text is left out of the map rather than sent as an empty value.
            if (ocrText != null && !ocrText.isEmpty()) {
                payload.put("ocrText", ocrText);
            }
            if (matchedKeywords != null && !matchedKeywords.isEmpty()) {
                // Copied into a new list so that later changes to the caller's list cannot alter
                // the payload handed to the bridge.
                payload.put("matchedKeywords", new ArrayList<>(matchedKeywords));
            }
            payload.put("source", "mlkit");
            bridge.notifyOcrHit(payload);
        } catch (Throwable t) {
            Map<String, String> context = new HashMap<>();
            context.put("passOnly", String.valueOf(isPassHit));
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException("ai_runtime",
                    "notify_ocr_hit",
                    "bridge_dispatch_failed",
                    "notify ai runtime ocrHit failed",
                    t,
                    context,
                    BRIDGE_ERROR_THROTTLE_MS);
        }
    }

    void notifySessionChanged() {
        AiRuntimeBridge bridge = host.getAiRuntimeBridge();
        if (bridge == null) {
            return;
        }
        try {
            // This method takes no target, so it always builds on the host's current game data.
            Map<String, Object> payload = buildBasePayload(host.getGameData());
            // An exception from any of these accessors still lands in the catch below, and then
            // the event is not sent at all.
            payload.put("showAi", SessionManager.showAIVisible());
            payload.put("aiModelId", SessionManager.aiModelIdSafe());
            payload.put("selectedAiModel", SessionManager.selectedAiModelSafe());
            payload.put("players", SessionManager.playersRuntimeSafe());
            payload.put("gameKey", SessionManager.gameKeyRuntimeSafe());
            payload.put("mode", Mode.current().code());
            payload.put("screenMode", SessionManager.screenModeSafe());
            bridge.notifySessionChanged(payload);
        } catch (Throwable t) {
            Map<String, String> context = new HashMap<>();
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException("ai_runtime",
                    "notify_session_changed",
                    "bridge_dispatch_failed",
                    "notify ai runtime sessionChanged failed",
                    t,
                    context,
                    BRIDGE_ERROR_THROTTLE_MS);
        }
    }

    void notifyVisibilityChanged(boolean visible) {
        AiRuntimeBridge bridge = host.getAiRuntimeBridge();
        if (bridge == null) {
            return;
        }
        try {
            Map<String, Object> payload = buildBasePayload(host.getGameData());
            payload.put("visible", visible);
            payload.put("mode", Mode.current().code());
            payload.put("screenMode", SessionManager.screenModeSafe());
            bridge.notifyVisibilityChanged(payload);
        } catch (Throwable t) {
            Map<String, String> context = new HashMap<>();
            context.put("visible", String.valueOf(visible));
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException("ai_runtime",
                    "notify_visibility_changed",
                    "bridge_dispatch_failed",
                    "notify ai runtime visibilityChanged failed",
                    t,
                    context,
                    BRIDGE_ERROR_THROTTLE_MS);
        }
    }

    void notifyGameReset(String reason,
                         String gameLocalId,
                         DouDiZhuGameData targetGameData) {
        AiRuntimeBridge bridge = host.getAiRuntimeBridge();
        if (bridge == null) {
            return;
        }
        try {
            Map<String, Object> payload = buildBasePayload(targetGameData);
            // A non-empty argument overwrites the gameLocalId that buildBasePayload set under the
            // same key. For example, a target id "g1" with argument "g2" sends "g2". The argument
            // is put as given, without the normalizeId step the base value went through.
            if (gameLocalId != null && !gameLocalId.isEmpty()) {
                payload.put("gameLocalId", gameLocalId);
            }
            // reason is put even when null, since HashMap accepts null values; only the telemetry
            // context below replaces null with an empty string.
            payload.put("reason", reason);
            bridge.notifyGameReset(payload);
        } catch (Throwable t) {
            Map<String, String> context = new HashMap<>();
            context.put("resetReason", reason == null ? "" : reason);
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException("ai_runtime",
                    "notify_game_reset",
                    "bridge_dispatch_failed",
                    "notify ai runtime gameReset failed",
                    t,
                    context,
                    BRIDGE_ERROR_THROTTLE_MS);
        }
    }

    void notifyOcrBlocksObserved(DouDiZhuGameData targetGameData,
                                 List<OcrPlayHintDetector.OcrTextBlock> blocks) {
        AiRuntimeBridge bridge = host.getAiRuntimeBridge();
        // Returns before any work when there is no bridge or the block list is null or empty.
        if (bridge == null || blocks == null || blocks.isEmpty()) {
            return;
        }
        try {
            Map<String, Object> payload = buildBasePayload(targetGameData);
            List<Map<String, Object>> blockPayloads = new ArrayList<>();
            for (OcrPlayHintDetector.OcrTextBlock block : blocks) {
                // Null blocks, and blocks whose text is null or empty, are skipped. For example,
                // with three blocks where one is null and one has empty text, one entry is sent.
                if (block == null) {
                    continue;
                }
                String text = block.getText();
                if (text == null || text.isEmpty()) {
                    continue;
                }
                Map<String, Object> blockPayload = new HashMap<>();
                blockPayload.put("text", text);
                blockPayload.put("left", block.getLeft());
                blockPayload.put("top", block.getTop());
                blockPayload.put("right", block.getRight());
                blockPayload.put("bottom", block.getBottom());
                // Both the raw box edges and the normalized center coordinates are passed through
                // unchanged from the block.
                blockPayload.put("normalizedCenterX", block.getNormalizedCenterX());
                blockPayload.put("normalizedCenterY", block.getNormalizedCenterY());
                blockPayloads.add(blockPayload);
            }
            // If every block was skipped, no event is sent, rather than one with an empty list.
            if (blockPayloads.isEmpty()) {
                return;
            }
            payload.put("source", "mlkit");
            payload.put("timestamp", System.currentTimeMillis());
            payload.put("blocks", blockPayloads);
            bridge.notifyOcrBlocksObserved(payload);
        } catch (Throwable t) {
            Map<String, String> context = new HashMap<>();
            // Counts all blocks handed in, including any that were skipped.
            context.put("blockCount", String.valueOf(blocks == null ? 0 : blocks.size()));
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException("ai_runtime",
                    "notify_ocr_blocks",
                    "bridge_dispatch_failed",
                    "notify ai runtime ocrBlocksObserved failed",
                    t,
                    context,
                    BRIDGE_ERROR_THROTTLE_MS);
        }
    }

    /**
     * Builds the keys shared by every event: gameLocalId, gameType and snapshotVersion, each added
     * only when a value is found.
     */
    private Map<String, Object> buildBasePayload(DouDiZhuGameData targetGameData) {
        Map<String, Object> payload = new HashMap<>();
        // The id comes from the target when one is given, otherwise from the host. This call sits
        // outside any try, so an exception here reaches the calling notify method's catch and no
        // event is sent. A null result simply leaves the key out.
        String normalizedGameLocalId = CommonUtils.normalizeId(targetGameData == null
                ? host.getCurrentGameLocalId()
                : targetGameData.getGameLocalId());
        if (normalizedGameLocalId != null) {
            payload.put("gameLocalId", normalizedGameLocalId);
        }
        // Each lookup has its own try whose failure is swallowed, so a failed gameType read leaves
        // only that key out and snapshotVersion is still attempted.
        try {
            String gameType = null;
            // The target's game type is preferred; the host's current game data is consulted only
            // when the target gives none. An empty type is treated as absent.
            if (targetGameData != null && targetGameData.getGametype() != null) {
                gameType = targetGameData.getGametype().getType();
            }
            DouDiZhuGameData currentGameData = host.getGameData();
            if (gameType == null && currentGameData != null && currentGameData.getGametype() != null) {
                gameType = currentGameData.getGametype().getType();
            }
            if (gameType != null && !gameType.isEmpty()) {
                payload.put("gameType", gameType);
            }
        } catch (Throwable ignored) {
        }
        try {
            // snapshotVersion is the size of the history list, so 5 entries gives 5. If the target
            // is null or has no list, the host's current game data is used instead. If neither has
            // a list, the key is omitted.
            if (targetGameData != null && targetGameData.getHistoryCards() != null) {
                payload.put("snapshotVersion", targetGameData.getHistoryCards().size());
            } else {
                DouDiZhuGameData currentGameData = host.getGameData();
                if (currentGameData != null && currentGameData.getHistoryCards() != null) {
                    payload.put("snapshotVersion", currentGameData.getHistoryCards().size());
                }
            }
        } catch (Throwable ignored) {
        }
        return payload;
    }
}
