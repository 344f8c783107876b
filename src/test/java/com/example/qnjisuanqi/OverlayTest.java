/*
 * Covers the floating recorder window: its settings toggles, minimise and restore, the saved drag
 * position, the three status lights, the screen modes and their layout profiles, the themes, the
 * small per-player history windows and the anti-cheat banner. Most tests start a recording through
 * playing(), which waits until the cards picture fills the grid and then empties the log. isShown
 * only reports whether a view can currently be found, because hidden panels are taken out of the
 * attached views rather than made invisible.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.LayoutEnv;
import com.example.qnjisuanqi.views.screens.ModeProfile;
import com.example.qnjisuanqi.views.screens.providers.screenprofile1_MODE3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The floating window's controls, modes, themes and small history windows. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * Expected pixel values: the toggle icon colours are compared with a centre pixel of the icon,
     * and the colours below with the fill of the status lights.
     */
    private static final int SELECTED = 0xFF43A047;
    private static final int UNSELECTED = 0xFF9E9E9E;
    private static final int GREEN = Color.parseColor("#43D17A");
    private static final int AMBER = Color.parseColor("#FFBF3C");
    private static final int RED = Color.parseColor("#F25555");
    private static final int GREY = Color.parseColor("#5F6772");

    @After
    public void endRun() {
        AppHost.endRun();
    }

    /** Recording with the cards picture shown and its grid on screen. */
    private static AppHost playing(Object... extra) throws Exception {
        AppHost host = RecordingTest.recording(extra);
        host.screen("examples/cards.png");
        assertTrue(host.waitFor(() -> host.showing("numList: 大 -"), 5000));
        host.drain();
        return host;
    }

    private static int icon(AppHost host, String id) {
        // Samples the pixel at (16, 16) of the icon's bitmap. This works only while the ImageView
        // holds a BitmapDrawable; otherwise the cast fails.
        return ((BitmapDrawable) ((ImageView) host.find(id)).getDrawable()).getBitmap().getPixel(16, 16);
    }

    private static int light(AppHost host, String id) {
        // Reads the fill colour of a light's GradientDrawable background, using the default colour
        // of its state list.
        return ((GradientDrawable) host.find(id).getBackground()).getColor().getDefaultColor();
    }

    private static List<Integer> lights(AppHost host) {
        // The lights are in the order auth, frame, analyse.
        return Arrays.asList(light(host, "record_auth_indicator"), light(host, "record_frame_indicator"),
                light(host, "record_analyze_indicator"));
    }

    @Test
    public void settingsPanelOpensAndClosesItselfAfterThreeSeconds() throws Exception {
        AppHost host = playing();
        host.tap("setting");
        assertEquals(View.VISIBLE, host.find("showset").getVisibility());
        // 3.1 s is just past the panel's three-second auto-close.
        host.waitMs(3100);
        assertFalse(isShown(host, "showset"));
        host.tap("setting");
        // A second tap closes the panel that the first tap opened.
        host.tap("setting");
        assertFalse(isShown(host, "showset"));
    }

    private static boolean isShown(AppHost host, String id) {
        // host.find throws IllegalArgumentException for an id that is not attached, so false means
        // the view is gone, not that it is invisible.
        try {
            host.find(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void minimiseAndRestore() throws Exception {
        AppHost host = playing();
        assertEquals(Arrays.asList(GREEN, GREEN, GREEN), lights(host));
        host.tap("setting");
        // ll_head_4 minimises: recording stops, only the "展开" window remains, and all three lights
        // turn amber.
        host.tap("ll_head_4");
        assertFalse(host.service().isRunning());
        assertEquals(Arrays.asList("window: 展开"), host.show());
        assertEquals(Arrays.asList(AMBER, AMBER, AMBER), lights(host));
        host.tap("xuanfu");
        assertTrue(host.service().isRunning());
        assertTrue(SessionManager.showHistoryEnabled());
        // After restoring, history is enabled, and the history line shows one card for the local
        // player only.
        assertTrue(host.showing("historyCards: 上 0: | 我 1: 大· | 下 0:"));
        assertEquals(Arrays.asList(GREEN, GREEN, GREEN), lights(host));
    }

    @Test
    public void togglesFlipTheirSettingsAndTellDart() throws Exception {
        AppHost host = playing("showHistory", true, "hasAI", true, "showAI", true, "hasAntiCheat", true,
                "showAntiCheat", true, "manualReset", 2);
        host.tap("setting");
        assertEquals(SELECTED, icon(host, "iv_head_1"));
        host.tap("ll_head_1");
        assertEquals(UNSELECTED, icon(host, "iv_head_1"));
        assertFalse(SessionManager.showHistoryEnabled());
        // Each toggle sends an onSessionChanged line to Dart, and the first line drained after it
        // is that line.
        assertTrue(host.drain().get(0).startsWith("to Dart: com.example.card_recorder onSessionChanged {"));
        host.tap("ll_head_6");
        assertFalse(SessionManager.showAIEnabled());
        assertEquals(UNSELECTED, icon(host, "iv_head_6"));
        // With manualReset 2, the reset button is absent at this point. It appears only once
        // ll_head_5 turns manual reset on.
        assertFalse(isShown(host, "manualResetBtn"));
        host.tap("ll_head_5");
        assertTrue(SessionManager.manualResetEnabled());
        assertEquals(SELECTED, icon(host, "iv_head_5"));
        assertTrue(isShown(host, "manualResetBtn"));
        host.tap("ll_head_8");
        assertFalse(SessionManager.showAntiCheatEnabled());
        assertEquals(UNSELECTED, icon(host, "iv_head_8"));
        host.tap("ll_head_7");
        // ll_head_7 shuts the recorder down completely, so no service and no window are left.
        assertNull(host.service());
        assertTrue(host.show().isEmpty());
    }

    @Test
    public void aiAndAntiCheatTogglesNeedTheirFeature() throws Exception {
        AppHost host = playing("hasAI", false, "hasAntiCheat", false);
        host.tap("setting");
        // With both features off, the AI toggle and the anti-cheat toggle are not attached, while
        // the manual-reset toggle still is.
        assertFalse(isShown(host, "ll_head_6"));
        assertFalse(isShown(host, "ll_head_8"));
        assertTrue(isShown(host, "ll_head_5"));
    }

    @Test
    public void draggedPositionIsKeptForTheNextStart() throws Exception {
        AppHost host = playing();
        WindowManager.LayoutParams before = (WindowManager.LayoutParams) host.service().getFloatView().getLayoutParams();
        int x = before.x, y = before.y;
        host.drag("llPpopWindow", 30, 40);
        // The drag offset is added to the position before the drag and saved immediately, before
        // any restart.
        assertEquals(x + 30, SessionManager.floatWindowXSafe());
        assertEquals(y + 40, SessionManager.floatWindowYSafe());
        host.call("stopCardRecorder", null);
        host.call("startCardRecorder", RecordingTest.startArgs());
        host.drain();
        // The restart asks for capture consent again, so the test grants it before reading the new
        // window's position.
        host.consent(true);
        WindowManager.LayoutParams after = (WindowManager.LayoutParams) host.service().getFloatView().getLayoutParams();
        assertEquals(x + 30, after.x);
        assertEquals(y + 40, after.y);
    }

    @Test
    public void recordLightsShowNoFramesAndBlackScreen() throws Exception {
        AppHost host = playing("blackFrame", 1);
        host.screen("examples/black.png");
        // The black picture leaves the auth light green, turns the frame light amber and the
        // analyse light grey.
        assertTrue(host.waitFor(() -> lights(host).equals(Arrays.asList(GREEN, AMBER, GREY)), 5000));
        // With no picture at all, the frame light turns red. Up to 9 s is allowed for this.
        host.screen(null);
        assertTrue(host.waitFor(() -> lights(host).equals(Arrays.asList(GREEN, RED, GREY)), 9000));
    }

    @Test
    public void everyModeAttachesItsLayoutAndFollowsThePicture() throws Exception {
        for (String mode : new String[] {"2", "3", "4"}) {
            // Each mode needs a fresh run, since the mode is fixed when the recording starts.
            AppHost.endRun();
            AppHost host = RecordingTest.recording("screenMode", mode);
            assertEquals(Mode.valueOf("MODE" + mode), Mode.current());
            BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
            // Each mode attaches its own binding: 2 uses binding2, 3 uses the rotated binding and
            // 4 uses the second rotated binding.
            assertTrue(mode.equals("2") ? host.service().getBinding2() != null
                    : mode.equals("3") ? host.service().getBindingRotated() != null
                    : host.service().getBindingRotated2() != null);
            // These runs start without manualReset, so the shared binding adapter has no reset
            // button.
            assertNull(adapter.getManualResetBtn());
            host.screen("examples/more-cards.png");
            assertTrue(mode, host.waitFor(() -> host.showing(RecordingTest.MORE_CARDS_GRID), 5000));
        }
    }

    @Test
    public void layoutKeepsToTheScreenHeightAndEachProfilesOwnMinimum() {
        // landscape MODE3 with history, AI panel and manual reset stacked taller than the screen
        LayoutEnv tall = new LayoutEnv(1600, 800, false, false, false, true, true, false, false, true,
                false, 27, 0, 2f, 2f);
        // With the stacked panels, the MODE3 profile height comes out as 720 on a screen 800 px
        // high.
        assertEquals(720, ModeProfile.initProfile(Mode.MODE3, 1).compute(tall).heightPx);

        // a MODE1 profile keeps its 300 dp minimum width after another mode's profile is made
        ModeProfile mode1 = ModeProfile.initProfile(Mode.MODE1, 1);
        // A MODE3 profile is created after the MODE1 profile, so the check below shows that the
        // MODE1 width is not overwritten by it.
        screenprofile1_MODE3.create();
        LayoutEnv plain = new LayoutEnv(2400, 1080, false, false, false, false, false, false, false, false,
                false, 17, 0, 2f, 2f);
        assertEquals(AreaProfile.dpToPx(300, plain.toDisplayMetrics()), mode1.compute(plain).widthPx);
    }

    @Test
    public void darkThemesStyleTheList() throws Exception {
        AppHost host = playing("themeMode", 1, "showHistory", true);
        // Theme 1 keeps a white header and is checked once. Themes 2 and 3 each need their own
        // run, because the theme is set at start.
        assertEquals(Color.WHITE, ((TextView) host.find("header")).getCurrentTextColor());
        for (int theme : new int[] {2, 3}) {
            AppHost.endRun();
            AppHost dark = playing("themeMode", theme, "showHistory", true);
            assertEquals(Color.BLACK, ((TextView) dark.find("header")).getCurrentTextColor());
            // The dark themes set a bitmap background on the list, and the play count starts at
            // "0".
            assertTrue(dark.find("llNumList").getBackground() instanceof BitmapDrawable);
            assertEquals("0", ((TextView) dark.find("playcount")).getText().toString());
        }
    }

    @Test
    public void smallWindowsShowOtherPlayersAndClearOnManualReset() throws Exception {
        AppHost host = RecordingTest.recording("historyMode", 2, "manualReset", 1);
        host.screen("examples/history-1.png");
        // With historyMode 2, history-1.png fills the small windows for the players below and
        // above.
        assertTrue(host.waitFor(() -> host.show().containsAll(Arrays.asList("window: 下 / 1: / 小", "window: 上 / 1: / K")), 5000));

        host.drag("showlogList", 30, 40);
        // Dragging a small window saves its position under the game key "ddz".
        assertFalse(SessionManager.historyFloatsListForGameSafe("ddz").isEmpty());

        // with no cards on screen no new game follows, so only the reset clears the windows
        host.screen("examples/black.png");
        host.tap("manualResetBtn");
        assertTrue(host.show().toString(), host.waitFor(
                () -> host.show().containsAll(Arrays.asList("window: 下 / 0:", "window: 上 / 0:")), 3000));
    }

    @Test
    public void aNewGameStartsTheAntiCheatBannerOnlyWhenAvailableAndShown() throws Exception {
        String banner = "至尊记牌提醒";
        AppHost host = playing("hasAntiCheat", true, "showAntiCheat", true, "manualReset", 1);
        assertFalse(host.showing(banner));
        host.tap("manualResetBtn");
        // The banner is hidden at first and appears only after the manual reset begins a new game.
        assertTrue(host.waitFor(() -> host.showing(banner), 3000));

        AppHost.endRun();
        AppHost other = playing("hasAntiCheat", false, "showAntiCheat", true, "manualReset", 1);
        other.tap("manualResetBtn");
        // Without the anti-cheat feature, the reset still starts a game, but even after 1.5 s no
        // banner appears, although showAntiCheat is set.
        other.waitMs(1500);
        assertFalse(other.showing(banner));
    }
}
