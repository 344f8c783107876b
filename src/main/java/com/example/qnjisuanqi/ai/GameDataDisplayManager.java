/*
 * Renders game state into the floating window's bound views for a NewFloatingWindowService.
 * display fetches the cached binding and hands the data to showData. showData fills the card-count
 * grid from the cards map and, outside multi-floating mode, the player history list in a fixed
 * display order. applyStartedState switches views between the not-started and started layouts,
 * acting only when the started flag changes, then asks the service to re-apply its layout. Layout
 * managers, the grid adapter and the last started flag are kept between calls and reused.
 */
package com.example.qnjisuanqi.ai;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.qnjisuanqi.DouDiZhuGameData;
import com.example.qnjisuanqi.MapAdapter;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.PlayerData;
import com.example.qnjisuanqi.PlayerDataAdapter;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.views.PreGameHandHintManager;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.screens.ModeProfile;
import com.example.qnjisuanqi.views.theme.FloatingThemeManager;
import com.example.qnjisuanqi.views.theme.MapItemStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameDataDisplayManager {
    private static final String TAG = "GameDataDisplay";
    private final NewFloatingWindowService service;

    // 缓存上一次的 started 状态，用于状态变化检测
    private Boolean lastStarted;

    // 缓存 RecyclerView 适配器实例
    private MapAdapter mapAdapter;

    private ModeProfile profile(Mode mode) {
        return service.getModeProfile();
    }

    private PreGameHandHintManager preGameHandHintManager() {
        return service.getPreGameHandHintManager();
    }
    /**
     * Created once and reused across handlePlayers calls, while the history adapter is rebuilt
     * each time.
     */
    private LinearLayoutManager historyManager;

    // 缓存 GridLayoutManager 实例
    private GridLayoutManager gridLayoutManager;
    public GameDataDisplayManager(NewFloatingWindowService service) {
        this.service = service;
    }

    public void display(DouDiZhuGameData gameData) {
        // Does nothing until the service holds a cached binding.
        BindingFacade facade = NewFloatingWindowService.getCachedBindingAdapter();
        if (facade == null) return;
        if (gameData == null) return;
        showData(gameData, facade);
    }

    public void showData(DouDiZhuGameData gameData, BindingFacade binding) {
        if (gameData == null) return;
        // Data without a game type is ignored, so neither the grid nor the player list updates.
        if (gameData.getGametype() == null) return;

        // An empty map leaves the current grid as it was.
        Map<String, Integer> cardsMap = gameData.getCardsMap();
        if (!cardsMap.isEmpty()) bindMap(cardsMap, binding);

        if (gameData.getPlayerDatas().size() > 0) {
            handlePlayers(gameData, binding);
        }
    }

    public void applyStartedState(boolean started, BindingFacade binding) {
        if (binding == null) return;
        // The first call always applies because lastStarted starts null; repeated calls with the
        // same flag return early, so settings such as AI or manual reset are re-read only when the
        // flag flips.
        if (lastStarted != null && lastStarted == started) return;
        binding.getNostart().setVisibility(started ? View.GONE : View.VISIBLE);

        if (binding.getLlNumList() != null) {
            binding.getLlNumList().setVisibility(started ? View.VISIBLE : View.GONE);
            if (started) {
                // 应用主题到列表区域
                FloatingThemeManager.applyListAreaTheme(binding);
            }
        }
        // 开始后显示水印文本；未开始或文本为空时隐藏
        TextView wm = binding.getGameWatermark();
        if (wm != null) {
            if (started) {
                // The watermark shows only when started and the returned text is non-empty.
                String txt = SessionManager.watermarkTextSafe();
                if (!TextUtils.isEmpty(txt)) {
                    wm.setText(txt);
                    wm.setVisibility(View.VISIBLE);
                } else {
                    wm.setVisibility(View.GONE);
                }
            } else {
                wm.setVisibility(View.GONE);
            }
        }
        // 横线仅在开始后显示
        if (binding.getLine() != null) {
            binding.getLine().setVisibility(started ? View.VISIBLE : View.GONE);
        }
        // 数字列表（卡余牌）仅游戏开始后显示
        if (binding.getNumList() != null) {
            binding.getNumList().setVisibility(started ? View.VISIBLE : View.GONE);
        }
        // History views stay hidden while multi-floating mode is active, even after start.
        boolean showHistoryUI = started && !service.isMultiFloatingActive();
        if (binding.getShowlogList() != null) binding.getShowlogList().setVisibility(showHistoryUI ? View.VISIBLE : View.GONE);
        if (binding.getHistoryCards() != null) binding.getHistoryCards().setVisibility(showHistoryUI ? View.VISIBLE : View.GONE);

        updateAiPanelVisibility(binding, started);
        updateManualResetBtnVisibility(binding, started);

        PreGameHandHintManager hintManager = preGameHandHintManager();
        if (!started) {
            // 未开始阶段显示提示文本
            if (hintManager != null) hintManager.showBaseHint(service);
        } else {
            // 游戏开始后重置提示状态
            if (hintManager != null) hintManager.reset();
        }

        // Recorded after all views are updated, so the early-return check reflects the state last
        // applied.
        lastStarted = started;
        // A layout failure is swallowed and does not propagate to the caller.
        try { service.applyLayout(); } catch (Throwable ignore) {}
    }

    private void updateAiPanelVisibility(BindingFacade binding, boolean started) {
        try {
            View aiPanel = binding.getAiMessage();
            if (aiPanel == null) return;
            boolean aiEnabled = SessionManager.showAIEnabled();
            boolean aiAllowed = SessionManager.hasAIEnabled();
            // Visible only when started, the show-AI setting is on and AI is allowed; an exception
            // leaves the panel's visibility unchanged.
            aiPanel.setVisibility(started && aiEnabled && aiAllowed ? View.VISIBLE : View.GONE);
        } catch (Throwable ignore) {}
    }

    private void updateManualResetBtnVisibility(BindingFacade binding, boolean started) {
        try {
            View manualResetBtn = binding.getManualResetBtn();
            if (manualResetBtn == null) return;
            boolean manualResetEnabled = SessionManager.manualResetEnabled();
            // Visible only when started and manual reset is enabled in the session.
            manualResetBtn.setVisibility(started && manualResetEnabled ? View.VISIBLE : View.GONE);
        } catch (Throwable ignore) {}
    }

    public void bindMap(Map<String, Integer> map, BindingFacade binding) {
        Mode mode = Mode.current();
        // One column per map entry, at least one; e.g. a 13-entry map gives one row of 13 columns.
        int spanCount = Math.max(1, map.size());

        // 复用 GridLayoutManager 实例
        if (gridLayoutManager == null) {
            gridLayoutManager = new GridLayoutManager(service, spanCount);
            // Attached to the list only when first created; later calls just change the span
            // count.
            binding.getNumList().setLayoutManager(gridLayoutManager);
        } else if (gridLayoutManager.getSpanCount() != spanCount) {
            gridLayoutManager.setSpanCount(spanCount);
        }

        if (mapAdapter == null) {
            // Created once with the first map and the profile's small flag; later calls pass new
            // data through updateData and keep the item style set at creation.
            mapAdapter = new MapAdapter(
                    service,
                    map,
                    profile(mode).mapAdapterSmall);
            // 应用主题到列表项
            MapItemStyle itemStyle = FloatingThemeManager.getListItemStyle();
            if (itemStyle != null) {
                mapAdapter.setItemStyle(itemStyle);
            }
            binding.getNumList().setAdapter(mapAdapter);
        } else {
            mapAdapter.updateData(map);
        }
    }


    private void handlePlayers(DouDiZhuGameData gameData, BindingFacade binding) {
        Mode.current();
        // In multi-floating mode the history list is left as it is.
        if (service.isMultiFloatingActive()) {
            return;
        }
        // 由 reorderPlayers 写回实际显示的列数
        int[] showCount = new int[1];
        // reorderPlayers writes the number of shown entries into showCount[0] alongside the
        // returned list.
        List<PlayerData> sorted = reorderPlayers(gameData.getPlayerDatas(), showCount);

        // The total player count, not the shown count: 6 players with 3 shown give showCount 3 and
        // playerCount 6.
        int playerCount = gameData.getPlayerDatas() != null ? gameData.getPlayerDatas().size() : showCount[0];
        // A new adapter each call replaces the previous one on the list.
        PlayerDataAdapter adapter = new PlayerDataAdapter(
                service,
                sorted,
                showCount[0],
                playerCount);
        if (historyManager == null)
            historyManager = new LinearLayoutManager(service);
        binding.getHistoryCards().setLayoutManager(historyManager);
        binding.getHistoryCards().setAdapter(adapter);
    }

    // 按玩家人数把玩家重排为固定的显示顺序
    private List<PlayerData> reorderPlayers(List<PlayerData> src, int[] outShowCount) {
        List<PlayerData> res = new ArrayList<>();
        if (src == null) {
            // 没有数据时显示列数为 0
            outShowCount[0] = 0;
            return res;
        }
        // Orders by size: 6 gives indices 4,5,3,1,2 and 5 gives 3,4,1,2, both leaving out index 0;
        // 4 is reversed, 3 gives 2,0,1 and 2 gives 1,0. Other sizes, including 0, 1 or more than
        // 6, keep source order.
        int size = src.size();
        if (size == 6) {
            res.add(src.get(4));
            res.add(src.get(5));
            res.add(src.get(3));
            res.add(src.get(1));
            res.add(src.get(2));
        } else if (size == 5) {
            res.add(src.get(3));
            res.add(src.get(4));
            res.add(src.get(1));
            res.add(src.get(2));
        } else if (size == 4) {
            res.add(src.get(3));
            res.add(src.get(2));
            res.add(src.get(1));
            res.add(src.get(0));
        } else if (size == 3) {
            res.add(src.get(2));
            res.add(src.get(0));
            res.add(src.get(1));
        } else if (size == 2) {
            res.add(src.get(1));
            res.add(src.get(0));
        } else {
            res = new ArrayList<>(src);
        }

        // 计算显示数量：多开、未启用自动加宽或人数不超过3时最多显示3列；
        // 否则 4、5 人显示4列，其余显示5列。超出部分从第4个位置开始移除
        try {
            boolean multi = service.isMultiFloatingActive();
            boolean autoWrap = !multi && SessionManager.historyAutoWidenSafe() == 1;
            // Example: 6 players with auto widen on and no multi-floating give 5, keeping all five
            // entries; with it off the limit is 3, and removing index 3 twice leaves entries
            // 4,5,3. If a lookup throws, the list is not trimmed.
            int showCount = (!autoWrap || size <= 3) ? 3 : ((size == 4 || size == 5) ? 4 : 5);
            while (res.size() > showCount) res.remove(3);
        } catch (Throwable ignore) {}
        // Reports the size after trimming, which is what the adapter displays.
        outShowCount[0] = res.size();
        return res;
    }
}
