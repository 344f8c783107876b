/*
 * Declares how native code binds a presenter for incoming render state and reports five kinds of
 * AI runtime events, each carried as a key-value payload map.
 */
package com.example.qnjisuanqi.ai.bridge;

import com.example.qnjisuanqi.ai.presenter.NativeAiPanelPresenter;

import java.util.Map;

public interface AiRuntimeBridge {
    void bindPresenter(NativeAiPanelPresenter presenter);

    void notifyOcrHit(Map<String, Object> payload);

    void notifySessionChanged(Map<String, Object> payload);

    void notifyGameReset(Map<String, Object> payload);

    void notifyVisibilityChanged(Map<String, Object> payload);

    void notifyOcrBlocksObserved(Map<String, Object> payload);
}
