package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.List;

import stubs.SdkCalls;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void sdksStartOnlyAfterConsent() {
        AppState.restartApp();
        // session and cache are set up either way
        assertEquals("", SessionManager.INSTANCE.accessToken());
        assertEquals("com.example.qnjisuanqi", SessionManager.applicationIdSafe());
        assertFalse(SessionManager.acceptedSafe());
        assertTrue(SdkCalls.take().isEmpty());
        assertNull(FlutterEngineCache.getInstance().get("calc_engine"));

        SessionManager.INSTANCE.setAccepted(true);
        AppState.restartApp();
        assertTrue(SessionManager.acceptedSafe());
        List<String> calls = SdkCalls.take();
        assertTrue(calls.toString(), calls.contains("UMConfigure.init UMENG_APP_KEY_PLACEHOLDER android 1"));
        assertNotNull(FlutterEngineCache.getInstance().get("calc_engine"));
        assertTrue(FlutterChannelManager.getInstance(AppInfoCache.getAppContext()).isReady());
    }
}
