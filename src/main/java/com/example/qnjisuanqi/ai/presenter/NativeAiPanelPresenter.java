package com.example.qnjisuanqi.ai.presenter;

import java.util.Map;

/**
 * 原生AI展示层中介
 * 负责将 AI state/data 映射为 AiOutputPanel 控件操作。
 */
public interface NativeAiPanelPresenter {

    /**
     * The "state" entry of data chooses which panel view is shown.
     */
    void render(Map<String, Object> data);
}
