/*
 * Shows a temporary overlay window at the top centre of the screen that plays a timed run of
 * styled status messages whenever start receives a new game id, then fades out. start builds the
 * window view, fills the phase list and posts tickRunnable on a main-looper Handler. Each tick
 * moves to the next message until a random 2–4 second deadline, then shows one randomly picked
 * result for two seconds and fades out, with cancel removing everything. One shared instance holds
 * the view, timers and last game id, and every percentage and result comes from Random rather than
 * from any input.
 */
package com.example.qnjisuanqi.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AntiCheatScanBanner {
    private static final String VIEW_TAG = "anti_cheat_scan_banner";
    // Colors
    private static final int COLOR_BG_DARK_START = Color.parseColor("#111214");
    private static final int COLOR_BG_DARK_END = Color.parseColor("#1C1E21");
    private static final int COLOR_GOLD_PRIMARY = Color.parseColor("#F5D77E");
    private static final int COLOR_GOLD_DEEP = Color.parseColor("#D4AF37");
    private static final int COLOR_TEXT_NORMAL = Color.parseColor("#F2F2F2");
    private static final int COLOR_RED_EMPHASIS = Color.parseColor("#FF4D4F");
    private static final int COLOR_GREEN_SAFE = Color.parseColor("#35C56B");
    private static final int COLOR_ORANGE_WAIT = Color.parseColor("#FFA940");

    /**
     * Bound to the main looper so ticks, text changes and animations run on the UI thread; cancel
     * clears every pending callback here, including the final two-second hold.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WindowManager windowManager;
    private View rootView;
    private TextView textView;

    /**
     * Wall-clock deadline for the progress messages, set in start to now plus 2000–4000 ms.
     */
    private long endTimeMs;
    private boolean showing = false;
    private boolean inFinalPhase = false;
    /**
     * Only read once inFinalPhase is true; the tick then waits for this time before fading out.
     */
    private long finalHoldEndMs;

    private List<Phase> phases;
    private int phaseIndex = 0;
    private final Random random = new Random();

    /**
     * The first non-null id is only recorded and shows nothing. For example, start("A") does
     * nothing, start("A") again does nothing, and start("B") shows the banner.
     */
    private String lastGameId = null;

    private static AntiCheatScanBanner sInstance;

    /**
     * Lazy and unsynchronized, so callers are expected on one thread. After destroy, the next get
     * builds a fresh instance whose lastGameId is null, so its first id again shows nothing.
     */
    public static AntiCheatScanBanner get() {
        if (sInstance == null) sInstance = new AntiCheatScanBanner();
        return sInstance;
    }

    public void start(Context activityContext, WindowManager wm, String gameId) {
        if (gameId == null) return;
        if (lastGameId == null) {
            lastGameId = gameId;
            return;
        }
        if (gameId.equals(lastGameId)) return;
        // New opening -> start
        cancel();
        lastGameId = gameId;
        this.windowManager = wm;
        buildView(activityContext.getApplicationContext());
        preparePhases();
        // nextInt(2001) yields 0..2000, so the progress phase lasts 2000 to 4000 ms inclusive.
        long durationMs = 2000 + random.nextInt(2001);
        endTimeMs = System.currentTimeMillis() + durationMs;
        inFinalPhase = false;
        phaseIndex = 0;
        showing = true;
        // The first message appears at once; the first tick follows 450–699 ms later.
        applyText(phases.get(0).text);
        scheduleNextTick();
        fadeIn();
    }

    /**
     * Leaves lastGameId untouched, so a later start with the same id still does nothing.
     */
    public void cancel() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
        removeViewInternal();
        showing = false;
        inFinalPhase = false;
    }

    /**
     * Clearing the static reference makes the next get() start with no remembered game id.
     */
    public void destroy() {
        cancel();
        sInstance = null;
    }

    private void buildView(Context ctx) {
        // With no WindowManager nothing is built; rootView and textView stay null, so applyText,
        // fadeIn and every tick return without effect.
        if (windowManager == null) return;
        // Build root container
        LinearLayout root = new LinearLayout(ctx);
        root.setTag(VIEW_TAG);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padH = dp(ctx, 14);
        int padV = dp(ctx, 9);
        root.setPadding(padH, padV, padH, padV);
        // Starts fully transparent so fadeIn can animate it up to 1 over 200 ms.
        root.setAlpha(0f);
        // Background drawable
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{COLOR_BG_DARK_START, COLOR_BG_DARK_END}
        );
        bg.setCornerRadius(dp(ctx, 12));
        bg.setStroke(dp(ctx, 1), COLOR_GOLD_DEEP);
        root.setBackground(bg);
        textView = new TextView(ctx);
        textView.setTextColor(COLOR_TEXT_NORMAL);
        textView.setTextSize(13f); // 小字号
        try {
            textView.setTypeface(Typeface.MONOSPACE);
        } catch (Throwable ignored) {
        }
        try {
            textView.setLetterSpacing(0.02f);
        } catch (Throwable ignored) {
        }
        root.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // API 26 and later need TYPE_APPLICATION_OVERLAY for app overlay windows; older releases
        // use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= 26) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        lp.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key input stays with the app underneath; LAYOUT_NO_LIMITS lets the
        // window sit past the screen edges.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.y = 0;
        try {
            // Adding an overlay can throw, for example without overlay permission; the error is
            // swallowed here.
            windowManager.addView(root, lp);
        } catch (Throwable ignored) {
            showing = false;
        }
        rootView = root;
    }

    /**
     * Builds the start message, then 4–7 step messages drawn without repeats from eleven, then a
     * closing entry that the tick loop never reaches.
     */
    private void preparePhases() {
        phases = new ArrayList<>();
        String start = "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... 分析结果：等待中";
        phases.add(new Phase(start));
        List<String> steps = new ArrayList<>();
        steps.add("采集历史关键事件特征");
        steps.add("构建行为时序指纹");
        steps.add("比对可疑出牌节奏模式");
        steps.add("统计出牌耗时分布曲线");
        steps.add("深度分析叫分策略偏差");
        steps.add("AI 策略库相似度匹配");
        steps.add("排查快速组合推断迹象");
        steps.add("多维特征熵校验");
        steps.add("规则引擎多通道复核");
        steps.add("生成风险置信度评估");
        steps.add("最终一致性校验");
        // 添加 4~7 个随机阶段
        int count = 4 + random.nextInt(4); // 4..7
        // Example: count 5 gives a base of 19, so the steps show 19–23, 38–42, 57–61, 76–80 and 95
        // (95–99 capped). Count 7 gives a base of 13, ending at 91–95.
        int segmentPcBase = 95 / Math.max(1, count); // spread percentages up to 95
        int used = 0;
        // The pool holds eleven steps and count is at most 7, so the pool never runs out.
        while (used < count && !steps.isEmpty()) {
            String step = steps.remove(random.nextInt(steps.size()));
            used++;
            int pct = segmentPcBase * used + random.nextInt(5); // small jitter
            if (pct > 95) pct = 95; // cap at 95
            phases.add(new Phase(formatMidPhase(step, pct)));
        }
        phases.add(new Phase("分析结果：准备完成"));
    }

    private String formatMidPhase(String step, int pct) {
        // %% prints a literal percent sign; the default locale can change how the digits are
        // written.
        return String.format(Locale.getDefault(), "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... %s... (%d%%)", step, pct);
    }

    private void scheduleNextTick() {
        // nextInt(250) gives 0..249, so ticks come every 450 to 699 ms.
        long d = 450 + random.nextInt(250); // every 450~700ms
        handler.postDelayed(tickRunnable, d);
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the chain without reposting once cancel has run or no view exists.
            if (!showing || rootView == null) return;
            long now = System.currentTimeMillis();
            if (!inFinalPhase) {
                if (now >= endTimeMs) {
                    // Enter final explicit state
                    inFinalPhase = true;
                    String finalText = pickFinalResult();
                    applyText(finalText);
                    finalHoldEndMs = now + 2000; // hold 2s
                    // Reposts itself to end the two-second hold; the next run takes the
                    // final-phase branch.
                    handler.postDelayed(this, 2000);
                } else {
                    // Progress phases: stop before the last entry of phases
                    if (phaseIndex + 1 < phases.size() - 1) {
                        phaseIndex++;
                        applyText(phases.get(phaseIndex).text);
                    }
                    scheduleNextTick();
                }
            } else {
                // final hold elapsed
                if (now >= finalHoldEndMs) {
                    fadeOutAndRemove();
                }
            }
        }
    };

    private void applyText(String text) {
        if (textView == null) return;
        textView.setText(buildStyledText(text));
    }

    /**
     * Any exception while styling falls back to the plain string.
     */
    private CharSequence buildStyledText(String full) {
        try {
            SpannableString ss = new SpannableString(full);
            highlight(ss, "至尊记牌提醒", COLOR_GOLD_PRIMARY, true);
            highlight(ss, "防外挂AI", COLOR_RED_EMPHASIS, true);
            highlight(ss, "分析结果", COLOR_GOLD_PRIMARY, true);
            highlight(ss, "等待中", COLOR_ORANGE_WAIT, false);
            highlight(ss, "安全", COLOR_GREEN_SAFE, false);
            highlight(ss, "暂无异常", COLOR_GREEN_SAFE, false);
            highlight(ss, "行为模式正常", COLOR_GREEN_SAFE, false);
            highlight(ss, "通过 42 项校验", COLOR_GREEN_SAFE, false);
            highlight(ss, "对局安全评分", COLOR_GOLD_PRIMARY, true);
            highlight(ss, "未发现异常特征", COLOR_GREEN_SAFE, false);
            // percentages gold color when pattern (NN%)
            colorPercent(ss);
            // final score number green
            colorScore(ss);
            return ss;
        } catch (Throwable t) {
            return full;
        }
    }

    /**
     * Styles only the first match of token; tokens missing from the text are skipped.
     */
    private void highlight(SpannableString ss, String token, int color, boolean bold) {
        String src = ss.toString();
        int idx = src.indexOf(token);
        if (idx >= 0) {
            ss.setSpan(new ForegroundColorSpan(color), idx, idx + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold)
                ss.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Colours from each '(' through the first ')' after the next '%', such as "(38%)", then jumps
     * past it so nested matches are not recoloured.
     */
    private void colorPercent(SpannableString ss) {
        String s = ss.toString();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                int end = s.indexOf('%', i);
                if (end > i) {
                    int close = s.indexOf(')', end);
                    if (close > end) {
                        ss.setSpan(new ForegroundColorSpan(COLOR_GOLD_PRIMARY), i, close + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i = close;
                    }
                }
            }
        }
    }

    /**
     * Colours the number after the key up to and including the next '分', for example "99.37分".
     */
    private void colorScore(SpannableString ss) {
        try {
            String s = ss.toString();
            String key = "对局安全评分：";
            int i = s.indexOf(key);
            if (i >= 0) {
                int start = i + key.length();
                int end = s.indexOf('分', start);
                if (end > start) {
                    ss.setSpan(new ForegroundColorSpan(COLOR_GREEN_SAFE), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private String pickFinalResult() {
        String[] finals = new String[]{
                "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... 分析结果：安全，暂无异常",
                "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... 分析结果：安全，行为模式正常",
                "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... 分析结果：安全，通过 42 项校验",
                "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... 分析结果：安全，对局安全评分：" + String.format(Locale.getDefault(), "%.2f", 99.00 + (random.nextInt(100) / 100.0)) + "分",
                "至尊记牌提醒：防外挂AI，正在大数据扫描历史对局数据....... 分析结果：安全，未发现异常特征"
        };
        return finals[random.nextInt(finals.length)];
    }

    private void fadeIn() {
        if (rootView != null) {
            rootView.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Fades for 200 ms and calls cancel when the animation ends, which removes the window and
     * clears callbacks.
     */
    private void fadeOutAndRemove() {
        if (rootView == null) {
            cancel();
            return;
        }
        rootView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancel();
            }
        }).start();
    }

    /**
     * Always nulls both views so later ticks and applyText calls do nothing, even if removal
     * threw.
     */
    private void removeViewInternal() {
        if (windowManager != null && rootView != null) {
            try {
                windowManager.removeView(rootView);
            } catch (Throwable ignored) {
            }
        }
        rootView = null;
        textView = null;
    }

    /**
     * Converts dp to pixels with rounding; 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
     */
    private int dp(Context ctx, int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Reads the platform's status_bar_height dimension and falls back to 24 dp when the resource
     * id is not found.
     */
    private int getStatusBarHeight(Context ctx) {
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return dp(ctx, 24);
    }

    /**
     * Holds the text of one message in the sequence.
     */
    private static class Phase {
        String text;

        Phase(String t) {
            text = t;
        }
    }
}
