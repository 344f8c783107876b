/*
 * Shows one small overlay window per other player, each with a label, a count and a log line, and
 * keeps each window's position as a normalized [x, y] pair. `initFromSessionAndEnableAutoPersist`
 * loads saved or default pairs and hands them to `createOrUpdateWithPositions`. That method turns
 * each pair into pixel layout params, reuses or inflates views, and records them in `windowViews`
 * and `lineViewsByIndex` under the same slot index. Slot position (left, centre or right, chosen
 * by `isCenterWindow` and `isRightSide`) decides both the gravity used on screen and how
 * `collectNormalizedCoords` turns params back into pairs. Drag release and centring call
 * `fireCoordsChanged`, which passes the pairs to the registered listener only when a coordinate
 * moved enough. `updateSmallWindowPlayers` later fills the text views from player card groups.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.qnjisuanqi.views.theme.FloatingThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * SmallFloatWindowsManager
 * - 每个小窗口包含「标签 + 计数」和日志区
 * - 提供创建/更新/移除单个小窗口的方法以及坐标的保存/恢复
 */
public class SmallFloatWindowsManager {

    /**
     * Carries only the per-slot tag text, "P1" for slot 0 up to "Pn", which is stored as the
     * window view's tag.
     */
    public static class SmallWindowData {
        public final String placeholder;
        public SmallWindowData(String placeholder) { this.placeholder = placeholder; }
    }

    private final Context appContext;
    private final WindowManager windowManager;
    private final LayoutInflater inflater;
    private final int layoutType;

    /**
     * Slot index (0 to size-1) to overlay view; the same index keys `lineViewsByIndex`,
     * `getDisplayLabel` and the side checks.
     */
    private final Map<Integer, View> windowViews = new HashMap<>();
    /**
     * Holds entries only for windows whose three text views were all found, so a slot can have a
     * view but no entry here.
     */
    private final Map<Integer, LineViews> lineViewsByIndex = new HashMap<>();
    /**
     * Number of slots from the last `createOrUpdateWithPositions`; both coordinate collection and
     * player updates loop up to this value.
     */
    private int totalCount = 0;

    // 记录基准逻辑尺寸
    private int baseLogicWidth = 0;
    private int baseLogicHeight = 0;

    // 回调接口
    public interface OnCoordsChangedListener {
        void onCoordsChanged(List<List<Double>> coords);
    }
    /**
     * Only one listener is kept; a later registration replaces the earlier one.
     */
    private OnCoordsChangedListener coordsChangedListener;

    // 回调接口的setter，供外部注册以在位置更新时触发保存
    public void setOnCoordsChangedListener(OnCoordsChangedListener l) {
        this.coordsChangedListener = l;
    }

    // 变更阈值，坐标变化均小于该值时不触发回调
    private static final double CHANGE_THRESHOLD = 0.0015;

    /**
     * Shared outer and inner lists returned by `collectNormalizedCoords`; each collection
     * overwrites them in place, so a listener must not keep the list past the call.
     */
    private final List<List<Double>> reusableCoords = new ArrayList<>();
    /**
     * Snapshot of the pairs last passed to the listener, copied value by value so it does not
     * alias `reusableCoords`.
     */
    private final List<List<Double>> lastReportedCoords = new ArrayList<>();

    /**
     * Cached text views of one inflated item, so updates skip `findViewById`.
     */
    private static class LineViews {
        TextView label;
        TextView count;
        TextView log;
    }

