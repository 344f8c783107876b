/*
 * Implements the runtime bridge over a Flutter channel manager. Each outgoing notification becomes
 * one "aiRuntime.event" invocation tagged with its event type. Render states pushed from the
 * Flutter side are handed to the bound presenter. Every path does nothing when the manager passed
 * to the constructor is null.
 */
package com.example.qnjisuanqi.ai.bridge;

import com.example.qnjisuanqi.FlutterChannelManager;
import com.example.qnjisuanqi.ai.presenter.NativeAiPanelPresenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MethodChannelAiRuntimeBridge implements AiRuntimeBridge {
    private static final String LOGTAG = "AiRuntimeBridge";

    private final FlutterChannelManager flutterChannelManager;

    public MethodChannelAiRuntimeBridge(FlutterChannelManager flutterChannelManager) {
        this.flutterChannelManager = flutterChannelManager;
    }

    @Override
    public void bindPresenter(final NativeAiPanelPresenter presenter) {
        // With no manager there is nothing to register on, so binding is skipped and render states
        // never reach the presenter.
        if (flutterChannelManager == null) {
            return;
        }
        // Forward render state pushes from the Flutter host into the native panel.
        flutterChannelManager.bindAiRuntimeRenderCallback(new FlutterChannelManager.AiRuntimeRenderCallback() {
            @Override
            public void onRenderState(Map<String, Object> renderState) {
                // A null presenter makes the callback drop every render state instead of failing.
                if (presenter != null) {
                    presenter.render(renderState);
                }
            }
        });
    }

    @Override
    public void notifyOcrHit(Map<String, Object> payload) {
        sendEvent("ocrHit", payload);
    }

    @Override
    public void notifySessionChanged(Map<String, Object> payload) {
        sendEvent("sessionChanged", payload);
    }

    @Override
    public void notifyGameReset(Map<String, Object> payload) {
        sendEvent("gameReset", payload);
    }

    @Override
    public void notifyVisibilityChanged(Map<String, Object> payload) {
        sendEvent("visibilityChanged", payload);
    }

    @Override
    public void notifyOcrBlocksObserved(Map<String, Object> payload) {
        sendEvent("ocrBlocksObserved", payload);
    }

    private void sendEvent(String type, Map<String, Object> payload) {
        if (flutterChannelManager == null) {
            return;
        }
        // A null payload is treated as empty, so the event still goes out with just its type and
        // an empty nested payload.
        Map<String, Object> basePayload = payload == null ? Collections.<String, Object>emptyMap() : payload;
        Map<String, Object> args = new HashMap<>();
        args.put("type", type);
        // The identifying fields are copied to the top level of args, and the id and game type are
        // stringified, so a payload gameLocalId of 42 arrives as "42" while snapshotVersion keeps
        // its original type.
        Object gameLocalId = basePayload.get("gameLocalId");
        if (gameLocalId != null) {
            args.put("gameLocalId", String.valueOf(gameLocalId));
        }
        Object gameType = basePayload.get("gameType");
        if (gameType != null) {
            args.put("gameType", String.valueOf(gameType));
        }
        Object snapshotVersion = basePayload.get("snapshotVersion");
        if (snapshotVersion != null) {
            args.put("snapshotVersion", snapshotVersion);
        }
        args.put("payload", basePayload);
        flutterChannelManager.invokeAiRuntime("aiRuntime.event", args);
    }
}
