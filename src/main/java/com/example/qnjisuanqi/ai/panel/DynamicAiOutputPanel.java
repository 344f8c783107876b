/*
 * Renders AI output into three text lines and a status tag of a floating window, looking the views
 * up on each call from the service's cached binding, so nothing is shown while that binding is
 * absent. Each show method builds exactly three strings and passes them to a plain setter or to an
 * advice setter that highlights the first character. Both setters then resize the message
 * container to fit the widest line within fixed bounds. Error text is broken into lines by
 * punctuation or by length.
 */
package com.example.qnjisuanqi.ai.panel;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.views.FloatWindowLayoutHelper;
import com.example.qnjisuanqi.views.binding.BindingFacade;

import java.util.List;

public class DynamicAiOutputPanel implements AiOutputPanel {
    private static final String AI_STATUS_DEFAULT = "AI建议";

    private static final int AI_PANEL_MIN_WIDTH_DP = 90;
    private static final int AI_PANEL_MAX_WIDTH_DP = 150;
    // Extra width added on top of the widest measured line.
    private static final int AI_PANEL_EXTRA_WIDTH_DP = 14;

    private final NewFloatingWindowService service;

    public DynamicAiOutputPanel(NewFloatingWindowService service) {
        this.service = service;
    }

    private Mode mode() {
        return Mode.current();
    }

    /**
     * Indexes 0 and 1 map to the first two lines; any other index, not just 2, returns the third
     * line.
     */
    private TextView getAiOutputTextView(int index) {
        BindingFacade b = NewFloatingWindowService.getCachedBindingAdapter();
        if (b == null) return null;
        switch (index) {
            case 0:
                return b.getAiOutput();
            case 1:
                return b.getAiOutput1();
            default:
                return b.getAiOutput2();
        }
    }

    private View panelContainer() {
        // The AI panel container is the aiMessage view group that holds the three lines.
        BindingFacade b = NewFloatingWindowService.getCachedBindingAdapter();
        return b == null ? null : b.getAiMessage();
    }

    private View aiMessageView() {
        BindingFacade b = NewFloatingWindowService.getCachedBindingAdapter();
        return b == null ? null : b.getAiMessage();
    }

    private TextView aiStatusView() {
        View root = aiMessageView();
        if (root == null) return null;
        return root.findViewById(R.id.testc);
    }

    private void safeSet(TextView tv, String text) {
        if (tv == null) return;
        tv.setText(text);
    }

    /**
     * Empty text is set without spans, because a span over the first character needs at least one
     * character. The highlight color is one of two fixed values chosen by the theme setting; if
     * reading the theme throws, the light-theme color is used.
     */
    private void safeSetSp(TextView tv, String text) {
        if (tv == null) return;
        if (TextUtils.isEmpty(text)) {
            tv.setText(text == null ? "" : text);
            return;
        }
        boolean isDarkMode = false;
        try {
            isDarkMode = SessionManager.isDarkThemeEnabled();
        } catch (Throwable ignore) {
            isDarkMode = false;
        }
        String color = isDarkMode ? "#FEE593" : "#febf20";
        // Highlight first character.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(style);
    }

    private void setPlainLines(String l1, String l2, String l3) {
        safeSet(getAiOutputTextView(0), l1);
        safeSet(getAiOutputTextView(1), l2);
        safeSet(getAiOutputTextView(2), l3);
        adjustAiMessageWidth(l1, l2, l3);
    }

    private void setAdviceLines(String l1, String l2, String l3) {
        safeSetSp(getAiOutputTextView(0), l1);
        safeSetSp(getAiOutputTextView(1), l2);
        safeSetSp(getAiOutputTextView(2), l3);
        adjustAiMessageWidth(l1, l2, l3);
    }

