/*
 * Polls OCR on a timer through a Runnable that re-posts itself on the host's OCR handler. Each
 * tick runs a general detect and then one of two observers: a role observer for "wakuang" games,
 * or a rang-count observer for two-player "doudizhu" games. Each observer limits itself with a
 * minimum interval and an AtomicBoolean in-flight flag. The flag is cleared in the async
 * callback's finally block, or right away if the dispatch throws. A rang count read from OCR text
 * must repeat on two consecutive readings before it is written to the game data. The host is
 * notified only when that stable value changes. Tracking state is tied to the normalized game id.
 */
package com.example.qnjisuanqi;

import android.os.Handler;

import com.example.qnjisuanqi.ai.ocr.OcrPlayHintDetector;
import com.example.qnjisuanqi.recognition.RecognitionEfficiencyPreset;
import com.example.qnjisuanqi.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OcrObservationCoordinator {
    /**
     * Used only when reading the recognition preset's interval throws.
     */
    private static final long DEFAULT_OCR_LOOP_INTERVAL_MS = 250L;
    /**
     * Minimum gap between two wakuang role detections, checked against lastWakuangRoleObserveAtMs.
     */
    private static final long WAKUANG_ROLE_OBSERVE_INTERVAL_MS = 1200L;
    /**
     * Minimum gap between two rang detections; for example, if the last dispatch was at 10000 and
     * it is now 10800, the tick is skipped.
     */
    private static final long TWODOU_RANG_OBSERVE_INTERVAL_MS = 1000L;
    /**
     * Number of consecutive equal readings needed; for example, 3,3 becomes stable on the second
     * reading, while 3,4,4 restarts at 4 and becomes stable on the third.
     */
    private static final int TWODOU_RANG_STABLE_HITS = 2;

    private final NewFloatingWindowService host;
    /**
     * Set by compareAndSet before a wakuang dispatch, so at most one role request is outstanding
     * at a time.
     */
    private final AtomicBoolean wakuangRoleDetectInFlight = new AtomicBoolean(false);
    private final AtomicBoolean twodouRangDetectInFlight = new AtomicBoolean(false);
    /**
     * After each run the Runnable posts itself again for as long as the host returns a handler.
     * The interval is resolved on every tick, so a preset change takes effect at the next post.
     */
    private final Runnable ocrRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchOcrLoop();
            Handler handler = host.getOcrHandlerForOcrObservation();
            if (handler != null) {
                handler.postDelayed(this, resolveOcrLoopIntervalMs());
            }
        }
    };
    /**
     * Zero lets the first eligible tick dispatch immediately, because any current time exceeds the
     * interval.
     */
    private volatile long lastWakuangRoleObserveAtMs = 0L;
    private volatile long lastTwodouRangObserveAtMs = 0L;
    /**
     * Game id whose candidate and stable values are currently held; the empty string is the reset
     * state.
     */
    private volatile String twodouRangTrackingGameId = "";
    /**
     * Latest differing reading and how many times in a row it has been seen; null means nothing
     * has been read yet.
     */
    private volatile Integer twodouRangCandidateCount = null;
    private volatile int twodouRangCandidateHits = 0;
    /**
     * Last value that passed the hit threshold and was reported to the host.
     */
    private volatile Integer twodouRangStableCount = null;
    /**
     * Written by logTwodouRangSkip, and cleared as soon as a tick passes every skip check.
     */
    private volatile String twodouRangLastSkipLogKey = "";

    OcrObservationCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    /**
     * The loop starts only once a caller posts this Runnable to the OCR handler.
     */
    Runnable getOcrRunnable() {
        return ocrRunnable;
    }

    /**
     * Clears the throttle timestamps, the in-flight flags and the rang tracking of both modes, so
     * the next eligible tick can dispatch immediately.
     */
    void resetWakuangRoleObservationState() {
        wakuangRoleDetectInFlight.set(false);
        lastWakuangRoleObserveAtMs = 0L;
        twodouRangDetectInFlight.set(false);
        lastTwodouRangObserveAtMs = 0L;
        resetTwodouRangTracking();
    }

    /**
     * Any Throwable from the preset lookup falls back to 250 ms, so the loop keeps running.
     */
    private long resolveOcrLoopIntervalMs() {
        try {
            return RecognitionEfficiencyPreset.ocrIntervalMs(host.getRecognitionEfficiencyPreset());
        } catch (Throwable ignored) {
            return DEFAULT_OCR_LOOP_INTERVAL_MS;
        }
    }

    /**
     * Does nothing without game data, without a detector, or when the normalized local id is null.
     * Otherwise it calls detect on every tick, then routes "wakuang" to the role observer and
     * every other type, including a null type, to the rang observer, which filters further by
     * itself.
     */
    private void dispatchOcrLoop() {
        DouDiZhuGameData gameData = host.getCurrentGameDataForOcrObservation();
        OcrPlayHintDetector detector = host.getOcrPlayHintDetectorForOcrObservation();
        if (gameData == null || detector == null || CommonUtils.normalizeId(gameData.getGameLocalId()) == null) {
            return;
        }
        try {
            String gameType = gameData.getGametype() == null ? null : gameData.getGametype().getType();
            detector.detect(gameData, null);
            if ("wakuang".equals(gameType)) {
                observeWakuangRoleSignals(gameData, detector);
            } else {
                observeTwodouRangSignals(gameData, detector);
            }
        } catch (Throwable t) {
            Log.w(host.getServiceLogTag(), "ocrRunnable detect dispatch failed", t);
        }
    }

    /**
     * Gives the same yes or no as resolveTwodouRangSkipReason returning null; only the order of
     * the history and config checks differs.
     */
    private boolean shouldObserveTwodouRangSignals(DouDiZhuGameData gameData) {
        if (gameData == null || gameData.getGametype() == null) {
            return false;
        }
        if (!SessionManager.showAIVisible()) {
            return false;
        }
        if (!"doudizhu".equals(gameData.getGametype().getType())) {
            return false;
        }
        if (gameData.getGametype().getPlayers() != 2) {
            return false;
        }
        if (hasTwodouPlayHistory(gameData)) {
            return false;
        }
        Map<String, Object> playerCf = gameData.getGametype().getTwodouCf();
        if (playerCf == null || playerCf.isEmpty()) {
            return false;
        }
        Object ocrRbounds = playerCf.get("ocrRbounds");
        return ocrRbounds instanceof List;
    }

    /**
     * Order matters: the skip checks come first, then game tracking is refreshed, then the
     * throttle and the in-flight flag gate the async read.
     */
    private void observeTwodouRangSignals(DouDiZhuGameData gameData, OcrPlayHintDetector detector) {
        String skipReason = resolveTwodouRangSkipReason(gameData);
        if (skipReason != null) {
            logTwodouRangSkip(gameData, skipReason);
            return;
        }
        twodouRangLastSkipLogKey = "";
        if (detector == null) {
            return;
        }
        // Runs before the throttle, so switching games resets the candidate and stable values even
        // on ticks that are throttled.
        ensureTwodouTrackingGame(gameData);
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastTwodouRangObserveAtMs < TWODOU_RANG_OBSERVE_INTERVAL_MS) {
            return;
        }
        if (!twodouRangDetectInFlight.compareAndSet(false, true)) {
            return;
        }
        // The timestamp is updated only after winning the flag, so a tick rejected as in flight
        // does not push the next attempt later.
        lastTwodouRangObserveAtMs = nowMs;
        Map<String, Object> playerCf = gameData.getGametype().getTwodouCf();
        // The skip checks have already confirmed that this entry is a List; it is passed as the
        // region for the detector to read within.
        Object ocrRbounds = playerCf == null ? null : playerCf.get("ocrRbounds");
        try {
            // The callback may run later. The finally block always releases the flag, and an empty
            // result releases it without touching the counts.
            detector.detectRawTextBlocksInBounds(gameData, ocrRbounds, blocks -> {
                try {
                    if (blocks == null || blocks.isEmpty()) {
                        return;
                    }
                    String rawText = joinBlockTexts(blocks);
                    Integer rangCount = extractRangCardCount(rawText);
                    boolean stableChanged = updateTwodouStableCount(gameData, rangCount);
                    if (stableChanged) {
                        // The host receives the blocks only on the reading that changes the stable
                        // count, not on every reading.
                        host.notifyAiRuntimeOcrBlocksObservedFromOcrObservation(gameData, blocks);
                    }
                } catch (Throwable t) {
                    Log.w(host.getServiceLogTag(), "observeTwodouRangSignals failed", t);
                } finally {
                    twodouRangDetectInFlight.set(false);
                }
            });
        } catch (Throwable t) {
            // Releases the flag when the dispatch throws, since the callback that would clear it
            // may never run.
            twodouRangDetectInFlight.set(false);
            Log.w(host.getServiceLogTag(), "observeTwodouRangSignals dispatch failed", t);
        }
    }

    /**
     * A null id normalizes to "". The same id keeps all state; a new id clears the candidate, hits
     * and stable values but leaves the throttle and the skip key.
     */
    private void ensureTwodouTrackingGame(DouDiZhuGameData gameData) {
        String normalizedId = gameData == null ? "" : CommonUtils.normalizeId(gameData.getGameLocalId());
        String gameId = normalizedId == null ? "" : normalizedId;
        if (gameId.equals(twodouRangTrackingGameId)) {
            return;
        }
        twodouRangTrackingGameId = gameId;
        twodouRangCandidateCount = null;
        twodouRangCandidateHits = 0;
        twodouRangStableCount = null;
    }

    private void resetTwodouRangTracking() {
        twodouRangTrackingGameId = "";
        twodouRangCandidateCount = null;
        twodouRangCandidateHits = 0;
        twodouRangStableCount = null;
        twodouRangLastSkipLogKey = "";
    }

    /**
     * Checks are ordered and the first one that fails names the reason; null means eligible. Once
     * any history card exists, the result is "play_history_started" for the rest of that game.
     */
    private String resolveTwodouRangSkipReason(DouDiZhuGameData gameData) {
        if (gameData == null) {
            return "missing_data";
        }
        if (gameData.getGametype() == null) {
            return "missing_gametype";
        }
        if (!SessionManager.showAIVisible()) {
            return "ai_hidden";
        }
        if (!"doudizhu".equals(gameData.getGametype().getType())) {
            return "not_doudizhu";
        }
        if (gameData.getGametype().getPlayers() != 2) {
            return "not_twodou";
        }
        Map<String, Object> playerCf = gameData.getGametype().getTwodouCf();
        if (playerCf == null || playerCf.isEmpty()) {
            return "missing_twodou_cf";
        }
        if (!(playerCf.get("ocrRbounds") instanceof List)) {
            return "missing_ocr_rbounds";
        }
        if (hasTwodouPlayHistory(gameData)) {
            return "play_history_started";
        }
        return null;
    }

    /**
     * Builds a key from the game id, the reason, the stable count and the game's current rang card
     * count, using "null" when there is no game data.
     */
    private void logTwodouRangSkip(DouDiZhuGameData gameData, String skipReason) {
        String normalizedId = gameData == null ? "" : CommonUtils.normalizeId(gameData.getGameLocalId());
        String gameId = normalizedId == null ? "" : normalizedId;
        twodouRangLastSkipLogKey = gameId + "|" + skipReason + "|" + twodouRangStableCount + "|"
                + (gameData == null ? "null" : String.valueOf(gameData.getRangCardCount()));
    }

    /**
     * A game counts as started as soon as the history holds any card.
     */
    private boolean hasTwodouPlayHistory(DouDiZhuGameData gameData) {
        if (gameData == null) {
            return false;
        }
        List<HistoryCard> historyCards = gameData.getHistoryCards();
        return historyCards != null && !historyCards.isEmpty();
    }

    /**
     * Trace from a fresh state: reading 2 gives hits 1 and false; a second 2 gives hits 2, stores
     * 2 in the game and returns true; a third 2 gives hits 3 and stores again, but matches the
     * stable value and returns false. A null reading returns early without resetting the hits, so
     * 2, null, 2 still counts as two hits.
     */
    private boolean updateTwodouStableCount(DouDiZhuGameData gameData, Integer rangCount) {
        ensureTwodouTrackingGame(gameData);
        if (rangCount == null) {
            return false;
        }
        if (rangCount.equals(twodouRangCandidateCount)) {
            twodouRangCandidateHits = twodouRangCandidateHits + 1;
        } else {
            twodouRangCandidateCount = rangCount;
            twodouRangCandidateHits = 1;
        }
        if (twodouRangCandidateHits < TWODOU_RANG_STABLE_HITS) {
            return false;
        }
        if (gameData != null) {
            // Written on every reading at or above the threshold, even when it equals the stable
            // value.
            gameData.setRangCardCount(rangCount);
        }
        if (rangCount.equals(twodouRangStableCount)) {
            return false;
        }
        twodouRangStableCount = rangCount;
        return true;
    }

    /**
     * Exits early when the seat is already known or the hand size reveals the role; only then do
     * the 1200 ms throttle and the in-flight flag apply.
     */
    private void observeWakuangRoleSignals(DouDiZhuGameData gameData, OcrPlayHintDetector detector) {
        if (gameData == null || gameData.getGametype() == null) {
            return;
        }
        if (!"wakuang".equals(gameData.getGametype().getType())) {
            return;
        }
        // A negative raw seat is treated as unknown; zero or above means it has been resolved.
        if (gameData.getKuangzhuSeatRaw() >= 0) {
            return;
        }
        if (canInferWakuangRoleFromHandCount(gameData)) {
            return;
        }
        if (detector == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastWakuangRoleObserveAtMs < WAKUANG_ROLE_OBSERVE_INTERVAL_MS) {
            return;
        }
        if (!wakuangRoleDetectInFlight.compareAndSet(false, true)) {
            return;
        }
        lastWakuangRoleObserveAtMs = nowMs;
        try {
            detector.detectRawTextBlocks(gameData, blocks -> {
                try {
                    // Checked again because the seat may have been resolved between dispatch and
                    // callback.
                    if (gameData.getKuangzhuSeatRaw() >= 0) {
                        return;
                    }
                    if (blocks == null || blocks.isEmpty()) {
                        return;
                    }
                    // Unlike the rang path, every non-empty result is forwarded, with no stability
                    // check.
                    host.notifyAiRuntimeOcrBlocksObservedFromOcrObservation(gameData, blocks);
                } catch (Throwable t) {
                    Log.w(host.getServiceLogTag(), "observeWakuangRoleSignals failed", t);
                } finally {
                    wakuangRoleDetectInFlight.set(false);
                }
            });
        } catch (Throwable t) {
            wakuangRoleDetectInFlight.set(false);
            Log.w(host.getServiceLogTag(), "observeWakuangRoleSignals dispatch failed", t);
        }
    }

    /**
     * Returns true when the seat is known, or when the hand holds exactly the base count plus the
     * landlord cards; for example, base 17 plus 3 is true only at 20 cards. A non-positive value
     * in the config gives false.
     */
    private boolean canInferWakuangRoleFromHandCount(DouDiZhuGameData gameData) {
        if (gameData == null || gameData.getGametype() == null) {
            return false;
        }
        if (gameData.getKuangzhuSeatRaw() >= 0) {
            return true;
        }
        List<String> handCards = gameData.getHandCards();
        if (handCards == null || handCards.isEmpty()) {
            return false;
        }
        int expectedBaseHandNum = gameData.getGametype().getHandCardNum();
        int landlordCardNumber = gameData.getGametype().getLandlordCardNumber();
        if (expectedBaseHandNum <= 0 || landlordCardNumber <= 0) {
            return false;
        }
        int actualHandNum = handCards.size();
        return actualHandNum == expectedBaseHandNum + landlordCardNumber;
    }

    /**
     * Skips null and blank blocks, trims each text and joins them with single spaces; for example,
     * " 让" and "2张 " become "让 2张".
     */
    private String joinBlockTexts(List<OcrPlayHintDetector.OcrTextBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (OcrPlayHintDetector.OcrTextBlock block : blocks) {
            if (block == null) {
                continue;
            }
            String text = block.getText();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(text.trim());
        }
        return sb.toString();
    }

    /**
     * Produces a readable dump of each block's text, rect and normalized center. The length check
     * is greater than 1 because "[" is already in the buffer, so no comma is added before the
     * first entry.
     */
    private String summarizeBlocks(List<OcrPlayHintDetector.OcrTextBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < blocks.size(); i++) {
            OcrPlayHintDetector.OcrTextBlock block = blocks.get(i);
            if (block == null) {
                continue;
            }
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append("{")
                    .append("text=").append(block.getText())
                    .append(", rect=")
                    .append(block.getLeft()).append(',')
                    .append(block.getTop()).append(',')
                    .append(block.getRight()).append(',')
                    .append(block.getBottom())
                    .append(", center=")
                    .append(block.getNormalizedCenterX()).append(',')
                    .append(block.getNormalizedCenterY())
                    .append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Whitespace is removed first, so "让 2 张" still matches. The pattern requiring "张" is tried
     * before the bare one, and only one digit is captured: "让12张" fails the first pattern and
     * yields 1 from the second.
     */
    private Integer extractRangCardCount(String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return null;
        }
        String compact = rawText.replaceAll("\\s+", "");
        Pattern[] patterns = new Pattern[]{
                Pattern.compile("让([0-9])张"),
                Pattern.compile("让([0-9])")
        };
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(compact);
            if (!matcher.find()) {
                continue;
            }
            // A failed parse moves on to the next pattern instead of returning.
            Integer round = parseRangValue(matcher.group(1));
            if (round != null) {
                return round;
            }
        }
        return null;
    }

    /**
     * Returns null for empty input, non-numeric input or a negative value; only non-negative
     * integers pass.
     */
    private Integer parseRangValue(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value);
            if (parsed >= 0) {
                return parsed;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