    /**
     * Keeps the application context, so the overlay windows do not hold an activity; `layoutType`
     * becomes the window type of every window added here.
     */
    public SmallFloatWindowsManager(Context context, int layoutType) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = LayoutInflater.from(appContext);
        this.layoutType = layoutType;
    }

    /**
     * Any failure, including a missing game key or saved list, leads to defaults or to nothing at
     * all, because every Throwable is swallowed.
     */
    public void initFromSessionAndEnableAutoPersist(int total, int screenWidthPx, int screenHeightPx, float scale) {
        try {
            String gameName = SessionManager.gameKeyRuntimeSafe();
            List<List<Double>> saved = null;
            if (!TextUtils.isEmpty(gameName)) {
                try { saved = SessionManager.historyFloatsListForGameSafe(gameName); } catch (Throwable ignored) {}
            }
            // An empty saved list counts as absent, so the `total` default positions are used
            // instead.
            List<List<Double>> positions = (saved != null && !saved.isEmpty()) ? saved : Constants.buildDefaultHistoryCoords(total);
            // A non-positive scale falls back to 1, so the item height used for the bottom clamp
            // stays 25 px.
            createOrUpdateWithPositions(positions, screenWidthPx, screenHeightPx, scale <= 0f ? 1f : scale);
            // The game key is read again at each save, not captured here, so positions go to
            // whichever game is current when a drag ends.
            setOnCoordsChangedListener(coords -> {
                try {
                    String curGame = SessionManager.gameKeyRuntimeSafe();
                    if (!TextUtils.isEmpty(curGame)) {
                        SessionManager.saveHistoryFloatsForGameSafe(curGame, coords);
                    } else {
                        // Without a game key the pairs are written as a nested JSON string, for
                        // example [[0.9,0.2],[0.1,0.2]].
                        JSONArray arr = new JSONArray();
                        for (List<Double> inner : coords) {
                            JSONArray a = new JSONArray();
                            for (Double d : inner) a.put(d);
                            arr.put(a);
                        }
                        SessionManager.INSTANCE.setHistoryFloats(arr.toString());
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each position is [x, y]. A value of 1.0 or less is a fraction and anything above is pixels;
     * a missing or null x becomes 0.5 and a missing or null y becomes 0.0.
     */
    public void createOrUpdateWithPositions(List<List<Double>> absolutePositions, int screenWidthPx, int screenHeightPx, float scale) {
        if (absolutePositions == null) return;
        // The logical frame is always landscape: on a 1080x2400 screen the width is 2400 and the
        // height is 1080, whichever way the device is held.
        int baseLogicWidth = Math.max(screenWidthPx, screenHeightPx);
        int baseLogicHeight = Math.min(screenWidthPx, screenHeightPx);
        // 记录到实例字段
        this.baseLogicWidth = baseLogicWidth;
        this.baseLogicHeight = baseLogicHeight;
        Integer[] keys = windowViews.keySet().toArray(new Integer[0]);
        // Slots at or beyond the new size are removed first, so shrinking from 5 to 3 drops slots
        // 3 and 4 and keeps 0 to 2.
        for (Integer k : keys) if (k >= absolutePositions.size()) removeOne(k);
        // Rounded item height used only to keep the window's bottom on screen; at scale 2.75 it is
        // (int)(68.75+0.5)=69.
        final int itemSizePx = (int) (25 * scale + 0.5f);
        final int size = absolutePositions.size();
        this.totalCount = size;

        for (int i = 0; i < size; i++) {
            List<Double> pos = absolutePositions.get(i);
            double px = pos != null && pos.size() > 0 && pos.get(0) != null ? pos.get(0) : 0.5;
            double py = pos != null && pos.size() > 1 && pos.get(1) != null ? pos.get(1) : 0.0;
            // y of 0.2 becomes 216 on a height of 1080; exactly 1.0 is still a fraction and
            // becomes 1080, which the clamp below pulls back to 1080-69=1011.
            if (py <= 1.0) py = py * baseLogicHeight;

            int y = (int) py;
            boolean isCenter = isCenterWindow(size, i);
            // A centre slot is never treated as right-side, even where `isRightSide` alone would
            // say so.
            boolean isRight = !isCenter && isRightSide(size, i);

            // x 大于 1 时视为像素值，先归一化再换算回基准宽度
            int computedX;
            int computedRight = 0;
            // For a centre slot, computedX is the centre point, not the left edge; the half-width
            // shift happens later, once the width is known.
            if (isCenter) {
                double cx = px;
                if (cx > 1.0) cx = cx / baseLogicWidth;
                computedX = (int) (cx * baseLogicWidth);
            } else if (isRight) {
                double rx = px;
                if (rx > 1.0) rx = rx / baseLogicWidth;
                // A right-side x marks the window's right edge, stored as the distance from the
                // right: 0.9 on a width of 2400 gives 2400-2160=240 with END gravity.
                computedRight = Math.max(0, baseLogicWidth - (int) (rx * baseLogicWidth));
                computedX = 0;
            } else {
                double lx = px;
                if (lx > 1.0) lx = lx / baseLogicWidth;
                computedX = (int) (lx * baseLogicWidth);
            }

            if (y < 0) y = 0;
            // Pushes the window up so it ends at the bottom, and never above 0.
            if (y + itemSizePx > baseLogicHeight) y = Math.max(0, baseLogicHeight - itemSizePx);

            SmallWindowData windowData = new SmallWindowData("P" + (i + 1));
            View existing = windowViews.get(i);
            // An existing window keeps its view, touch handler and text; only its tag, gravity and
            // x/y change.
            if (existing != null) {
                try {
                    updateOne(i, windowData);
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) existing.getLayoutParams();
                    if (lp != null) {
                        lp.y = y;
                        if (isRight) {
                            lp.gravity = Gravity.TOP | Gravity.END;
                            lp.x = computedRight;
                        } else {
                            lp.gravity = Gravity.TOP | Gravity.START;
                            // An existing centre window is already measured, so it is centred now.
                            lp.x = isCenter ? Math.max(0, computedX - existing.getWidth() / 2) : computedX;
                        }
                        windowManager.updateViewLayout(existing, lp);
                    }
                } catch (Throwable ignored) {}
                // Reused windows skip inflation, listener setup and the centring callback below.
                continue;
            }
            // Inflated with no parent because the window manager becomes its parent in `addView`.
            View itemView = inflater.inflate(R.layout.float_history_item, null);
            itemView.setTag(windowData.placeholder);
            // Not focusable, so keys still go to the app underneath; `FLAG_LAYOUT_NO_LIMITS` lets
            // the window reach past screen edges.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // A new centre window is placed with its left edge at the centre point until its first
            // layout pass.
            if (isRight) {
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.x = computedRight;
            } else {
                lp.gravity = Gravity.TOP | Gravity.START;
                lp.x = computedX;
            }
            lp.y = y;

            try {
                TextView labelTv = itemView.findViewById(R.id.historyLabel);
                TextView countTv = itemView.findViewById(R.id.historyCount);
                TextView logTv = itemView.findViewById(R.id.historyLog);
                if (labelTv != null && countTv != null && logTv != null) {
                    LineViews lvs = new LineViews();
                    lvs.label = labelTv;
                    lvs.count = countTv;
                    lvs.log = logTv;
                    lineViewsByIndex.put(i, lvs);
                    // The label depends on both slot and total count, so the same slot index can
                    // read differently when the player count changes.
                    labelTv.setText(getDisplayLabel(i, size));
                    boolean isDarkTheme = false;
                    try { isDarkTheme = SessionManager.isDarkThemeEnabled(); } catch (Throwable ignored) {}
                    // Count text is "0" in dark theme and "0:" otherwise, the same format
                    // `updateSmallWindowPlayers` uses.
                    countTv.setText(isDarkTheme ? "0" : "0:");
                    logTv.setText("");
                    try { applyHistoryItemTheme(itemView, labelTv, countTv, logTv, isDarkTheme); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            double finalPx = px;
            // Same fraction or pixel rule as x above, stored as a fraction so the callback does
            // not depend on px.
            final double centerNormFinal = finalPx <= 1.0 ? finalPx : finalPx / baseLogicWidth;
            if (isCenter) {
                // Centring waits for the first layout, because a WRAP_CONTENT window has no width
                // before that.
                itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so only the first layout pass re-centres; later size
                        // changes leave x alone.
                        try { itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this); } catch (Throwable ignored) {}
                        int w = itemView.getWidth();
                        if (w <= 0) return;
                        WindowManager.LayoutParams lp1 = (WindowManager.LayoutParams) itemView.getLayoutParams();
                        if (lp1 == null) return;
                        // Centre 0.5 and width 200 on a width of 2400 give left 1200-100=1100; the
                        // clamp then keeps the whole window inside 0 to 2400.
                        int left = (int) (centerNormFinal * baseLogicWidth) - w / 2;
                        if (left < 0) left = 0; else if (left + w > baseLogicWidth) left = Math.max(0, baseLogicWidth - w);
                        lp1.gravity = Gravity.TOP | Gravity.START;
                        lp1.x = left;
                        try { windowManager.updateViewLayout(itemView, lp1); } catch (Throwable ignored) {}
                        // 广播位置变更，驱动自动持久化
                        fireCoordsChanged(baseLogicWidth, baseLogicHeight, 0, 0);
                    }
                });
            }

            // Drag handler; it keeps changing `lp`, the same params object passed to `addView`.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                float lastX, lastY;
                @Override public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw coordinates are screen-based, so moving the window does not
                            // shift the reference point; returning true on DOWN is what makes MOVE
                            // and UP arrive.
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getRawX() - lastX;
                            float dy = event.getRawY() - lastY;
                            // With END gravity, x counts from the right edge, so dragging right by
                            // 30 px lowers x by 30.
                            if ((lp.gravity & Gravity.END) == Gravity.END) lp.x -= (int) dx; else lp.x += (int) dx;
                            lp.y += (int) dy;
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                            try { windowManager.updateViewLayout(itemView, lp); } catch (Throwable ignored) {}
                            return true;
                        case MotionEvent.ACTION_UP:
                            // 触发坐标变更回调，驱动持久化
                            fireCoordsChanged(baseLogicWidth, baseLogicHeight, 0, 0);
                            return true;
                    }
                    return false;
                }
            });

            // The view is recorded even if `addView` throws, so `removeOne` and `removeAll` still
            // see it.
            try { windowManager.addView(itemView, lp); } catch (Throwable ignored) {}
            windowViews.put(i, itemView);
        }
    }

    /** 在拖拽或位置更新后，汇总所有小窗口的归一化坐标[x,y]（x∈[0,1], y∈[0,1]） */
    private List<List<Double>> collectNormalizedCoords(int baseLogicWidth, int baseLogicHeight, int screenWidthPx, int screenHeightPx) {
        // Uses the slot count rather than the map size, so a slot without a view still yields a
        // [0.0, 0.0] pair.
        int size = totalCount;
        // 复用容器：确保外层有足够项
        while (reusableCoords.size() < size) {
            reusableCoords.add(new ArrayList<>(2));
        }
        for (int i = 0; i < size; i++) {
            View v = windowViews.get(i);
            double nx = 0.0;
            double ny = 0.0;
            if (v != null) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                if (lp != null) {
                    boolean isCenter = isCenterWindow(size, i);
                    boolean isRight = isRightSide(size, i) && !isCenter;
                    int vw = v.getWidth();
                    // Before layout, width is 0; both callers pass 0 for the screen width, so the
                    // fallback is 1 px.
                    if (vw <= 0) {
                        vw = (screenWidthPx > 0) ? screenWidthPx : 1;
                    }
                    double px;
                    if (isCenter) {
                        // Reverses the centring: reports the centre point, converting from a
                        // right-based x if the gravity is END.
                        px = ((lp.gravity & Gravity.END) == Gravity.END) ? (baseLogicWidth - lp.x - vw) : lp.x;
                        px += vw / 2.0;
                    } else if (isRight) {
                        // Gives the right edge, matching how right-side x was set. With END
                        // gravity and x=240 on a width of 2400 it is 2160, which becomes 0.9.
                        if ((lp.gravity & Gravity.END) != Gravity.END) px = lp.x + vw;
                        else px = baseLogicWidth - lp.x;
                    } else {
                        // Left-side slots report the left edge, the same meaning x had when
                        // placed.
                        px = lp.x;
                    }
                    // Clamped to 0 to 1, so a window dragged partly off screen still saves as an
                    // on-screen fraction.
                    nx = px / (double) baseLogicWidth;
                    ny = lp.y / (double) baseLogicHeight;
                    if (nx < 0) nx = 0; else if (nx > 1) nx = 1;
                    if (ny < 0) ny = 0; else if (ny > 1) ny = 1;
                }
            }
            // 复用每个坐标对 List[x,y]
            List<Double> pair = reusableCoords.get(i);
            // A new inner list gets two entries; an existing one is overwritten at indexes 0 and
            // 1.
            if (pair.size() == 0) {
                pair.add(Double.valueOf(nx));
                pair.add(Double.valueOf(ny));
            } else {
                pair.set(0, Double.valueOf(nx));
                pair.set(1, Double.valueOf(ny));
            }
        }
        // 若之前size更大，收缩到当前size
        while (reusableCoords.size() > size) {
            // Trims extra pairs left from a larger earlier count, so the list length always equals
            // the slot count.
            reusableCoords.remove(reusableCoords.size() - 1);
        }
        // Returns the shared container itself, not a copy.
        return reusableCoords;
    }

    /**
     * Does nothing without a listener, so drags made before registration are neither compared nor
     * recorded.
     */
    private void fireCoordsChanged(int baseLogicWidth, int baseLogicHeight, int screenWidthPx, int screenHeightPx) {
        if (coordsChangedListener == null) return;
        List<List<Double>> list = collectNormalizedCoords(baseLogicWidth, baseLogicHeight, screenWidthPx, screenHeightPx);
        // 位置精度阈值判断，阈值内不触发回调
        boolean withinThreshold = false;
        // A length change always counts as a change. The first call has an empty snapshot, so it
        // reports unless there are no slots at all.
        if (lastReportedCoords.size() == list.size()) {
            withinThreshold = true;
            for (int i = 0; i < list.size(); i++) {
                List<Double> cur = list.get(i);
                List<Double> last = lastReportedCoords.get(i);
                if (last == null || last.size() < 2) { withinThreshold = false; break; }
                double dx = Math.abs(cur.get(0) - last.get(0));
                double dy = Math.abs(cur.get(1) - last.get(1));
                // The threshold is a fraction: on a width of 2400, 0.0015 is 3.6 px, so a 3 px
                // nudge is not reported and a 4 px one is.
                if (dx >= CHANGE_THRESHOLD || dy >= CHANGE_THRESHOLD) {
                    withinThreshold = false; break;
                }
            }
        }
        // A skipped report leaves the snapshot unchanged, so slow drags that add up past the
        // threshold across several releases are still reported.
        if (withinThreshold) return;

        // 更新上一次上报坐标的复用容器
        while (lastReportedCoords.size() < list.size()) {
            // The snapshot is updated before the listener runs, so a listener that throws does not
            // cause the same positions to be sent again.
            lastReportedCoords.add(new ArrayList<>(2));
        }
        for (int i = 0; i < list.size(); i++) {
            List<Double> cur = list.get(i);
            List<Double> last = lastReportedCoords.get(i);
            if (last.size() == 0) {
                last.add(cur.get(0));
                last.add(cur.get(1));
            } else {
                last.set(0, cur.get(0));
                last.set(1, cur.get(1));
            }
        }
        // Keeps the snapshot the same length as the list just reported.
        while (lastReportedCoords.size() > list.size()) {
            lastReportedCoords.remove(lastReportedCoords.size() - 1);
        }
        try { coordsChangedListener.onCoordsChanged(list); } catch (Throwable ignored) {}
    }

    private void addOne(int index, SmallWindowData data, int x, int y) {
        View itemView = inflater.inflate(R.layout.float_history_item, null);
        itemView.setTag(data.placeholder);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = x;
        lp.y = y;

        itemView.setOnTouchListener(new View.OnTouchListener() {
            float lastX, lastY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;
                        lp.x += (int) dx; lp.y += (int) dy;
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        try { windowManager.updateViewLayout(itemView, lp); } catch (Throwable ignored) {}
                        return true;
                }
                return false;
            }
        });

        try { windowManager.addView(itemView, lp); } catch (Throwable ignored) {}
        windowViews.put(index, itemView);
    }

    /**
     * Only the view's tag changes; the label, count and log text are left as they are.
     */
    public void updateOne(int index, SmallWindowData data) {
        View v = windowViews.get(index);
        if (v == null) return;
        try {
            v.setTag(data.placeholder);
        } catch (Throwable ignored) {}
    }

    // 更新指定窗口位置
    private void updatePosition(int index, int x, int y) {
        View v = windowViews.get(index);
        if (v == null) return;
        try {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if (lp == null) return;
            lp.x = x; lp.y = y;
            windowManager.updateViewLayout(v, lp);
        } catch (Throwable ignored) {}
    }

    // 移除单个小窗口并清理引用
    public void removeOne(int index) {
        // Removing from both maps keeps the index keys aligned; an unknown index does nothing.
        View v = windowViews.remove(index);
        if (v != null) {
            try { windowManager.removeView(v); } catch (Throwable ignored) {}
        }
        lineViewsByIndex.remove(index);
    }

    // 保留的接口，当前不做任何处理
    public void updateNumber(int index, String number) {
    }

    // 根据手牌卡组更新小窗口显示（标签与日志）
    public void updateSmallWindowPlayers(List<PlayerData> otherPlayers) {
        // A null list leaves all windows unchanged.
        if (otherPlayers == null) return;
        // Window i shows player i+1 because list index 0 is skipped. Windows without a matching
        // player keep their previous text, except that an empty list clears them all.
        final int size = totalCount; // 使用实例字段代替用 lineViewsByIndex.size()
        // The theme is read once per call, so all windows in one update share one count format.
        boolean isDarkTheme = false;
        try { isDarkTheme = SessionManager.isDarkThemeEnabled(); } catch (Throwable ignored) {}
        for (int i = 0; i < size; i++) {
            LineViews lv = lineViewsByIndex.get(i);
            // 跳过自己（索引0），直接用 i+1 的索引
            final int pIndex = i + 1;
            // With an empty list, every window is reset to zero and blank, and then skipped below
            // because index 1 is out of range.
            if (lv != null && otherPlayers.isEmpty()) {
                lv.count.setText(isDarkTheme ? "0" : "0:");
                lv.log.setText("");
            }
            // With 3 windows and 2 players, only window 0 (player 1) updates; windows 1 and 2 keep
            // their text.
            if (lv == null || pIndex >= otherPlayers.size()) continue;
            PlayerData p = otherPlayers.get(pIndex);
            try {
                // 标签按人数与顺序映射
                lv.label.setText(getDisplayLabel(i, size));
                StringBuilder sb = new StringBuilder();
                // Local sum of card numbers; it shadows the field, which was already read into
                // `size`.
                int totalCount = 0;
                if (p.getCards() != null && !p.getCards().isEmpty()) {
                    for (int k = 0; k < p.getCards().size(); k++) {
                        CardGroup g = p.getCards().get(k);
                        List<String> nums = g.getRealNumbers();
                        if (nums == null || nums.isEmpty()) continue;
                        String joined = TextUtils.join("", nums);
                        // Groups with no numbers are skipped. Groups ["3","3"] and ["K"] give the
                        // log "33·K" and a count of 3.
                        sb.append(joined).append("·");
                        totalCount += nums.size();
                    }
                }
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '·') sb.deleteCharAt(sb.length() - 1);
                lv.count.setText(isDarkTheme ? String.valueOf(totalCount) : (totalCount + ":"));
                lv.log.setText(sb.toString());
                // 重新应用主题，确保视觉统一（label、count、log的背景与文字颜色）
                View root = (View) lv.label.getParent().getParent();
                // The label's grandparent view is used as the item root that gets the dark
                // background.
                applyHistoryItemTheme(root, lv.label, lv.count, lv.log, isDarkTheme);
            } catch (Throwable ignored) {
                // 异常时至少保底清空日志，避免显示不一致
                lv.count.setText(isDarkTheme ? "0" : "0:");
                lv.log.setText("");
            }
        }
    }

    // 根据玩家数量与顺序映射显示标签
    // totalPlayers：总玩家数；index：当前窗口在数组中的索引（0..totalPlayers-1）
    private String getDisplayLabel(int index, int totalPlayers) {
        // Right-side slots get labels starting with 下, left-side slots get labels starting with 上,
        // and the centre slot gets 对, matching `isRightSide` and `isCenterWindow`. Counts above 5
        // or unknown slots show "P" plus the slot number.
        switch (totalPlayers) {
            case 5:
                switch (index) {
                    case 0: return "下";
                    case 1: return "下下";
                    case 2: return "对";
                    case 3: return "上上";
                    case 4: return "上";
                    default: return "P" + (index + 1);
                }
            case 4:
                switch (index) {
                    case 0: return "下";
                    case 1: return "下下";
                    case 2: return "上上";
                    case 3: return "上";
                    default: return "P" + (index + 1);
                }
            case 3:
                switch (index) {
                    case 0: return "下";
                    case 1: return "对";
                    case 2: return "上";
                    default: return "P" + (index + 1);
                }
            case 2:
                switch (index) {
                    case 0: return "下";
                    case 1: return "上";
                    default: return "P" + (index + 1);
                }
            case 1:
                return "对";
            default:
                return "P" + (index + 1);
        }
    }

    /**
     * 应用历史小窗主题（深色背景与标签背景/文字颜色）
     */
    private void applyHistoryItemTheme(View root,
                                       TextView label,
                                       TextView count,
                                       TextView log,
                                       boolean isDarkTheme) {
        // In light theme nothing is set, so the colours from the layout stay as they are.
        if (!isDarkTheme) return; // 仅在深色模式下应用
        try {
            int darkOverlay = FloatingThemeManager.getDarkOverlayColor();
            if (root != null) root.setBackgroundColor(darkOverlay);
        } catch (Throwable ignored) {}
        try {
            int labelBg = FloatingThemeManager.getDarkHistoryLabelBgColor();
            if (label != null) {
                label.setBackgroundColor(labelBg);
                // 标签在深色背景上使用白色字体
                label.setTextColor(Color.WHITE);
                // 降低标签字体
                label.setIncludeFontPadding(false);
                // 9dp text without font padding makes the dark-theme label smaller and shorter
                // than the count beside it.
                label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 9f);
            }
        } catch (Throwable ignored) {}
        if (count != null) {
            try {
                // The count gets a fixed light background with black text whatever the overlay
                // colour is.
                count.setBackgroundColor(Color.parseColor("#FEE593")); // 背景：淡黄
                count.setTextColor(Color.BLACK); // 字体：黑色
            } catch (Throwable ignored) {}
        }
     }

     // 右侧窗口判断：2/3人=0；其余=0..1
    private boolean isRightSide(int totalWindows, int index) {
        // With 5 windows, slots 0 and 1 are right, 2 is centre, and 3 and 4 are left; with 4,
        // slots 0 and 1 are right and 2 and 3 are left.
        if (totalWindows <= 0) return false;
        // 中间对家（1/3/5人）不计为右侧
        if (isCenterWindow(totalWindows, index)) return false;
        switch (totalWindows) {
            case 1:
                return false; // 仅一个对家窗口，放中间
            case 2:
            case 3:
                return index == 0; // 下家
            case 5:
                return index == 0 || index == 1; // 下家、下下
            default:
                // Counts not listed above (4, or above 5) put slots 0 and 1 on the right and the
                // rest on the left.
                if (index == 0) return true;
                if (index == 1) return true;
                return false;
        }
    }

    // 中间窗口判断：1/3/5人 => 中间对家
    private boolean isCenterWindow(int totalWindows, int index) {
        // Only odd counts of 1, 3 and 5 have a centre slot, which is always the middle index.
        if (totalWindows <= 0) return false;
        if (totalWindows == 1) {
            // 1人模式默认为对家，放中间
            return index == 0;
        }
        if (totalWindows == 3) return index == 1; // 对家
        if (totalWindows == 5) return index == 2; // 对家
        return false;
    }

    /**
     * 全量显示或隐藏所有小窗口
     * @param visible true 显示；false 隐藏
     */
    public void setAllVisible(boolean visible) {
        // GONE hides the windows but keeps them attached, so views, maps and positions stay intact
        // for showing them again.
        final int vis = visible ? View.VISIBLE : View.GONE;
        for (Map.Entry<Integer, View> e : windowViews.entrySet()) {
            View v = e.getValue();
            if (v != null) {
                try { v.setVisibility(vis); } catch (Throwable ignored) {}
            }
        }
    }

    // 批量移除所有小窗口
    public void removeAll() {
        // Failures to detach are ignored so that one bad view cannot stop the rest from being
        // removed.
        for (View v : windowViews.values()) {
            try { windowManager.removeView(v); } catch (Throwable ignored) {}
        }
        // Both maps are cleared, so the next `createOrUpdateWithPositions` inflates every slot
        // again, including its centring and drag handling.
        windowViews.clear();
        lineViewsByIndex.clear();
    }
}
