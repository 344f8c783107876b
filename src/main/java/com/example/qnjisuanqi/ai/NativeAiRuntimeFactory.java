/*
 * Builds the native AI pieces for a floating window service: a MethodChannel-based runtime bridge
 * over the service's FlutterChannelManager, and a presenter that drives a DynamicAiOutputPanel.
 * The bridge is bound to the presenter before both are returned in a Bundle, so callers receive a
 * connected pair.
 */
package com.example.qnjisuanqi.ai;

import com.example.qnjisuanqi.FlutterChannelManager;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.ai.bridge.AiRuntimeBridge;
import com.example.qnjisuanqi.ai.bridge.MethodChannelAiRuntimeBridge;
import com.example.qnjisuanqi.ai.panel.DynamicAiOutputPanel;
import com.example.qnjisuanqi.ai.presenter.DefaultNativeAiPanelPresenter;
import com.example.qnjisuanqi.ai.presenter.NativeAiPanelPresenter;

/**
 * Factory that wires native AI runtime bridge and panel presenter together.
 */
public final class NativeAiRuntimeFactory {

    private NativeAiRuntimeFactory() {
    }

    public static Bundle create(NewFloatingWindowService context) {
        FlutterChannelManager channelManager = FlutterChannelManager.getInstance(context);
        AiRuntimeBridge runtimeBridge = new MethodChannelAiRuntimeBridge(channelManager);
        DynamicAiOutputPanel panel = new DynamicAiOutputPanel(context);
        DefaultNativeAiPanelPresenter presenter = new DefaultNativeAiPanelPresenter(panel);
        runtimeBridge.bindPresenter(presenter);
        return new Bundle(runtimeBridge, presenter);
    }

    /**
     * Holder of the two created objects; its fields are final, so a Bundle keeps the pair it was
     * built with.
     */
    public static final class Bundle {
        public final AiRuntimeBridge aiRuntimeBridge;
        public final NativeAiPanelPresenter aiPanelPresenter;

        public Bundle(AiRuntimeBridge bridge,
                      NativeAiPanelPresenter presenter) {
            this.aiRuntimeBridge = bridge;
            this.aiPanelPresenter = presenter;
        }
    }
}
