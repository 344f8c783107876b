/*
 * Turns one raw calculation result into host state and UI updates. The result is normalised to
 * JSON, parsed into game data, and dropped if it repeats the stored JSON. It is then committed to
 * the host, and a change of game id triggers reporting, detector resets, AI notifications and a
 * banner. The order matters: data is committed before the session step, because that step passes
 * the host's current game data on to the AI reset. All view work is posted to the main thread.
 */
package com.example.qnjisuanqi;

import android.text.TextUtils;
import android.view.View;

import com.example.qnjisuanqi.ai.GameDataDisplayManager;
import com.example.qnjisuanqi.utils.CommonUtils;
import com.example.qnjisuanqi.utils.GameRecordReporter;
import com.example.qnjisuanqi.views.AntiCheatScanBanner;
import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.binding.BindingFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CalculationResultCoordinator {
    private static final String LOGTAG = "CalculationResultCoordinator";

    private final NewFloatingWindowService host;

    CalculationResultCoordinator(NewFloatingWindowService host) {
        this.host = host;
    }

    /**
     * Each step returns early on failure, so nothing is stored or drawn for an unparsable or
     * repeated result.
     */
    void onSuccess(Object result) {
        CalculationResultState resultState = buildState(result);
        if (resultState == null) {
            return;
        }
        if (isDuplicateResult(resultState)) {
            return;
        }
        commitCoreState(resultState);
        handleSessionTransition(resultState);
        renderResultState(resultState);
    }

    /**
     * Returns null when normalisation yields null, when parsing throws, or when parsing yields
     * null; the last two are reported with the raw result's class name. startedNow is true exactly
     * when the normalised game id is non-null.
     */
    private CalculationResultState buildState(Object result) {
        String resultJson = host.normalizeFlutterCalculationResult(result);
        if (resultJson == null) {
            return null;
        }

        DouDiZhuGameData gameData;
        try {
            gameData = host.parseCalculationResultGameData(resultJson);
        } catch (Throwable ex) {
            Map<String, String> context = new HashMap<>();
            context.put("rawResultType", result != null ? result.getClass().getSimpleName() : "null");
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException(
                    "flutter_calculate",
                    "parse_result",
                    "json_parse_failed",
                    "parse calculation result to DouDiZhuGameData failed",
                    ex,
                    context,
                    30_000L
            );
            return null;
        }

        if (gameData == null) {
            Map<String, String> context = new HashMap<>();
            context.put("rawResultType", result != null ? result.getClass().getSimpleName() : "null");
            RecorderTelemetryReporter.appendServiceContext(context, host);
            RecorderTelemetryReporter.reportException(
                    "flutter_calculate",
                    "parse_result",
                    "game_data_empty",
                    "parse calculation result returned null gameData",
                    null,
                    context,
                    30_000L
            );
            return null;
        }

        String normalizedId = CommonUtils.normalizeId(gameData.getGameLocalId());
        return new CalculationResultState(result, resultJson, gameData, normalizedId, normalizedId != null);
    }

    /**
     * A repeat needs both identical JSON text and existing game data, so the same text is
     * processed again after the host's data has been cleared.
     */
    private boolean isDuplicateResult(CalculationResultState resultState) {
        return TextUtils.equals(resultState.resultJson, host.getCurrentGameDataString())
                && host.getCurrentCalculationGameData() != null;
    }

    /**
     * String results are rebuilt into a structured payload from the JSON; any other raw object is
     * stored as the payload unchanged.
     */
    private void commitCoreState(CalculationResultState resultState) {
        host.setCurrentGameDataString(resultState.resultJson);
        host.setCurrentStructuredGameDataPayload(
                resultState.resultJson,
                (resultState.rawResult instanceof String)
                        ? host.buildStructuredGameDataPayload(resultState.resultJson)
                        : resultState.rawResult
        );
        host.setCurrentCalculationGameData(resultState.gameData);
    }

    private void handleSessionTransition(CalculationResultState resultState) {
        // Equal ids, including both null, mean the same session, so none of the reset work below
        // runs.
        if (Objects.equals(host.getCurrentGameLocalId(), resultState.normalizedId)) {
            return;
        }

        try {
            GameRecordReporter.reportIfNeeded(
                    host.getApplicationContext(),
                    SessionManager.playersRuntimeSafe(),
                    resultState.normalizedId,
                    null
            );
        } catch (Throwable reportEx) {
            // Logging is wrapped too, so a reporting failure can never stop the session switch
            // below.
            try {
                Log.w(LOGTAG, "GameRecordReporter.reportIfNeeded failed", reportEx);
            } catch (Throwable ignored) {
            }
        }

        // The new id is stored before the resets and notifications, so anything they read from the
        // host already sees the new session.
        host.setCurrentGameLocalId(resultState.normalizedId);
        host.resetOcrDetectorForCalculationResult();
        host.resetWakuangRoleStateForCalculationResult();
        host.notifyAiRuntimeGameResetFromCalculationResult(
                resultState.normalizedId,
                host.getCurrentCalculationGameData()
        );
        host.notifyAiRuntimeSessionChangedFromCalculationResult();

        // Banner and pre-game hint are guarded separately, so a failure in one does not skip the
        // other. The banner starts only when anti-cheat is both available and shown.
        host.runOnMainThread(() -> {
            try {
                if (SessionManager.showAntiCheatVisible()) {
                    AntiCheatScanBanner.get().start(
                            host.getApplicationContext(),
                            host.getWindowManager(),
                            host.getCurrentGameLocalId()
                    );
                }
            } catch (Throwable ignored) {
            }

            try {
                host.getPreGameHandHintManager().onGameStarted(host);
            } catch (Throwable ignored) {
            }
        });
    }

    private void renderResultState(CalculationResultState resultState) {
        // Both steps run in one posted task, so the started state is always applied before the
        // content.
        host.runOnMainThread(() -> {
            applyStartedState(resultState.startedNow);
            applyContentState(resultState.startedNow);
        });
    }

    private void applyStartedState(boolean startedNow) {
        try {
            BindingFacade binding = NewFloatingWindowService.getCachedBindingAdapter();
            GameDataDisplayManager gameDataDisplayManager = host.peekGameDataDisplayManager();
            if (binding != null && gameDataDisplayManager != null) {
                // When history is disabled, a visible history list is hidden here after the
                // started state is applied.
                gameDataDisplayManager.applyStartedState(startedNow, binding);
                if (!SessionManager.showHistoryEnabled()
                        && binding.getShowlogList() != null
                        && binding.getShowlogList().getVisibility() == View.VISIBLE) {
                    binding.getShowlogList().setVisibility(View.GONE);
                }
            }
            // A stored monitor state wins; isRunning() is used only when none is stored.
            FloatWindowActions.updateRecordIcon(
                    host,
                    host.getLastRecordIconStateForScreenCaptureMonitor() != null
                            ? host.getLastRecordIconStateForScreenCaptureMonitor()
                            : host.isRunning(),
                    host.getLastRecordIconReasonForScreenCaptureMonitor()
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void applyContentState(boolean startedNow) {
        try {
            // For a started game, the data is displayed, and small windows get the player list
            // only when multi-floating mode is active.
            if (startedNow) {
                GameDataDisplayManager gameDataDisplayManager = host.getOrCreateGameDataDisplayManager();
                if (gameDataDisplayManager != null) {
                    gameDataDisplayManager.display(host.getCurrentCalculationGameData());
                }
                if (host.getCurrentCalculationGameData() != null
                        && host.getCurrentCalculationGameData().getPlayerDatas() != null) {
                    List<PlayerData> dataList = host.getCurrentCalculationGameData().getPlayerDatas();
                    if (host.isMultiFloatingActiveForCalculationResult() && host.getSmallWindowsManager() != null) {
                        host.getSmallWindowsManager().updateSmallWindowPlayers(dataList);
                    }
                }
                return;
            }

            // For a game not yet started, the hint shows a line such as "(17)" or "(17-…)", made
            // of the detected card count and an optional formatted debug message.
            String debugLine = buildWaitingDebugLine();
            try {
                host.getPreGameHandHintManager().showBaseHint(host, debugLine);
            } catch (Throwable ignored) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String buildWaitingDebugLine() {
        try {
            int cardCnt = host.getLastDetectedCardCountForCalculationResult();
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(cardCnt);
            DouDiZhuGameData gd = host.getCurrentCalculationGameData();
            if (gd != null && gd.getDebugMsg() != null) {
                DouDiZhuGameData.DebugMsg debugMsg = gd.getDebugMsg();
                String debugStr = host.formatDebugMsgForCalculationResult(debugMsg);
                if (!TextUtils.isEmpty(debugStr)) {
                    sb.append("-").append(debugStr);
                }
            }
            sb.append(")");
            return sb.toString();
        } catch (Throwable ignored) {
            // Null on any failure, which is passed to the hint unchanged.
            return null;
        }
    }
}