    /**
     * Takes the widest line including its horizontal margins, never below the minimum, adds the
     * extra width, then caps at the maximum. At density 2 the bounds are 180 to 300 px with 28 px
     * extra: a widest line of 200 px gives 228, one of 120 px gives 208, and one of 290 px is
     * capped to 300.
     */
    private void adjustAiMessageWidth(CharSequence l1, CharSequence l2, CharSequence l3) {
        View aiMessageView = aiMessageView();
        if (aiMessageView == null) {
            return;
        }

        TextView[] lines = {
                getAiOutputTextView(0),
                getAiOutputTextView(1),
                getAiOutputTextView(2)
        };
        CharSequence[] texts = {l1, l2, l3};

        int minWidthPx = dpToPx(AI_PANEL_MIN_WIDTH_DP);
        int maxWidthPx = dpToPx(AI_PANEL_MAX_WIDTH_DP);
        int targetWidthPx = minWidthPx;

        for (int i = 0; i < lines.length; i++) {
            TextView line = lines[i];
            if (line == null) {
                continue;
            }
            int lineWidthPx = FloatWindowLayoutHelper.computeWidthByText(line, texts[i], 0, 0);
            ViewGroup.LayoutParams lp = line.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                lineWidthPx += mlp.leftMargin + mlp.rightMargin;
            }
            targetWidthPx = Math.max(targetWidthPx, lineWidthPx);
        }

        // The extra is added after the minimum is applied, so the narrowest panel is 104 dp, not
        // 90.
        targetWidthPx += dpToPx(AI_PANEL_EXTRA_WIDTH_DP);
        targetWidthPx = Math.min(targetWidthPx, maxWidthPx);

        // The width is applied now and again from the view's message queue, so it is set a second
        // time after work already queued on that thread.
        applyAiMessageWidth(aiMessageView, targetWidthPx);

