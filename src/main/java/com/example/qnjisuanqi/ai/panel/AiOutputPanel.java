/*
 * Defines the display operations of the AI output panel: preparing and requesting states, opening
 * score with or without a bid, advice lines, errors, status tag and visibility.
 */
package com.example.qnjisuanqi.ai.panel;

import java.util.List;

public interface AiOutputPanel {
    void showPreparing();

    void showOpeningScore(String score, String recommendedBid, boolean shouldDouble);

    void showOpeningScoreWithoutBid(String score, boolean shouldDouble);

    void showAdvices(List<String> advices);

    void showError(String errorMessage);

    void setStatusTag(String text, String description);

    void setVisible(boolean visible);

    void showRequesting(String text);
}
