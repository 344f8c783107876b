package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The calls the Dart UI makes on com.example.card_recorder, and those of the calc engine. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void assertReply(String expected, AppHost.Reply reply) {
        assertEquals(expected, reply.toString());
    }

    @Test
    public void overlayPermissionIsCheckedAndRequested() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success false", host.call("checkOverlayPermission", null));
        assertReply("success true", host.call("requestOverlayPermission", null));
        assertTrue(host.drain().contains(
                "screen opened: android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.example.qnjisuanqi"));
        host.overlay(true);
        assertReply("success true", host.call("checkOverlayPermission", null));
        assertReply("success true", host.call("requestOverlayPermission", null));
        assertTrue(host.drain().isEmpty());
    }

    @Test
    public void autoStartFallsBackToAToast() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success true", host.call("op_auto_start", null));
        assertEquals(Collections.singletonList("toast: 无法打开应用设置页面"), host.drain());
    }

    @Test
    public void accessTokenRoundTripsOnBothEngines() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success \"\"", host.call("getAccessToken", null));
        assertReply("success true", host.call("updateAccessToken", map("accessToken", "tok-1")));
        assertReply("success \"tok-1\"", host.call("getAccessToken", null));
        // a non-map leaves the token alone; a map without a string token stores ""
        assertReply("success true", host.call("updateAccessToken", "tok-2"));
        assertReply("success \"tok-1\"", host.call("getAccessToken", null));
        assertReply("success true", host.call("updateAccessToken", map("accessToken", 5)));
        assertReply("success \"\"", host.call("getAccessToken", null));
        assertReply("success \"\"", host.call("getOAID", null));

        assertReply("success true", host.call("privacyAccepted", map("accepted", true)));
        host = AppHost.start();
        assertReply("success true", host.engine("updateAccessToken", map("accessToken", "tok-3")));
        assertReply("success \"tok-3\"", host.engine("getAccessToken", null));
        assertReply("success \"tok-3\"", host.call("getAccessToken", null));
        assertReply("success true", host.engine("stopCardRecorder", null));
        assertReply("success null", host.ai("aiRuntime.renderState", map("state", "hidden")));
        assertReply("notImplemented", host.engine("noSuchMethod", null));
    }

    @Test
    public void gameTipsAreStoredAsJson() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success true", host.call("updateGameTips", map("enabled", true, "tips", Arrays.asList("a"))));
        assertEquals("{\"enabled\":true,\"tips\":[\"a\"]}", SessionManager.gameTipsSafe());
        assertReply("success false", host.call("updateGameTips", Arrays.asList(1, 2)));
    }

    @Test
    public void consentIsStoredAndTheNextStartInitialisesTheSdks() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success true", host.call("privacyAccepted", false));
        assertTrue(host.drain().isEmpty());
        assertReply("success true", host.call("privacyAccepted", true));
        host = AppHost.start();
        assertTrue(SessionManager.acceptedSafe());
        assertTrue(host.calc() != null);
    }

    /** A channel build: the CHANNEL meta-data in its manifest. */
    private static void channelBuild(String channel) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                "com.example.qnjisuanqi").applicationInfo.metaData.putString("CHANNEL", channel);
    }

    @Test
    public void attributionChannelsStartTheirSdkAfterConsentAndReportRegisterAndPurchase() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success true", host.call("register", null));
        assertTrue(host.drain().isEmpty());
        assertReply("success true", host.call("privacyAccepted", true));
        channelBuild("and333");
        host = AppHost.start();
        assertTrue(host.started.toString(), host.started.contains("SDK: BaiduAction.setPrivacyStatus 1"));
        assertReply("success true", host.call("register", null));
        assertEquals(Collections.singletonList("SDK: BaiduAction.logAction REGISTER {}"), host.drain());
        host.call("syncPurchaseOrders", map("orders", "[{\"id\":12,\"price\":990}]"));
        assertTrue(host.drain().contains("SDK: BaiduAction.logAction PURCHASE {\"purchase_money\":990}"));
        channelBuild("and888");
        host = AppHost.start();
        assertTrue(host.started.toString(), host.started.contains("SDK: BDConvert.init autoSendLaunchEvent=true enableLog=true"));
        assertReply("success true", host.call("reportRegisterEvent", null));
        assertEquals(Collections.singletonList("SDK: ConvertReportHelper.onEventRegister wechat true"), host.drain());
    }

    @Test
    public void purchaseOrdersArePostedToTheBackend() throws Exception {
        AppHost host = AppHost.start();
        assertReply("success true", host.call("syncPurchaseOrders",
                map("orders", "[{\"id\":12,\"price\":600},{\"id\":13,\"price\":1200}]")));
        List<String> out = host.drain();
        assertTrue(out.toString(), out.contains("to backend: POST order/reported {\"orderId\":\"12\"}"));
        assertTrue(out.toString(), out.contains("to backend: POST order/reported {\"orderId\":\"13\"}"));
        assertReply("success true", host.call("Purchase", map("orders", "not json")));
        assertReply("success true", host.call("Purchase", "not a map"));
        assertTrue(host.drain().isEmpty());
    }

    @Test
    public void startAndStopAnswerWithoutAService() throws Exception {
        AppHost host = AppHost.start();
        assertReply("error INVALID_ARGS startCardRecorder args invalid", host.call("startCardRecorder", "x"));
        assertReply("success true", host.call("stopCardRecorder", null));
        assertEquals(Collections.singletonList("to Dart: com.example.card_recorder cardRecorderStarted false"),
                host.drain());
        assertReply("notImplemented", host.call("noSuchMethod", null));
    }

    @Test
    public void logLinesReachTheListenerOnlyWhileItListens() throws Exception {
        AppHost host = AppHost.start();
        host.overlay(true);
        host.call("startCardRecorder", RecordingTest.startArgs());
        assertFalse(host.drain().toString().contains("native_logs"));
        host.consent(true);
        assertFalse(host.drain().toString().contains("native_logs"));
        host.call("stopCardRecorder", null);
        assertReply("success null", host.listen());
        host.call("startCardRecorder", RecordingTest.startArgs());
        host.drain();
        host.consent(true);
        String out = host.drain().toString();
        assertTrue(out, out.contains("to Dart: com.example.native_logs event {\"data\":{},\"level\":\"info\","
                + "\"tag\":\"NewFloatingWindowService\",\"message\":\"service onCreate auth session\\u003dnull\"}"));
    }
}
