/*
 * Covers text recognition on the recorder's captured pictures, the rules of the play-hint
 * detector, and the AI runtime panel. The first group of tests runs whole recordings and watches
 * aiRuntime.event lines sent to the calc_engine Dart side. The second group drives an
 * OcrPlayHintDetector directly with a ScriptedRecognizer, a blank 960x540 frame and hand-built
 * game data: scripted() sets up the recorder, the current game and the detector, and detect() runs
 * one frame through them. Pending recognition tasks only finish when host.settle() runs, so
 * results have to be read after it.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.example.qnjisuanqi.ai.ocr.OcrPlayHintDetector;
import com.example.qnjisuanqi.utils.GsonProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import io.flutter.embedding.engine.dart.CalcEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** On-screen text read by the OCR stand-in, the hint detector's rules and the AI runtime panel. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    @After
    public void endRun() {
        AppHost.endRun();
    }

    /**
     * drain() empties the whole outbound log, so every call also throws away the non-matching
     * lines. A test that needs two kinds of event must not check them in two separate calls.
     */
    private static List<String> aiEvents(AppHost host, String type) {
        List<String> out = new ArrayList<>();
        for (String s : host.drain()) {
            if (s.startsWith("to Dart (calc_engine): com.example.ai_runtime aiRuntime.event")
                    && s.contains("\"type\":\"" + type + "\"")) out.add(s);
        }
        return out;
    }

    /**
     * Keeps what earlier polls found, because each aiEvents poll drains the log and a match seen
     * once would otherwise be lost.
     */
    private static boolean eventually(AppHost host, String type, long maxMs) {
        List<String> seen = new ArrayList<>();
        return host.waitFor(() -> {
            seen.addAll(aiEvents(host, type));
            return !seen.isEmpty();
        }, maxMs);
    }

    @Test
    public void warmUpOnShowmodelLogsNothingWhenItWorks() throws Exception {
        // Log items are cleared first, so only the start in this test can produce a load-failure
        // error.
        ShadowLog.clear();
        AppHost host = AppHost.start();
        host.waitMs(1500);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CardRecorder_MainActivity")) {
            assertFalse(item.msg, item.type == Log.ERROR && item.msg.startsWith("OCR模型加载失败"));
        }
    }

    @Test
    public void aHintOnScreenSendsOcrHitAndOtherTextSendsNothing() throws Exception {
        AppHost host = RecordingTest.recording("hasAI", true, "showAI", true);
        List<String> start = host.drain();
        // Starting with AI available and shown tells Dart that the session changed and that the
        // panel is visible.
        assertTrue(start.toString(), start.stream().anyMatch(s -> s.contains("\"type\":\"sessionChanged\"")));
        assertTrue(start.stream().anyMatch(s -> s.contains("\"type\":\"visibilityChanged\"") && s.contains("\"visible\":true")));
        host.screen("examples/nohint.png");
        // The picture without a hint still produces gameReset. After a further 1.5 s, the test
        // checks that it caused no ocrHit.
        assertTrue(eventually(host, "gameReset", 5000));
        host.waitMs(1500);
        assertTrue(aiEvents(host, "ocrHit").isEmpty());
        host.screen("examples/hint.png");
        List<String> hits = new ArrayList<>();
        // addAll returns true only when this poll added something, so the wait ends on the first
        // ocrHit.
        assertTrue(host.waitFor(() -> hits.addAll(aiEvents(host, "ocrHit")), 6000));
        // The keywords are listed in the order "出牌" and then "提示".
        assertTrue(hits.get(0), hits.get(0).contains("\"matchedKeywords\":[\"出牌\",\"提示\"]"));
        host.tap("setting");
        // ll_head_6 is the AI toggle in the settings panel, so turning it off sends
        // visibilityChanged with visible false.
        host.tap("ll_head_6");
        assertTrue(host.drain().stream().anyMatch(s -> s.contains("\"type\":\"visibilityChanged\"") && s.contains("\"visible\":false")));
    }

    @Test
    public void wakuangSeatsAreReadWhenTheGameAsksForThem() throws Exception {
        // Seat 0 has empty bounds and seats 1 and 2 have a crop box each. The config is applied
        // after the recording starts, so the next picture is read using these bounds.
        Map<String, Object> config = GsonProvider.get().fromJson("{\"kuangzhuSeatRaw\":-1,\"gametype\":{\"type\":\"wakuang\","
                + "\"wakuangCf\":{\"bounds\":[[],[[0.75,0.95],[0.2,0.35]],[[0.05,0.25],[0.2,0.35]]]}}}", Map.class);
        AppHost host = RecordingTest.recording("key", "wakuang", "hasAI", true, "showAI", true);
        CalcEntry.setGameConfig(config);
        host.screen("examples/wakuang.png");
        List<String> seen = new ArrayList<>();
        assertTrue(host.waitFor(() -> seen.addAll(aiEvents(host, "ocrBlocksObserved")), 8000));
        assertTrue(seen.get(0), seen.get(0).contains("\"text\":\"挖一坑\"") && seen.get(0).contains("\"text\":\"不挖\""));
    }

    @Test
    public void twoPlayerRangCountIsReadWhenTheGameAsksForIt() throws Exception {
        // Only ocrRbounds is given, so only one region is read for the count. The text found there
        // must end up both in the event and, as the number 2, in the service's game data.
        Map<String, Object> config = GsonProvider.get().fromJson("{\"gametype\":{\"type\":\"doudizhu\","
                + "\"twodouCf\":{\"ocrRbounds\":[[0.4,0.6],[0.02,0.18]]}}}", Map.class);
        AppHost host = RecordingTest.recording("key", "ddz2", "players", 2, "hasAI", true, "showAI", true);
        CalcEntry.setGameConfig(config);
        host.screen("examples/rang.png");
        List<String> seen = new ArrayList<>();
        assertTrue(host.waitFor(() -> seen.addAll(aiEvents(host, "ocrBlocksObserved")), 8000));
        assertTrue(seen.get(0), seen.get(0).contains("让 2 张"));
        assertEquals(Integer.valueOf(2), host.service().getGameData().getRangCardCount());
    }

    @Test
    public void renderStatesShowInTheAiPanel() throws Exception {
        AppHost host = RecordingTest.recording("hasAI", true, "showAI", true);
        host.screen("examples/cards.png");
        assertTrue(host.waitFor(() -> host.showing("numList"), 5000));
        // Each row pairs a renderState payload with the text the panel should show, with " / "
        // between lines. For example, the error message is shown on three lines and its full-width
        // comma does not appear.
        String[][] cases = {
                {"{\"state\":\"requesting\"}", "请求中 / AI正在请求中..."},
                {"{\"state\":\"preparing\"}", "分析中 / AI正在准备中..."},
                {"{\"state\":\"openingScore\",\"score\":\"7.5\",\"bid\":\"3\",\"shouldDouble\":true}",
                        "AI建议 / 手牌评分:7.5/10 / 建议:叫牌3分 / 建议:加倍"},
                {"{\"state\":\"openingScoreWithoutBid\",\"score\":\"0.0\"}", "AI建议 / 手牌评分:0.0/10 / 建议:不加倍"},
                {"{\"state\":\"advices\",\"adviceItems\":[{\"tier\":\"优\",\"text\":\"出对3\"}],\"statusTag\":\"建议\"}",
                        "建议 / 优 出对3"},
                {"{\"state\":\"error\",\"message\":\"SVIP已过期，请续费后继续使用\"}", "异常 / SVIP已过期 / 请续费后 / 继续使用"},
        };
        for (String[] c : cases) {
            // Every render call answers "success null", and the panel is the first window line,
            // placed above the numList grid.
            assertEquals("success null", host.ai("aiRuntime.renderState", GsonProvider.get().fromJson(c[0], Map.class)).toString());
            assertTrue(host.show() + " for " + c[0], host.show().get(0).startsWith("window: " + c[1] + " / numList"));
        }
        // The hidden state removes the panel, so the first window line starts with numList.
        host.ai("aiRuntime.renderState", Collections.singletonMap("state", "hidden"));
        assertTrue(host.show().get(0), host.show().get(0).startsWith("window: numList"));
    }

    /** A recogniser that answers with the texts given, and keeps what it was asked to read. */
    private static final class ScriptedRecognizer implements TextRecognizer {
        /**
         * Bitmaps handed in, in the order they were asked for; the tests use it to check crop
         * sizes and whether a read took place.
         */
        final List<Bitmap> asked = new ArrayList<>();
        /**
         * Answers are used up in order. A String becomes a Text with a single block, a
         * RuntimeException is thrown from process itself, and a Task is returned unchanged so the
         * test can finish it later. An empty queue answers with empty text.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public Task<Text> process(InputImage image) {
            asked.add(image.getBitmapInternal());
            Object answer = answers.isEmpty() ? "" : answers.remove(0);
            if (answer instanceof RuntimeException) throw (RuntimeException) answer;
            if (answer instanceof Task) return (Task<Text>) answer;
            String text = (String) answer;
            return Tasks.forResult(new Text(text, Collections.singletonList(new Text.TextBlock(text, new Rect(0, 0, 10, 10)))));
        }

        @Override
        public void close() {
        }
    }

    /**
     * Builds the game data from JSON with the given local id and type, three players, and the same
     * per-seat bounds as the wakuang config.
     */
    private static DouDiZhuGameData game(String id, String type) {
        return GsonProvider.get().fromJson("{\"gameLocalId\":\"" + id + "\",\"kuangzhuSeatRaw\":-1,\"gametype\":{\"type\":\""
                + type + "\",\"players\":3,\"wakuangCf\":{\"bounds\":[[],[[0.75,0.95],[0.2,0.35]],[[0.05,0.25],[0.2,0.35]]]}}}",
                DouDiZhuGameData.class);
    }

    /**
     * A blank frame: the scripted answers decide what is read, so only the size matters, and it is
     * what the crop sizes are computed from.
     */
    private static Bitmap frame() {
        return Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
    }

    private AppHost host;
    private final ScriptedRecognizer recognizer = new ScriptedRecognizer();
    private DouDiZhuGameData data;
    private OcrPlayHintDetector detector;

    /** A detector on a running recorder, reading with the scripted recogniser; the game is g1 of this type. */
    private void scripted(String type, Object... startArgs) throws Exception {
        List<Object> args = new ArrayList<>(Arrays.asList("hasAI", true, "showAI", true));
        args.addAll(Arrays.asList(startArgs));
        host = RecordingTest.recording(args.toArray());
        data = game("g1", type);
        host.service().setCurrentCalculationGameData(data);
        detector = new OcrPlayHintDetector(recognizer, host.service());
    }

    /** Runs one detect on a frame and returns the trigger's tip flag, or null when none fired. */
    private Boolean detect() {
        // A one-element array, so the lambda can set the result. It stays null unless the trigger
        // fires.
        Boolean[] tip = {null};
        detector.updateImage(frame(), data, 960, 540);
        detector.detect(data, (d, passOnly) -> tip[0] = passOnly);
        // The recogniser's task completes through the main looper, so the trigger can only have
        // fired after settle.
        host.settle();
        return tip[0];
    }

    @Test
    public void keywordsScoreTwoToTrigger() throws Exception {
        scripted("doudizhu");
        // Each detect takes one answer in turn. "不出" alone fires nothing, the next two fire with
        // passOnly false, and "要不起" fires with passOnly true.
        recognizer.answers.addAll(Arrays.asList("不出", "不出 出再", "出牌", "要不起"));
        assertNull(detect());
        assertEquals(Boolean.FALSE, detect());
        assertEquals(Boolean.FALSE, detect());
        assertEquals(Boolean.TRUE, detect());
    }

    @Test
    public void aResultForAGameThatChangedMeanwhileIsDropped() throws Exception {
        scripted("doudizhu");
        TaskCompletionSource<Text> later = new TaskCompletionSource<>();
        recognizer.answers.add(later.getTask());
        Boolean[] tip = {null};
        detector.updateImage(frame(), data, 960, 540);
        detector.detect(data, (d, passOnly) -> tip[0] = passOnly);
        // The current game is replaced while the recognition task is still pending. When the "出牌"
        // result then arrives, it belongs to g1 and must not trigger.
        host.service().setCurrentCalculationGameData(game("g2", "doudizhu"));
        later.setResult(new Text("出牌", Collections.emptyList()));
        host.settle();
        assertNull(tip[0]);
    }

    @Test
    public void theCropFollowsTheOcrBoundsOrTheFallbackArea() throws Exception {
        // Bounds are x and y fractions: (0.75 − 0.25) × 960 = 480 wide and (0.6 − 0.5) × 540 = 54
        // high.
        scripted("doudizhu", "ocrBounds", Arrays.asList(Arrays.asList(0.25, 0.75), Arrays.asList(0.5, 0.6)));
        detect();
        assertEquals("480x54", recognizer.asked.get(0).getWidth() + "x" + recognizer.asked.get(0).getHeight());

        SessionManager.INSTANCE.setOcrBounds("");
        // After the bounds are cleared, a new detector is built before reading again. With no
        // bounds, the crop falls back to a fixed area, which is 576x124 on this frame.
        detector = new OcrPlayHintDetector(recognizer, host.service());
        detect();
        assertEquals("576x124", recognizer.asked.get(1).getWidth() + "x" + recognizer.asked.get(1).getHeight());
    }

    @Test
    public void repeatedWakuangFailuresPauseTheSeatReads() throws Exception {
        scripted("wakuang");
        detector.updateImage(frame(), data, 960, 540);
        // Four failures are queued, one for each seat read that the first two calls may make.
        for (int i = 0; i < 4; i++) recognizer.answers.add(new IllegalStateException("recogniser down"));
        List<Integer> results = new ArrayList<>();
        detector.detectRawTextBlocks(data, blocks -> results.add(blocks.size()));
        detector.detectRawTextBlocks(data, blocks -> results.add(blocks.size()));
        // two seats a read: the third failure pauses reads, the fourth seat was already under way
        int asked = recognizer.asked.size();
        // Each call reads seats 1 and 2, since seat 0 has no bounds, so two calls ask four times.
        // Every one of those reads fails.
        assertEquals(4, asked);
        recognizer.answers.add("不挖");
        detector.detectRawTextBlocks(data, blocks -> results.add(blocks.size()));
        host.settle();
        // The third call is paused, so "不挖" is never asked for. All three callbacks still run,
        // each with an empty list.
        assertEquals(asked, recognizer.asked.size());
        assertEquals(Arrays.asList(0, 0, 0), results);
    }
}
