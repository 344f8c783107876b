/*
 * Turns a loosely typed map of AI state into calls on one AiOutputPanel. render reads the "state"
 * key and always sets the status tag first. It then either hides the panel, or shows it and calls
 * exactly one show method chosen by state. A missing or unrecognised state falls back to the
 * preparing view. The private helpers coerce raw map values into strings, booleans and advice
 * lines, so callers may pass nulls, numbers or mixed lists without type errors.
 */
package com.example.qnjisuanqi.ai.presenter;

import com.example.qnjisuanqi.ai.panel.AiOutputPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefaultNativeAiPanelPresenter implements NativeAiPanelPresenter {

    /**
     * Set once at construction and may be null, in which case render does nothing.
     */
    private final AiOutputPanel panel;

    public DefaultNativeAiPanelPresenter(AiOutputPanel panel) {
        this.panel = panel;
    }

    @Override
    public void render(Map<String, Object> data) {
        // A null panel, null map or empty map returns before any panel call, so the panel keeps
        // its previous content.
        if (panel == null || data == null || data.isEmpty()) {
            return;
        }
        String state = asString(data.get("state"));
        // The tag is applied before the hidden check, so even a hidden panel receives the tag
        // resolved for its state.
        panel.setStatusTag(resolveStatusTag(data, state), asString(data.get("statusDetail")));

        if ("hidden".equals(state)) {
            panel.setVisible(false);
            return;
        }
        panel.setVisible(true);

        if ("requesting".equals(state)) {
            String message = asString(data.get("message"));
            panel.showRequesting(emptyToDefault(message, "AI正在请求中..."));
            return;
        }
        if ("preparing".equals(state)) {
            panel.showPreparing();
            return;
        }
        if ("openingScore".equals(state)) {
            String score = asString(data.get("score"));
            String bid = asString(data.get("bid"));
            // Only a real Boolean, or a string equal to "true" in any case, counts: "TRUE" gives
            // true, while 1 or "yes" give false.
            boolean shouldDouble = asBoolean(data.get("shouldDouble"));
            // emptyToDefault replaces only null or empty values, so a whitespace-only score is
            // passed through unchanged.
            panel.showOpeningScore(emptyToDefault(score, "0.0"), emptyToDefault(bid, "0"), shouldDouble);
            return;
        }
        if ("openingScoreWithoutBid".equals(state)) {
            String score = asString(data.get("score"));
            boolean shouldDouble = asBoolean(data.get("shouldDouble"));
            panel.showOpeningScoreWithoutBid(emptyToDefault(score, "0.0"), shouldDouble);
            return;
        }
        if ("advices".equals(state)) {
            panel.showAdvices(asAdviceLines(data));
            return;
        }
        if ("error".equals(state)) {
            panel.showError(emptyToDefault(asString(data.get("message")), "AI异常"));
            return;
        }
        // Reached for a missing, empty or unrecognised state, including a different letter case of
        // a known one, because the comparisons are case-sensitive.
        panel.showPreparing();
    }

    private String asString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return "true".equalsIgnoreCase(asString(value));
    }

    /**
     * Non-list input yields an immutable empty list. Null elements are dropped and others are
     * converted with String.valueOf, so numbers become their decimal text.
     */
    private List<String> asStringList(Object value) {
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }
        List<?> rawList = (List<?>) value;
        List<String> out = new ArrayList<>();
        for (Object item : rawList) {
            if (item == null) {
                continue;
            }
            out.add(String.valueOf(item));
        }
        return out;
    }

    /**
     * 建议主链：adviceItems(tier+text) -> 兜底：advices，默认 优/中/次。
     */
    private List<String> asAdviceLines(Map<String, Object> data) {
        Object rawItems = data.get("adviceItems");
        if (rawItems instanceof List) {
            List<?> itemList = (List<?>) rawItems;
            List<String> out = new ArrayList<>();
            // Entries that are not maps, or whose trimmed text is empty, are skipped; the tier is
            // used as given after trimming.
            for (Object raw : itemList) {
                if (!(raw instanceof Map<?, ?>)) {
                    continue;
                }
                Map<?, ?> map = (Map<?, ?>) raw;
                String text = asString(map.get("text")).trim();
                if (text.isEmpty()) {
                    continue;
                }
                String tier = asString(map.get("tier")).trim();
                out.add(withTierPrefix(text, tier));
            }
            // If no adviceItems entry survives, including when the key holds an empty list, the
            // plain advices list is used instead.
            if (!out.isEmpty()) {
                return out;
            }
        }

        List<String> fromList = asStringList(data.get("advices"));
        List<String> out = new ArrayList<>();
        // Here tiers come from position: ["A","B","C","D"] gives "优 A", "中 B", "次 C", "次 D". A
        // whitespace-only element produces an empty line instead of being dropped.
        for (int i = 0; i < fromList.size(); i++) {
            out.add(withTierPrefix(fromList.get(i), tierByIndex(i)));
        }
        return out;
    }

    private String withTierPrefix(String text, String tier) {
        String safeText = text == null ? "" : text.trim();
        if (safeText.isEmpty()) {
            return "";
        }
        String safeTier = tier == null ? "" : tier.trim();
        if (safeTier.isEmpty()) {
            return safeText;
        }
        // Prevents a doubled prefix: text "中 B" with tier "中" is returned unchanged, while "中B",
        // which lacks the space, becomes "中 中B".
        if (safeText.startsWith(safeTier + " ")) {
            return safeText;
        }
        return safeTier + " " + safeText;
    }

    private String tierByIndex(int index) {
        if (index == 0) {
            return "优";
        }
        if (index == 1) {
            return "中";
        }
        return "次";
    }

    private String emptyToDefault(String value, String defaultValue) {
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    private String resolveStatusTag(Map<String, Object> data, String state) {
        // A non-blank statusTag in the data always wins. Otherwise only requesting, preparing and
        // error get a built-in tag, and every other state gets an empty one.
        String statusTag = asString(data.get("statusTag")).trim();
        if (!statusTag.isEmpty()) {
            return statusTag;
        }
        if ("requesting".equals(state)) {
            return "请求中";
        }
        if ("preparing".equals(state)) {
            return "分析中";
        }
        if ("error".equals(state)) {
            return "异常";
        }
        return "";
    }
}
