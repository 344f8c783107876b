/*
 * Works out pixel heights for the history panel from a row count and applies one height to every
 * view that makes up that panel. Row counts are first turned into a target height in dp, then into
 * pixels through the density fallback in dpToPx. applyHistoryHeights then reads the panel's views
 * from the cached binding adapter and writes the given pixel height into each view's layout
 * params. All methods are static and keep no state, so they can be called in any order.
 */
package com.example.qnjisuanqi.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.utils.UiMetrics;
import com.example.qnjisuanqi.views.binding.BindingFacade;

/**
 * 历史记录面板高度控制。
 *
 * - 不超过3行时每行按 15dp 计算，超过3行时每行按 12dp 计算。
 * - 计算出的高度统一应用到历史面板相关的各个视图上。
 */
public final class HistoryPanelSizeHelper {

    /**
     * With 3 rows at 15dp the panel is 45dp, which is also the baseline that computeExtraHeightPx
     * measures from.
     */
    private static final int ROW_DP_NORMAL = 15; // <=3行时的行高
    private static final int ROW_DP_MULTI = 12;  // >3行时的行高

    private HistoryPanelSizeHelper() {
    }

    /**
     * Density comes from the service's display metrics, else from UiMetrics, else 1f, and the
     * result is rounded to the nearest pixel. For example, density 2.75 and 45dp give 123.75,
     * which rounds to 124px.
     */
    public static int dpToPx(NewFloatingWindowService service, int dp) {
        float d = (service.getDisplayMetrics() == null) ? (
                (UiMetrics.get() == null) ? 1f : UiMetrics.get().getDensity()
        ) : service.getDisplayMetrics().density;
        return Math.round(d * dp);
    }

    /**
     * Row counts below 3 are raised to 3. So 2 or 3 rows give 3*15=45dp, 4 rows give 4*12=48dp,
     * and 5 rows give 60dp.
     */
    public static int computeTargetHistoryHeightPx(NewFloatingWindowService service, int dynamicRows) {
        int desired = Math.max(3, dynamicRows);
        int rowDp = (desired <= 3) ? ROW_DP_NORMAL : ROW_DP_MULTI;
        return dpToPx(service, desired * rowDp);
    }

    /**
     * The result is 0 for 3 rows or fewer. Otherwise it is the multi-row height minus the 45dp
     * baseline: 4 rows give 48-45=3dp, and 5 rows give 60-45=15dp.
     */
    public static int computeExtraHeightPx(NewFloatingWindowService service, int dynamicRows) {
        int desired = Math.max(3, dynamicRows);
        if (desired <= 3) return 0;
        // 相对于3行默认高度多出的部分
        return dpToPx(service, desired * ROW_DP_MULTI - 3 * ROW_DP_NORMAL);
    }

    /**
     * Sets the same height on the parent of logmodels, on logmodels itself, on the log list, on
     * the cards and on the number list. A view is skipped if it is null or has no layout params.
     * Any throwable aborts the remaining steps silently.
     */
    public static void applyHistoryHeights(NewFloatingWindowService service, int contentHeightPx) {
        try {
            BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
            if (adapter == null) return;

            View logList = adapter.getShowlogList();
            View cards = adapter.getHistoryCards();
            View numList = null;
            // getNumList has its own try, so if it throws only the number list is skipped and the
            // other views are still resized.
            try {
                numList = adapter.getNumList();
            } catch (Throwable ignored) {
            }
            View logmodels = adapter.getLogmodels();
            View logmodelsParent = null;
            if (logmodels != null) {
                ViewParent p = logmodels.getParent();
                if (p instanceof View) logmodelsParent = (View) p;
            }

            // The parent container is resized first so it matches the height given to its child.
            if (logmodelsParent != null) {
                ViewGroup.LayoutParams lp = logmodelsParent.getLayoutParams();
                if (lp != null) {
                    lp.height = contentHeightPx;
                    logmodelsParent.setLayoutParams(lp);
                    logmodelsParent.requestLayout();
                }
            }
            if (logmodels != null) {
                ViewGroup.LayoutParams lp = logmodels.getLayoutParams();
                if (lp != null) {
                    lp.height = contentHeightPx;
                    logmodels.setLayoutParams(lp);
                    logmodels.requestLayout();
                }
            }
            if (logList != null) {
                ViewGroup.LayoutParams lp2 = logList.getLayoutParams();
                if (lp2 != null) {
                    lp2.height = contentHeightPx;
                    logList.setLayoutParams(lp2);
                    logList.requestLayout();
                }
            }
            if (cards != null) {
                ViewGroup.LayoutParams lp3 = cards.getLayoutParams();
                if (lp3 != null) {
                    lp3.height = contentHeightPx;
                    cards.setLayoutParams(lp3);
                    cards.requestLayout();
                }
            }
            if (numList != null) {
                ViewGroup.LayoutParams lpn = numList.getLayoutParams();
                if (lpn != null) {
                    lpn.height = contentHeightPx;
                    numList.setLayoutParams(lpn);
                    numList.requestLayout();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 根据当前牌的行数计算历史记录行数。
     * 规则：<=3 -> 3；4 -> 4；5 -> 4；6+ -> 5
     */
    public static int computeDesiredRows(int cardLines) {
        // Maps a card line count to 3, 4 or 5 rows. For example, 5 lines give 4 rows, and 7 or
        // more give 5 rows.
        if (cardLines <= 3) return 3;
        if (cardLines == 4) return 4;
        if (cardLines == 5) return 4;
        return 5;
    }
}
