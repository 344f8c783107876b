/*
 * Each test builds an AppHost, grants the overlay permission and starts the recorder with the
 * startCardRecorder channel call, using startArgs plus the test's own overrides. It then sets
 * example pictures as the screen and polls the overlay text with waitFor for up to 5 s. drain
 * hands back what the app sent out since the previous drain, so each assertion on it sees only the
 * messages of the step just taken. endRun runs after every test, so a test that needs a second
 * configuration calls AppHost.endRun itself before starting again.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** From startCardRecorder through consent, capture, detection and calculation to the overlay. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The whole numList row the overlay shows for examples/cards.png; showing compares this text,
     * so any change to the overlay's cell format or cell order breaks every test that uses it.
     */
    static final String CARDS_GRID =
            "numList: 大 - | 小 1 | 2 3 | A 3 | K 3 | Q 3 | J 3 | 10 3 | 9 4 | 8 4 | 7 4 | 6 3 | 5 3 | 4 3 | 3 2";
    /**
     * The row for examples/more-cards.png; several cells differ from CARDS_GRID, so seeing it
     * proves that the second picture was counted again rather than the first result being kept.
     */
    static final String MORE_CARDS_GRID =
            "numList: 大 - | 小 - | 2 2 | A 2 | K 3 | Q 3 | J 3 | 10 3 | 9 4 | 8 4 | 7 3 | 6 3 | 5 3 | 4 3 | 3 1";
    /**
     * The message for the system consent screen; a start waits for it before answering consent,
     * since consent has nothing to answer until that screen is open.
     */
    static final String CAPTURE_CONSENT =
            "screen opened: com.android.systemui.mediaprojection.permission.MediaProjectionPermissionActivity";

    /**
     * Runs after every test, failing ones included, so the service and recorder of one test never
     * carry into the next.
     */
    @After
    public void endRun() {
        AppHost.endRun();
    }

    /**
     * Default start arguments for a three-player ddz game; extra is read as key/value pairs that
     * override or add entries, so startArgs("historyMode", 2) replaces historyMode 1 with 2.
     */
    static Map<String, Object> startArgs(Object... extra) {
        Map<String, Object> m = new HashMap<>();
        m.put("key", "ddz");
        m.put("name", "斗地主");
        m.put("players", 3);
        m.put("screenMode", "1");
        m.put("screenType", 1);
        m.put("historyMode", 1);
        // With an odd number of extra values, the last key has no value and extra[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) m.put((String) extra[i], extra[i + 1]);
        return m;
    }

    /** Starts the app and the recorder with these extra start arguments, consent granted. */
    static AppHost recording(Object... extra) throws Exception {
        AppHost host = AppHost.start();
        host.overlay(true);
        // The reply is success true only because the overlay permission was granted first; without
        // it the reply is success false and a dialog, as the deny test shows.
        assertEquals("success true", host.call("startCardRecorder", startArgs(extra)).toString());
        assertTrue(host.drain().contains(CAPTURE_CONSENT));
        host.consent(true);
        return host;
    }

    @Test
    public void consentLeadsToTheRemainingCardGrid() throws Exception {
        AppHost host = recording();
        // The start is reported to Dart only after consent, not at the call, so this drain is the
        // one after consent(true).
        assertTrue(host.drain().contains("to Dart: com.example.card_recorder cardRecorderStarted true"));
        // The service is kept here because host.service() is null after the stop, yet its
        // projection and reader are still checked at the end.
        NewFloatingWindowService service = host.service();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(service.getMediaProjection());
        assertNotNull(service.getVirtualDisplay());
        // Before any picture is shown, the overlay waits and names the chosen game from the name
        // argument.
        assertTrue(host.showing("等待对局开始（已选-斗地主）"));
        host.screen("examples/cards.png");
        // The overlay text is the failure message, so a timeout prints what was on screen instead.
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing(CARDS_GRID), 5000));
        host.screen("examples/more-cards.png");
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing(MORE_CARDS_GRID), 5000));

        host.call("stopCardRecorder", null);
        assertTrue(host.drain().contains("to Dart: com.example.card_recorder cardRecorderStarted false"));
        assertNull(host.service());
        assertTrue(host.show().isEmpty());
        assertNull(service.getMediaProjection());
        assertNull(service.getImageReader());
    }

    @Test
    public void denyResetsTheConsentFlagsSoAStartAsksAgain() throws Exception {
        AppHost host = AppHost.start();
        // Without the overlay permission the start fails at once, and the only thing sent out is
        // the permission dialog; no consent screen opens.
        assertEquals("success false", host.call("startCardRecorder", startArgs()).toString());
        assertEquals(Arrays.asList("dialog: 需要打开悬浮窗权限"), host.drain());
        host.overlay(true);
        host.call("startCardRecorder", startArgs());
        assertTrue(host.drain().contains(CAPTURE_CONSENT));
        host.consent(false);
        // A denial reports the recorder as not started and leaves no service running.
        assertEquals(Arrays.asList("to Dart: com.example.card_recorder cardRecorderStarted false"), host.drain());
        assertNull(host.service());
        host.call("startCardRecorder", startArgs());
        // A later start opens the consent screen again instead of reusing the earlier denial.
        assertTrue(host.drain().contains(CAPTURE_CONSENT));
    }

    @Test
    public void blackScreenWarningNeedsThreeBlackFramesAndGoesWithCards() throws Exception {
        AppHost host = recording("blackFrame", 1);
        String warning = "记牌器：检测到正在被防录屏记牌";
        host.screen("examples/black.png");
        // After 300 ms the warning must not be up yet, so a single black frame is not enough to
        // raise it.
        host.waitMs(300);
        assertFalse(host.showing(warning));
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing(warning), 5000));
        host.screen("examples/cards.png");
        // A picture with cards takes the warning down again.
        assertTrue(host.waitFor(() -> !host.showing(warning), 5000));

        // The run is ended by hand so that a second recorder can start in the same test with
        // blackFrame 0.
        AppHost.endRun();
        AppHost off = recording("blackFrame", 0);
        off.screen("examples/black.png");
        // With blackFrame 0, three seconds of black frames never raise the warning.
        off.waitMs(3000);
        assertFalse(off.showing(warning));
    }

    @Test
    public void aDebugBuildKeepsTheCaptureHintInTheRotatingTips() throws Exception {
        // The meta-data is set before AppHost.start, so the app finds IS_DEBUG already there when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                "com.example.qnjisuanqi").applicationInfo.metaData.putString("IS_DEBUG", "true");
        AppHost host = AppHost.start();
        Map<String, Object> tips = new HashMap<>();
        tips.put("enabled", true);
        tips.put("tips", Arrays.asList("先选玩法", "再开局"));
        // The tips are sent before the recorder starts, so they are already rotating when the
        // capture hint appears.
        host.call("updateGameTips", tips);
        host.overlay(true);
        host.call("startCardRecorder", startArgs());
        assertTrue(host.drain().contains(CAPTURE_CONSENT));
        host.consent(true);
        // the user stops the casting: the hint names it and stays as the tips rotate every 8 s
        host.service().getMediaProjection().stop();
        String stopped = "录屏中断：MediaProjection 或取帧组件已失效";
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing(stopped), 5000));
        // 8.5 s is more than one 8 s rotation, so the check that follows comes after at least one
        // tip change.
        host.waitMs(8500);
        assertTrue(host.show().toString(), host.showing(stopped));
    }

    @Test
    public void manualResetStartsTheCountAgainFromThePictureShown() throws Exception {
        AppHost host = recording("manualReset", 1);
        host.screen("examples/more-cards.png");
        assertTrue(host.waitFor(() -> host.showing(MORE_CARDS_GRID), 5000));
        // A black screen is shown before the tap, so right after the reset there are no cards to
        // count.
        host.screen("examples/black.png");
        host.tap("manualResetBtn");
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing("等待对局开始"), 5000));
        host.screen("examples/cards.png");
        // The count restarts from cards.png and gives CARDS_GRID on its own, not a result carried
        // over from more-cards.png.
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing(CARDS_GRID), 5000));
    }

    @Test
    public void aResultRepeatingTheLastOneIsSkipped() throws Exception {
        AppHost host = recording();
        host.screen("examples/cards.png");
        assertTrue(host.waitFor(() -> host.showing(CARDS_GRID), 5000));
        DouDiZhuGameData shown = host.service().getGameData();
        host.waitMs(1000);
        // The same object after 1 s means repeated identical frames do not replace the game data.
        assertSame(shown, host.service().getGameData());
        host.screen("examples/more-cards.png");
        assertTrue(host.waitFor(() -> host.showing(MORE_CARDS_GRID), 5000));
        assertNotSame(shown, host.service().getGameData());
        // A new picture gives a new data object with the same local game id, so it is still the
        // same game.
        assertEquals(shown.getGameLocalId(), host.service().getGameData().getGameLocalId());
    }

    @Test
    public void eachSeatsPlaysReachTheHistoryListAndTheSmallWindows() throws Exception {
        AppHost host = recording("showHistory", true);
        host.screen("examples/history-1.png");
        // With showHistory set, each seat's plays are added to the history row as the pictures
        // advance.
        assertTrue(host.show().toString(), host.waitFor(() -> host.showing("historyCards: 上 1: K· | 我 2: 77· | 下 1: 小·"), 5000));
        host.screen("examples/history-2.png");
        assertTrue(host.show().toString(), host.waitFor(
                () -> host.showing("historyCards: 上 4: K·444· | 我 4: 77·1010· | 下 1: 小·"), 5000));

        AppHost.endRun();
        AppHost small = recording("historyMode", 2);
        small.screen("examples/history-1.png");
        // With historyMode 2 the plays go to one small window per seat; containsAll makes the
        // order of the windows irrelevant.
        assertTrue(small.waitFor(() -> small.show().containsAll(Arrays.asList("window: 下 / 1: / 小", "window: 上 / 1: / K")), 5000));
        small.screen("examples/history-2.png");
        assertTrue(small.show().toString(), small.waitFor(
                () -> small.show().containsAll(Arrays.asList("window: 下 / 1: / 小", "window: 上 / 4: / K·444")), 5000));
    }
}
