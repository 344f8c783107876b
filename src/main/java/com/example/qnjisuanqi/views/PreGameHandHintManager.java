/*
 * Builds the pre-game hint shown in the no-start TextView held by the cached binding adapter.
 * showBaseHint builds the text in three parts. The first line is a header with the selected game
 * name. Below it comes a rotating tip, a debug message or a default text, followed by any
 * screen-capture hint from the service. Every line after the first is coloured orange and set in
 * italics. Tips come from a JSON string in SessionManager; they are parsed again only when that
 * string changes, then shuffled. A Handler rotates them every 8 seconds while no game has started.
 * onGameStarted stops the rotation, and reset allows it to start again.
 */
package com.example.qnjisuanqi.views;

/**
 * 开局前手牌提示：
 * - 在对局开始前显示所选玩法的提示文案（已选-xxx）。
 * - 若配置了提示列表，则在未开局时轮播显示。
 */
public class PreGameHandHintManager {

    // 运行内状态
    private int stableValue = -1;
    /**
     * stableValue holds the last hand count seen and stableCount how many times in a row it was
     * seen. -1 means no count has been seen yet.
     */
    private int stableCount = 0;
    private final int threshold;

    private static final int HIGHLIGHT_COLOR = 0xFFFFA500; // 橙色（更醒目）

    private boolean tipsEnabled = false;
    /**
     * Holds trimmed, non-empty tip strings in shuffled order. tipIndex points at the tip currently
     * shown.
     */
    private final java.util.List<String> tips = new java.util.ArrayList<String>();
    private int tipIndex = 0;
    private boolean tipLoopStarted = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates this object, so the tip
     * runnable runs on that thread.
     */
    private android.os.Handler tipHandler = new android.os.Handler();

    // 最近一次的调试信息
    private String lastDebugMsg = null;

    /**
     * Holds the last tips JSON, so ensureTipsLoaded can skip parsing when the string is unchanged.
     */
    private String lastTipsJsonCached = null;

    /**
     * Set by showBaseHint. The rotation runnable reads it, because the runnable itself has no
     * service parameter.
     */
    private com.example.qnjisuanqi.NewFloatingWindowService lastServiceRef = null;

    // 是否已开局
    private boolean inGame = false;