        final int finalWidthPx = targetWidthPx;
        aiMessageView.post(new Runnable() {
            @Override
            public void run() {
                applyAiMessageWidth(aiMessageView, finalWidthPx);
            }
        });
    }

    /**
     * Zero or negative widths and views without layout params are ignored; params are written only
     * when the width changes, but a layout is requested every time.
     */
    private void applyAiMessageWidth(View aiMessageView, int targetWidthPx) {
        if (aiMessageView == null || targetWidthPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams messageLp = aiMessageView.getLayoutParams();
        if (messageLp == null) {
            return;
        }
        if (messageLp.width != targetWidthPx) {
            messageLp.width = targetWidthPx;
            aiMessageView.setLayoutParams(messageLp);
        }
        aiMessageView.requestLayout();
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                service.getResources().getDisplayMetrics()
        ));
    }

    @Override
    public void setStatusTag(String statusText, String statusDescription) {
        TextView statusView = aiStatusView();
        if (statusView == null) return;

        String text = statusText == null ? "" : statusText.trim();
        if (TextUtils.isEmpty(text)) {
            text = AI_STATUS_DEFAULT;
        }
        statusView.setText(text);

        String contentDescription = statusDescription == null ? "" : statusDescription.trim();
        if (TextUtils.isEmpty(contentDescription)) {
            contentDescription = text;
        }
        statusView.setContentDescription(contentDescription);
    }

    @Override
    public void showPreparing() {
        setPlainLines("", "AI正在准备中...", "");
    }

    @Override
    public void showOpeningScore(String score, String recommendedBid, boolean shouldDouble) {
        String line0 = "手牌评分:" + score + "/10";
        String line1;
        try {
            // The score is parsed only to pick the bid line: a value equal to zero such as "0.0"
            // gives the no-bid line, any other number such as "6.5" gives the bid line with
            // recommendedBid appended, and unparseable text gives the data-error line.
            double openbidd = Double.parseDouble(score != null ? score : "0");
            line1 = (openbidd == 0) ? "建议:不叫牌" : ("建议:叫牌" + recommendedBid + "分");
        } catch (Exception e) {
            line1 = "建议:数据异常";
        }
        String line2 = "建议:" + (shouldDouble ? "加倍" : "不加倍");
        setPlainLines(line0, line1, line2);
    }

    @Override
    public void showOpeningScoreWithoutBid(String score, boolean shouldDouble) {
        String line0 = "手牌评分:" + score + "/10";
        String line1 = "";
        String line2 = "建议:" + (shouldDouble ? "加倍" : "不加倍");
        setPlainLines(line0, line1, line2);
    }

    @Override
    public void showAdvices(List<String> advices) {
        // A null list shows the preparing state; missing entries become blank lines and entries
        // past the third are ignored.
        if (advices == null) {
            showPreparing();
            return;
        }
        String a0 = advices.size() > 0 ? advices.get(0) : "";
        String a1 = advices.size() > 1 ? advices.get(1) : "";
        String a2 = advices.size() > 2 ? advices.get(2) : "";
        setAdviceLines(a0, a1, a2);
    }

    @Override
    public void showError(String errorMessage) {
        String[] lines = splitErrorMessage(errorMessage);
        setPlainLines(lines[0], lines[1], lines[2]);
    }

    @Override
    public void setVisible(boolean visible) {
        View container = panelContainer();
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (!visible) {
            setStatusTag("", "");
        }
    }

    @Override
    public void showRequesting(String text) {
        setPlainLines("", text == null ? "AI正在请求中..." : text, "");
    }

    /**
     * Splits in order by the fixed message table, then at the first newline, then by
     * findSplitIndex with an ideal length of 10. Pieces are trimmed and the result always has
     * three entries, blank where nothing remains.
     */
    private String[] splitErrorMessage(String errorMessage) {
        String text = errorMessage == null ? "" : errorMessage.trim();
        if (TextUtils.isEmpty(text)) {
            return new String[]{"", "", ""};
        }

        String[] predefinedLines = splitPredefinedErrorMessage(text);
        if (predefinedLines != null) {
            return predefinedLines;
        }

        int newlineIndex = text.indexOf('\n');
        if (newlineIndex >= 0) {
            String l1 = text.substring(0, newlineIndex).trim();
            // The text after the newline is split recursively and only its first two pieces are
            // kept, so a third piece of the remainder is dropped.
            String[] rest = splitErrorMessage(text.substring(newlineIndex + 1).trim());
            return new String[]{l1, rest[0], rest[1]};
        }

        int firstSplit = findSplitIndex(text, 10);
        // A result of -1 or 0 means no usable break, so the whole text stays on the first line.
        if (firstSplit <= 0 || firstSplit >= text.length()) {
            return new String[]{text, "", ""};
        }

        String l1 = text.substring(0, firstSplit).trim();
        String rest = text.substring(firstSplit).trim();
        int secondSplit = findSplitIndex(rest, 10);
        if (secondSplit <= 0 || secondSplit >= rest.length()) {
            return new String[]{l1, rest, ""};
        }

        String l2 = rest.substring(0, secondSplit).trim();
        String l3 = rest.substring(secondSplit).trim();
        return new String[]{l1, l2, l3};
    }

    /**
     * Prefers the break after the punctuation mark nearest index 10, else falls back to index 12
     * or, for shorter text, the last index. With no punctuation, 20 characters break at 12, 8
     * characters at 7, and 1 character gives 0, meaning no split.
     */
    private int findSplitIndex(String text, int idealLength) {
        int idealIndex = Math.min(idealLength, text.length() - 1);
        int preferredIndex = findPreferredPunctuation(text, idealIndex);
        if (preferredIndex > 0) {
            return preferredIndex;
        }

        int target = Math.min(idealLength + 2, text.length() - 1);
        if (text.length() > target) {
            return target;
        }
        return -1;
    }

    /**
     * Returns the index just after the matching mark closest to targetIndex, ignoring marks in the
     * first and last positions, or -1 if none; ties go to the earlier mark in the array, then the
     * earlier position. With target 10, a comma at 3 and a space at 4 give candidates 4 and 5, and
     * 5 wins.
     */
    private int findPreferredPunctuation(String text, int targetIndex) {
        char[] punctuations = {'，', ',', '。', '.', '；', ';', '：', ':', '、', ' '};
        int bestIndex = -1;
        int bestDistance = Integer.MAX_VALUE;

        for (char punctuation : punctuations) {
            for (int i = 1; i < text.length() - 1; i++) {
                if (text.charAt(i) == punctuation) {
                    int candidateIndex = i + 1;
                    int distance = Math.abs(candidateIndex - targetIndex);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = candidateIndex;
                    }
                }
            }
        }

        return bestIndex;
    }

    /**
     * Only an exact match of the whole trimmed message gets a fixed three-line layout; anything
     * else returns null so the generic splitting runs.
     */
    private String[] splitPredefinedErrorMessage(String text) {
        String svipExpired = "SVIP已过期，请续费后继续使用";
        if (svipExpired.equals(text)) {
            return new String[]{"SVIP已过期", "请续费后", "继续使用"};
        }
        return null;
    }
}
