/*
 * Checks how the recorder start call behaves when the analysis licence is required and then
 * refused, how the licence bundle is checked before it is installed, and how dialogs, the renew
 * scheduler, game-record posts and telemetry events behave. Each test starts the app through
 * AppHost, makes channel calls with call(), and compares the returned Reply text with the outbound
 * message log that drain() empties. Licence bundle, session token and flags live in static
 * singletons such as AnalysisAuthManager, SessionManager and AppState, so they carry over from one
 * test to the next unless endRun resets them.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.qnjisuanqi.auth.AnalysisAuthManager;
import com.example.qnjisuanqi.auth.AnalysisAuthModels;
import com.example.qnjisuanqi.auth.AnalysisAuthRenewScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The analysis licence stays in force; game records and telemetry reach their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The exact line that drain() yields whenever the licence is asked for; in every test here the
     * request is refused.
     */
    private static final String AUTH_REQUEST = "to backend: POST user/analysis/auth {\"permitVersion\":\"1\"}";

    /**
     * Runs after every test so the static app state and the running recorder do not leak into the
     * next test.
     */
    @After
    public void endRun() {
        AppHost.endRun();
    }

    /**
     * Start arguments that differ only in the requireAnalysisAuth flag, so each test chooses
     * whether the licence gate applies.
     */
    private static Map<String, Object> withAuth(boolean required) {
        return RecordingTest.startArgs("requireAnalysisAuth", required);
    }

    @Test
    public void withoutATokenTheRefusalExpiresTheLogin() throws Exception {
        AppHost host = AppHost.start();
        host.overlay(true);
        AnalysisAuthManager.updateBundle(host.app, new AnalysisAuthModels.BundleData());
        assertEquals("error AUTH_OPEN_FAILED Unauthorized", host.call("startCardRecorder", withAuth(true)).toString());
        assertEquals(Arrays.asList(
                "to Dart: com.example.card_recorder authTokenExpired {\"source\":\"analysis_auth_response\",\"message\":\"Unauthorized\"}",
                AUTH_REQUEST), host.drain());
        assertNull(AnalysisAuthManager.getBundle());
        assertEquals("", new PrefUtils(host.app).getString("analysis_auth_bundle", ""));
        assertNull(host.service());
    }

    @Test
    public void withATokenTheRefusalIsPlainAndTheTokenStays() throws Exception {
        AppHost host = AppHost.start();
        host.overlay(true);
        // Once a token is set, the same refusal gets a plain error message and no authTokenExpired
        // line, and the token is still there afterwards.
        host.call("updateAccessToken", java.util.Collections.singletonMap("accessToken", "tok-abc"));
        assertEquals("error AUTH_OPEN_FAILED analysis licence refused",
                host.call("startCardRecorder", withAuth(true)).toString());
        assertEquals(Arrays.asList(AUTH_REQUEST), host.drain());
        assertEquals("tok-abc", SessionManager.INSTANCE.accessToken());
        assertNull(host.service());
    }

    @Test
    public void aNetworkFailureAnswersAuthOpenError() throws Exception {
        AppHost host = AppHost.start();
        // Both cached clients are cleared so the next request is built against the new base URL,
        // and nothing is expected to listen on port 1 of loopback. The connection failure then
        // comes back as AUTH_OPEN_ERROR, a different code from AUTH_OPEN_FAILED, which the refusal
        // tests get.
        AppState.set(NetworkManager.class, "apiService", null);
        AppState.set(RetrofitClient.class, "instance", null);
        Constants.baseUrl = "http://127.0.0.1:1/api/";
        AppHost.Reply reply = host.call("startCardRecorder", withAuth(true));
        assertEquals("error", reply.kind);
        assertEquals("AUTH_OPEN_ERROR", reply.code);
    }

    @Test
    public void noBundleInstallsWithoutAPublicKey() throws Exception {
        AppHost host = AppHost.start();
        // A null bundle is rejected first. A bundle with a permit and an expiry one hour ahead (3
        // 600 000 ms) still fails without a public key, and a failed install stores nothing, so
        // the engine stays locked.
        assertEquals("AUTH_BUNDLE_EMPTY", AnalysisAuthManager.installBundle(host.app, null).code);
        AnalysisAuthModels.BundleData bundle = new AnalysisAuthModels.BundleData();
        bundle.enginePermit = new AnalysisAuthModels.Permit();
        bundle.expiresAt = System.currentTimeMillis() + 3_600_000L;
        assertEquals("AUTH_PUBLIC_KEY_MISSING", AnalysisAuthManager.installBundle(host.app, bundle).code);
        assertNull(AnalysisAuthManager.getBundle());
        assertEquals("", new PrefUtils(host.app).getString("analysis_auth_bundle", ""));
        assertFalse(AnalysisAuthManager.canUseEngine(host.app));
    }

    @Test
    public void calculateIsRefusedWhileTheLicenceIsRequired() throws Exception {
        AppHost host = RecordingTest.recording();
        host.screen("examples/cards.png");
        assertTrue(host.waitFor(() -> host.showing(RecordingTest.CARDS_GRID), 5000));
        // the Dart UI now asks for the licence; it is refused, and the running recorder computes nothing
        host.call("startCardRecorder", withAuth(true));
        host.screen("examples/more-cards.png");
        // Waits 1.5 s so the new frame has time to reach the engine gate before the old grid is
        // checked and the denial is looked for.
        host.waitMs(1500);
        assertTrue(host.showing(RecordingTest.CARDS_GRID));
        assertTrue(host.drain().stream().anyMatch(s -> s.contains("code=AUTH_ENGINE_DENIED")));
    }

    @Test
    public void withoutTheRequirementAuthStateIsClearedAndRecordingStarts() throws Exception {
        AppHost host = AppHost.start();
        host.overlay(true);
        // A bundle is placed first so the test can show that a start without the requirement
        // clears it. The start then goes on to ask for capture consent.
        AnalysisAuthManager.updateBundle(host.app, new AnalysisAuthModels.BundleData());
        assertEquals("success true", host.call("startCardRecorder", withAuth(false)).toString());
        assertNull(AnalysisAuthManager.getBundle());
        assertTrue(host.drain().contains(RecordingTest.CAPTURE_CONSENT));
    }

    @Test
    public void aReplacedDialogLeavesItsSuccessorTracked() throws Exception {
        AppHost host = AppHost.start();
        CommonDialogHelper.showSingleMessageDialog(host.app, "keepalive_weak_notifications_disabled",
                "防止记牌中途闪退", "请打开通知权限", "知道了", null);
        CommonDialogHelper.showSingleMessageDialog(host.app, "auth_login_expired", "登录失效", "登录已失效，请重新登录", "确定", null);
        // Dialogs are shown through main-looper posts, so the looper is idled before the log is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // the same key again stays with the showing dialog, and dismissing closes it
        CommonDialogHelper.showSingleMessageDialog(host.app, "auth_login_expired", "登录失效", "登录已失效，请重新登录", "确定", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only two dialogs are logged: the repeated auth_login_expired key opens nothing new.
        // dismissCurrent then closes the second dialog, the one that replaced the first.
        assertEquals(Arrays.asList("dialog: 防止记牌中途闪退", "dialog: 登录失效"), host.drain());
        CommonDialogHelper.dismissCurrent();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRenewSchedulerExpiresWithoutAnInstalledPermit() throws Exception {
        AppHost host = AppHost.start();
        List<String> expired = new ArrayList<>();
        // The callback writes down each reason together with its loginExpired flag, so one list
        // shows both how many times it fired and what it got.
        new AnalysisAuthRenewScheduler(host.app, (reason, loginExpired) -> expired.add(reason + " " + loginExpired)).start();
        // Moving the main looper 61 s ahead fires the scheduler's check exactly once. Without an
        // installed bundle, the reason is "auth bundle missing" and the login is not marked
        // expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Arrays.asList("auth bundle missing false"), expired);
        assertTrue(host.drain().isEmpty());
    }

    @Test
    public void aNewGameIsRecordedOnlyWithAnAccessToken() throws Exception {
        AppHost anonymous = RecordingTest.recording();
        anonymous.screen("examples/cards.png");
        assertTrue(anonymous.waitFor(() -> anonymous.showing(RecordingTest.CARDS_GRID), 5000));
        // Without a token, a new game on screen must not cause any gamerecord post.
        assertFalse(anonymous.drain().stream().anyMatch(s -> s.contains("gamerecord/record")));

        AppHost.endRun();
        AppHost host = RecordingTest.recording();
        // The token is set before the picture arrives, so the game that is found is posted with
        // pid game1 and three players.
        host.call("updateAccessToken", java.util.Collections.singletonMap("accessToken", "tok-abc"));
        host.screen("examples/cards.png");
        assertTrue(host.waitFor(() -> host.showing(RecordingTest.CARDS_GRID), 5000));
        assertTrue(host.drain().contains("to backend: POST gamerecord/record {\"pid\":\"game1\",\"playerNum\":3}"));
    }

    @Test
    public void telemetryReachesTheUmengStandIn() throws Exception {
        AppHost host = AppHost.start();
        // Log here is the package's own Log class, not android.util.Log, because no android Log
        // import is present. A warning through it is turned into a custom_error_log event.
        Log.w("T", "something odd");
        RecorderTelemetryReporter.reportState("s", "st", "r", null);
        RecorderTelemetryReporter.reportException("c", "o", "r", "m", new IllegalStateException("x"), null, 30_000L);
        // Makes the same exception report again, but without a throwable. The count of three
        // asserted below shows that this second report adds no event.
        RecorderTelemetryReporter.reportException("c", "o", "r", "m", null, null, 30_000L);
        List<String> out = host.drain();
        assertEquals(out.toString(), 3, out.size());
        assertTrue(out.get(0), out.get(0).startsWith("SDK: MobclickAgent.onEvent custom_error_log {")
                && out.get(0).contains("ext_msg=something odd") && out.get(0).contains("ext_tag=T"));
        assertTrue(out.get(1), out.get(1).startsWith("SDK: MobclickAgent.onEvent native_recorder_state {")
                && out.get(1).contains("stage=s"));
        assertTrue(out.get(2), out.get(2).startsWith("SDK: MobclickAgent.onEvent native_recorder_exception {")
                && out.get(2).contains("exceptionType=IllegalStateException"));
    }

    @Test
    public void theCrashHandlerReportsBeforeHandingOn() throws Exception {
        // The JVM-wide default handler is saved and put back in finally, so other tests are not
        // affected by this one.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            // The install guard is reset so the reporter installs its handler again during this
            // run.
            AppState.set(RecorderTelemetryReporter.class, "crashHandlerInstalled", false);
            AppHost host = AppHost.start();
            host.call("privacyAccepted", true);
            // The second start comes after privacy was accepted. The current default handler is
            // then expected to be the reporter's, wrapped around the list-recording handler set
            // above.
            host = AppHost.start();
            host.drain();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The crash is passed on exactly once to the handler that was in place before. A
            // fatal_crash event carrying the message is logged as well.
            assertEquals(Arrays.asList(crash), handedOn);
            List<String> out = host.drain();
            assertTrue(out.toString(), out.stream().anyMatch(s -> s.contains("component=app_crash")
                    && s.contains("reason=fatal_crash") && s.contains("exceptionMsg=boom")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            AppState.set(RecorderTelemetryReporter.class, "crashHandlerInstalled", false);
        }
    }
}