    /**
     * Each tick first moves to the next tip, wrapping around, and then draws it. With 3 tips,
     * index 2 moves to 0.
     */
    private final Runnable tipRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting is how the loop ends after stopTipLoop clears the
            // flag.
            if (!tipLoopStarted) return;
            if (!tipsEnabled || tips.isEmpty()) return;
            tipIndex = (tipIndex + 1) % tips.size();
            try {
                com.example.qnjisuanqi.NewFloatingWindowService svc = lastServiceRef;
                // While no service is known the loop keeps reposting without drawing anything.
                if (svc == null) {
                    tipHandler.postDelayed(this, 8000);
                    return;
                }
                String gameName = com.example.qnjisuanqi.SessionManager.gameNameSafe();
                // Clamps the index in case the tip list changed size between ticks.
                String tip = tips.get(Math.max(0, Math.min(tipIndex, tips.size() - 1)));
                // 轮播时也带上最近一次的调试信息（若存在）
                String msg = "等待对局开始（已选-" + gameName + "）\n" + ((lastDebugMsg != null && !lastDebugMsg.isEmpty()) ? (lastDebugMsg + " " + tip) : tip);
                // 与基础提示一致，追加屏幕采集未开始的提示（若有）
                String dyn = svc.getScreenCaptureNoStartHint();
                // The screen-capture hint is appended after the first newline, so
                // highlightDynamicHintLines colours it along with the tip.
                if (dyn != null && !dyn.isEmpty()) msg = msg + "\n" + dyn;
                android.text.SpannableString ss = new android.text.SpannableString(msg);
                highlightDynamicHintLines(ss, msg);
                applyToView(svc, ss);
            } catch (Throwable ignored) {
            }
            // The next tick is scheduled even after an exception, so one failed render does not
            // stop the rotation.
            tipHandler.postDelayed(this, 8000);
        }
    };

    public PreGameHandHintManager(int threshold) {
        // A threshold of 0 or less becomes 1.
        this.threshold = Math.max(1, threshold);
    }

    public PreGameHandHintManager() {
        this(3);
    }

    /**
     * While inGame is true, showBaseHint does not restart the rotation. The flag stays set until
     * reset is called.
     */
    public void onGameStarted(com.example.qnjisuanqi.NewFloatingWindowService service) {
        inGame = true;
        stopTipLoop();
    }

    /**
     * A count of 0 or less calls reset, which also clears inGame before the base hint is shown.
     */
    public void onPreGameHandDetected(com.example.qnjisuanqi.NewFloatingWindowService service, int count, int handCount) {
        // 未检测到手牌：清空稳定计数，并显示初始提示。
        if (count <= 0) {
            reset();
            showBaseHint(service);
            return;
        }

        // 连续识别到相同张数时累加稳定计数
        if (count == stableValue) {
            // With the default threshold of 3, counts 13, 13, 13 reach stableCount 3. A following
            // count of 12 restarts stableCount at 1.
            stableCount++;
        } else {
            stableValue = count;
            stableCount = 1;
        }
        if (stableCount >= threshold) {
            // 达到稳定阈值：显示基础提示
            showBaseHint(service);
            return;
        }
        // 未达到稳定阈值：同样刷新为基础提示
        showBaseHint(service);
    }

    /**
     * Clearing inGame lets the next showBaseHint start the tip rotation again.
     */
    public void reset() {
        stableValue = -1;
        stableCount = 0;
        stopTipLoop();
        inGame = false;
    }

    /**
     * 显示开局前默认提示。
     */
    public void showBaseHint(com.example.qnjisuanqi.NewFloatingWindowService service) {
        showBaseHint(service, null);
    }

    public void showBaseHint(com.example.qnjisuanqi.NewFloatingWindowService service, String debugMsg) {
        // 记住 service，供轮播使用
        lastServiceRef = service;
        // Stored trimmed, so a message that is only whitespace counts as empty and falls back to
        // the tip or the default text.
        lastDebugMsg = (debugMsg == null) ? null : debugMsg.trim();
        // Tips are refreshed before the message is chosen, so a change to the session's tip JSON
        // takes effect on this call.
        ensureTipsLoaded();

        String gameName = com.example.qnjisuanqi.SessionManager.gameNameSafe();
        String msg;

        if (tipsEnabled && !tips.isEmpty()) {
            // 轮播提示，循环展示
            String tip = tips.get(Math.max(0, Math.min(tipIndex, tips.size() - 1)));
            msg = (lastDebugMsg != null && !lastDebugMsg.isEmpty())
                    ? (lastDebugMsg + " " + tip)
                    : tip;

            // 仅在未开局时轮播
            if (!inGame) {
                // startTipLoopIfNeeded returns early when the loop is already running, so calling
                // it on every hint does not stack extra callbacks.
                startTipLoopIfNeeded();
            }
        } else {
            // With no tips, any running rotation is stopped and the text shows the debug message
            // or the fixed default.
            stopTipLoop();
            msg = (lastDebugMsg != null && !lastDebugMsg.isEmpty())
                    ? lastDebugMsg
                    : "选错不能正常记牌哦~";
        }

        // 追加屏幕采集未开始的提示（若有）
        String dyn = null;
        // If the service is null, no screen-capture hint is added. applyToView then returns
        // without drawing anything.
        if (service != null) {
            try {
                dyn = service.getScreenCaptureNoStartHint();
            } catch (Throwable ignored) {
            }
        }
        String msgWithDyn = msg;
        if (dyn != null && !dyn.isEmpty()) {
            msgWithDyn = msg + "\n" + dyn;
        }
        // For example, with the game name G and tip T the text is the header line, then T on the
        // next line. Only T and the later lines are highlighted.
        String finalMsg = "等待对局开始（已选-" + gameName + "）\n" + msgWithDyn;
        try {
            android.text.SpannableString ss = new android.text.SpannableString(finalMsg);
            highlightDynamicHintLines(ss, finalMsg);
            applyToView(service, ss);
        } catch (Throwable ignored) {
            // If building the styled text fails, the same text is written unstyled.
            updateNoStartText(service, finalMsg);
        }
    }

    public void showMismatchHint(com.example.qnjisuanqi.NewFloatingWindowService service, int count, int handCount) {
        // This message has no header line and does not stop a running tip rotation, so the next
        // tick replaces it.
        String msg = "识别到屏幕手牌" + count + "张，跟所选玩法" + handCount + "张不匹配\n请检查首页-玩法人数选择";
        try {
            android.text.SpannableString ss = new android.text.SpannableString(msg);
            // 数字橙色
            highlightFirstOccurrence(ss, msg, String.valueOf(count), HIGHLIGHT_COLOR);
            // When both numbers are equal, the first-match search would find the same place again,
            // so it is searched only once.
            if (count != handCount) {
                highlightFirstOccurrence(ss, msg, String.valueOf(handCount), HIGHLIGHT_COLOR);
            }
            // “首页-玩法人数”整体橙色
            highlightFirstOccurrence(ss, msg, "首页-玩法人数", HIGHLIGHT_COLOR);
            applyToView(service, ss);
        } catch (Throwable ignored) {
            updateNoStartText(service, msg);
        }
    }

    /**
     * The TextView's tag is set only when it is not already text, so the tag keeps the first plain
     * message written this way.
     */
    private void updateNoStartText(com.example.qnjisuanqi.NewFloatingWindowService service, String msg) {
        if (service == null) return;
        android.widget.TextView noStart = obtainNoStartTextView();
        if (noStart == null) return;
        String base = msg == null ? "" : msg;
        Object tagObj = noStart.getTag();
        CharSequence tag = (tagObj instanceof CharSequence) ? (CharSequence) tagObj : null;
        if (tag == null) {
            noStart.setTag(base);
        }
        noStart.setText(base);
    }

    private void applyToView(com.example.qnjisuanqi.NewFloatingWindowService service, CharSequence cs) {
        if (service == null) return;
        android.widget.TextView noStart = obtainNoStartTextView();
        if (noStart == null) return;
        noStart.setText(cs);
    }
    /**
     * A null JSON is treated as empty. Any change to the string clears the tips, the enabled flag
     * and the index before parsing. The cache is updated before parsing, so malformed JSON is not
     * parsed again until the string changes. A parse error leaves the tips disabled and empty.
     */
    private void ensureTipsLoaded() {
        try {
            String json = com.example.qnjisuanqi.SessionManager.gameTipsSafe();
            if (json == null) json = "";
            if (json.equals(lastTipsJsonCached)) return; // 未变化

            lastTipsJsonCached = json;
            tipsEnabled = false;
            tips.clear();
            tipIndex = 0;

            if (json.isEmpty()) return;

            org.json.JSONObject obj = new org.json.JSONObject(json);
            if (!obj.optBoolean("enabled", false)) return;

            org.json.JSONArray arr = obj.optJSONArray("tips");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                // Each entry is turned into text with String.valueOf, so entries that are not
                // strings still produce a tip string.
                String s = String.valueOf(arr.opt(i));
                if (s != null && s.trim().length() > 0) tips.add(s.trim());
            }
            if (!tips.isEmpty()) {
                // 客户端随机一版（轮播顺序）
                try {
                    // The shuffle is seeded with the current time, so the order differs between
                    // loads.
                    java.util.Collections.shuffle(tips, new java.util.Random(System.currentTimeMillis()));
                } catch (Throwable ignored) {
                }
            }
            tipsEnabled = !tips.isEmpty();
        } catch (Throwable ignored) {
            tipsEnabled = false;
            tips.clear();
        }
    }


    /**
     * The started flag ensures there is only one pending callback; the first tip change comes 8
     * seconds after this call.
     */
    private void startTipLoopIfNeeded() {
        if (!tipsEnabled || tips.isEmpty()) return;
        if (tipLoopStarted) return;
        tipLoopStarted = true;
        tipHandler.postDelayed(tipRunnable, 8000);
    }

    /**
     * The flag is cleared before the callback is removed, so a tick already running returns
     * without reposting.
     */
    private void stopTipLoop() {
        tipLoopStarted = false;
        try {
            tipHandler.removeCallbacks(tipRunnable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the adapter is missing or the lookup throws. Callers then skip drawing.
     */
    private android.widget.TextView obtainNoStartTextView() {
        try {
            com.example.qnjisuanqi.views.binding.BindingFacade adapter = com.example.qnjisuanqi.NewFloatingWindowService.getCachedBindingAdapter();
            if (adapter != null) {
                return adapter.getNostartText();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Colours only the first match of the target. Characters typed after the span are not included
     * in it.
     */
    private void highlightFirstOccurrence(android.text.SpannableString ss, String full, String target, int color) {
        if (target == null || target.isEmpty()) return;
        int idx = full.indexOf(target);
        if (idx >= 0) {
            try {
                ss.setSpan(new android.text.style.ForegroundColorSpan(color),
                        idx, idx + target.length(),
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 将“第一行之外”的动态提示内容改为橙色并设为斜体（保留第一行原有颜色）。
     */
    private void highlightDynamicHintLines(android.text.SpannableString ss, String full) {
        // Nothing is styled when there is no newline or when the newline is the last character.
        // For "A\nB", start is 2 and only "B" is styled.
        int firstNl = full.indexOf('\n');
        if (firstNl < 0 || firstNl >= full.length() - 1) return;
        int start = firstNl + 1;
        try {
            ss.setSpan(new android.text.style.ForegroundColorSpan(HIGHLIGHT_COLOR),
                    start, full.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Throwable ignored) {
        }
        try {
            ss.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC),
                    start, full.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Throwable ignored) {
        }
    }

}
