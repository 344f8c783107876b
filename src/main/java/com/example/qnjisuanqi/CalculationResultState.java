/*
 * Groups the values CalculationResultCoordinator derives from one result: raw object, JSON text,
 * parsed data, normalised id, and whether that id is non-null. All fields are final and set once
 * by the constructor.
 */
package com.example.qnjisuanqi;

final class CalculationResultState {
    final Object rawResult;
    final String resultJson;
    final DouDiZhuGameData gameData;
    final String normalizedId;
    final boolean startedNow;

    CalculationResultState(Object rawResult, String resultJson, DouDiZhuGameData gameData, String normalizedId, boolean startedNow) {
        this.rawResult = rawResult;
        this.resultJson = resultJson;
        this.gameData = gameData;
        this.normalizedId = normalizedId;
        this.startedNow = startedNow;
    }
}
