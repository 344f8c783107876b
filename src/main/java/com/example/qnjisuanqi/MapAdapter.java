/*
 * Shows a map of string keys to integer counts as a RecyclerView of cells, each with a label above
 * a number. The constructor copies the map's entries into a list, sorts that list by the fixed
 * CARD_ORDER ranking and fills the key-to-label table. onBindViewHolder reads the list by
 * position, so each sort method rewrites the list and then calls notifyDataSetChanged; updateData
 * does the same only when something changed. Colours and text sizes come from an optional
 * MapItemStyle and from the session's dark-theme flag, which is read again on every bind.
 */
package com.example.qnjisuanqi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.qnjisuanqi.views.theme.FloatingThemeManager;
import com.example.qnjisuanqi.views.theme.MapItemStyle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapAdapter extends RecyclerView.Adapter<MapAdapter.MapViewHolder> {

    private Context context; // 上下文对象，用于获取资源
    /**
     * Sorted in place by the sort methods and edited in place by updateData; an index into this
     * list is the adapter position.
     */
    private List<Map.Entry<String, Integer>> itemList; // 数据列表，存储键值对
    /**
     * Keys missing from this table are shown as the raw key in onBindViewHolder.
     */
    private Map<String, String> mapname = new HashMap<>(); // 键名映射字典
    private OnItemClickListener clickListener; // 点击事件监听器
    /**
     * Set once in the constructor and used to pick between the two item layouts in
     * onCreateViewHolder.
     */
    private boolean isSmall = false; // 是否为小尺寸布局
    private MapItemStyle itemStyle; // 来自外部的统一样式

    // 固定的卡牌顺序（从前到后）
    private static final Map<String, Integer> CARD_ORDER;
    static {
        // Only the stored rank values are used for sorting; the insertion order of the map itself
        // plays no part.
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("nd", 0);
        m.put("nx", 1);
        m.put("n2", 2);
        m.put("na", 3);
        m.put("nk", 4);
        m.put("nq", 5);
        m.put("nj", 6);
        m.put("nt", 7);
        m.put("n9", 8);
        m.put("n8", 9);
        m.put("n7", 10);
        m.put("n6", 11);
        m.put("n5", 12);
        m.put("n4", 13);
        m.put("n3", 14);
        CARD_ORDER = m;
    }

    // 根据固定顺序返回卡牌索引
    private int getCardOrderIndex(String key) {
        Integer idx = CARD_ORDER.get(key);
        // Unknown keys rank Integer.MAX_VALUE, so they sort after all fifteen known keys.
        return idx == null ? Integer.MAX_VALUE : idx;
    }

    // 对数据列表进行排序
    private void sortItemListByFixedCardOrder() {
        // Ranks entries by CARD_ORDER, then by key string to order unranked keys among themselves;
        // e.g. keys "zz", "nq", "ab" end up as "nq" (rank 5), "ab", "zz".
        Collections.sort(itemList, Comparator
                .comparingInt((Map.Entry<String, Integer> entry) -> getCardOrderIndex(entry.getKey()))
                .thenComparing(Map.Entry::getKey));
    }

    // 允许外部注入统一样式
    public void setItemStyle(MapItemStyle style) {
        // This setter does not notify the adapter, so the style applies only from the next bind.
        this.itemStyle = style;
    }

    // 构造函数，初始化适配器
    public MapAdapter(Context context, Map<String, Integer> noshuliang, boolean small) {
        this.context = context;
        // The list itself is new, so sorting it leaves the iteration order of the caller's map
        // untouched.
        this.itemList = new ArrayList<>(noshuliang.entrySet());
        sortItemListByFixedCardOrder(); // 使用固定顺序排序

        isSmall = small;

        // 初始化键名映射
        mapname.put("nx", "小");
        mapname.put("nd", "大");
        mapname.put("n2", "2");
        mapname.put("na", "A");
        mapname.put("nk", "K");
        mapname.put("nq", "Q");
        mapname.put("nj", "J");
        mapname.put("nt", "10");
        mapname.put("n9", "9");
        mapname.put("n8", "8");
        mapname.put("n7", "7");
        mapname.put("n6", "6");
        mapname.put("n5", "5");
        mapname.put("n4", "4");
        mapname.put("n3", "3");
    }

    // 创建ViewHolder，加载布局
    @NonNull
    @Override
    public MapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts must provide the header and number ids that MapViewHolder looks up.
        int layoutId = isSmall ? R.layout.layout_num_item2 : R.layout.layout_num_item;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new MapViewHolder(view);
    }

    // 绑定数据到视图
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MapViewHolder holder, int position) {
        Map.Entry<String, Integer> entry = itemList.get(position);
        // 优先使用映射名称；若未找到映射，则回退显示原始键名（避免出现空白标题）
        String mapped = mapname.get(entry.getKey());
        holder.header.setText(mapped != null ? mapped : entry.getKey());

        // 数值显示时，数量为0以占位符"-"显示
        final int valueNum = entry.getValue();
        if (valueNum == 0) {
            holder.number.setText("-");
        } else {
            holder.number.setText(String.valueOf(valueNum));
        }

        // 读取是否启用暗色主题
        boolean isDark = false;
        try {
            // Any failure while reading the flag leaves isDark false, so the bind falls back to
            // the light rules.
            isDark = SessionManager.isDarkThemeEnabled();
        } catch (Throwable ignore) {
        }

        // 依据统一主题与展示策略的数字颜色规则
        int fallbackLightStrokeColor = (itemStyle != null) ? itemStyle.numberColor : Color.BLACK;
        int finalNumColor = FloatingThemeManager.numberColor(context, valueNum, isDark, Color.WHITE, fallbackLightStrokeColor);
        holder.number.setTextColor(finalNumColor);

        // 标题颜色
        if (itemStyle != null) {
            holder.header.setTextColor(itemStyle.headerColor);
            // 根据样式的 textSizeSpDelta 调整字号（以控件原始sp为基准）
            holder.header.setTextSize(TypedValue.COMPLEX_UNIT_SP, holder.baseHeaderSp + itemStyle.textSizeSpDelta);
            holder.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, holder.baseNumberSp + itemStyle.textSizeSpDelta);
        } else {
            // Colour and size are reset here because a reused holder may still carry values from
            // an earlier styled bind.
            holder.header.setTextColor(Color.WHITE);
            // 无样式时恢复到控件原始字号
            holder.header.setTextSize(TypedValue.COMPLEX_UNIT_SP, holder.baseHeaderSp);
            holder.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, holder.baseNumberSp);
        }

        // 分隔线与文字偏移（仅暗色模式）
        try {
            // Errors in this block are swallowed, so a problem with the dividers or the offsets
            // does not abort the rest of the bind.
            if (isDark) {
                // 分隔线黑色（如果存在）
                if (holder.dividerH != null) {
                    holder.dividerH.setBackgroundColor(Color.BLACK);
                }
                if (holder.dividerV != null) {
                    holder.dividerV.setBackgroundColor(Color.BLACK);
                }
                // 上半部分文字下移1dp，下半部分文字上移1dp
                float deltaPx = dpToPx(context, 1f);
                holder.header.setTranslationY(deltaPx);
                holder.number.setTranslationY(-deltaPx);
            } else {
                // 复位（防止复用导致位移残留）
                holder.header.setTranslationY(0f);
                holder.number.setTranslationY(0f);
            }
        } catch (Throwable ignore) {
        }

        // 标题与数量宽度均设为15dp
        int widthPx = context.getResources().getDimensionPixelSize(R.dimen.dp_15);
        ViewGroup.LayoutParams hlp = holder.header.getLayoutParams();
        if (hlp != null) {
            hlp.width = widthPx;
            holder.header.setLayoutParams(hlp);
        }
        ViewGroup.LayoutParams nlp = holder.number.getLayoutParams();
        if (nlp != null) {
            nlp.width = widthPx;
            holder.number.setLayoutParams(nlp);
        }
    }

    // 获取数据项数量
    @Override
    public int getItemCount() {
        return itemList.size();
    }

    // 设置点击事件监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    // 定义点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position, Map.Entry<String, Integer> item);
    }

    /**
     * Each holder caches its views together with the text sizes that its layout originally
     * declared.
     */
    public class MapViewHolder extends RecyclerView.ViewHolder {
        TextView header; // 数据键
        TextView number; // 数据值
        View dividerH;    // 水平分隔线
        View dividerV;    // 垂直分隔线
        final float baseHeaderSp;   // 标题原始字号（sp）
        final float baseNumberSp;   // 数值原始字号（sp）

        // 构造函数，初始化视图组件
        public MapViewHolder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
            number = itemView.findViewById(R.id.number);
            // The dividers are optional: findViewById returns null when the layout lacks the id,
            // and onBindViewHolder checks for that.
            try { dividerH = itemView.findViewById(R.id.divider_horizontal); } catch (Throwable ignore) { dividerH = null; }
            try { dividerV = itemView.findViewById(R.id.divider_vertical); } catch (Throwable ignore) { dividerV = null; }

            // 记录布局中定义的原始字号（sp）
            DisplayMetrics dm = itemView.getResources().getDisplayMetrics();
            float density = dm.scaledDensity; // 使用 scaledDensity 以匹配 setTextSize(SP) 的含义
            // Converts the pixel size set by the inflated layout back to sp; e.g. 28px at
            // scaledDensity 2.0 gives 14sp. This runs in the constructor, before any bind changes
            // the size.
            baseHeaderSp = header.getTextSize() / density;
            baseNumberSp = number.getTextSize() / density;
        }
    }

    // 按键名对数据项进行排序
    public void sortByKey(boolean ascending) {
        // Uses the same comparator as the constructor, so ascending restores the fixed order and
        // descending reverses it completely, which puts unranked keys first.
        Collections.sort(itemList, Comparator
                .comparingInt((Map.Entry<String, Integer> entry) -> getCardOrderIndex(entry.getKey()))
                .thenComparing(Map.Entry::getKey));
        if (!ascending) {
            Collections.reverse(itemList);
        }
        notifyDataSetChanged();
    }

    // 按值对数据项进行排序
    public void sortByValue(boolean ascending) {
        // Orders by count, with ties broken by card rank and then by key; e.g. {"nk":2, "na":2,
        // "n3":0} sorted ascending gives n3, na, nk.
        Collections.sort(itemList, Comparator
                .comparingInt((Map.Entry<String, Integer> entry) -> entry.getValue())
                .thenComparingInt(entry -> getCardOrderIndex(entry.getKey()))
                .thenComparing(Map.Entry::getKey));
        if (!ascending) {
            Collections.reverse(itemList);
        }
        notifyDataSetChanged();
    }

    /**
     * Merges new counts without removing any rows: keys absent from newData drop to 0, changed
     * values are replaced with new entries, and unseen keys are appended. Any change re-sorts the
     * list by the fixed order, which discards an order set by sortByKey(false) or sortByValue. If
     * nothing changed, the adapter is not notified.
     */
    public void updateData(Map<String, Integer> newData) {
        boolean changed = false;
        for (int i = 0; i < itemList.size(); i++) {
            Map.Entry<String, Integer> currentEntry = itemList.get(i);
            String key = currentEntry.getKey();
            Integer newValue = newData.get(key);

            if (newValue == null) {
                if (currentEntry.getValue() != 0) {
                    itemList.set(i, new AbstractMap.SimpleEntry<>(key, 0));
                    changed = true;
                }
            } else if (!newValue.equals(currentEntry.getValue())) {
                itemList.set(i, new AbstractMap.SimpleEntry<>(key, newValue));
                changed = true;
            }
        }

        // 检查新数据中是否包含旧列表中没有的新键
        java.util.Set<String> existingKeys = new HashSet<>();
        for (Map.Entry<String, Integer> entry : itemList) {
            existingKeys.add(entry.getKey());
        }

        for (Map.Entry<String, Integer> entry : newData.entrySet()) {
            if (!existingKeys.contains(entry.getKey())) {
                itemList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
                changed = true;
            }
        }

        if (changed) {
            sortItemListByFixedCardOrder(); // 数据变化后重新排序
            notifyDataSetChanged();
        }
    }

    // dp 转 px（设备无关像素）
    private static float dpToPx(Context ctx, float dp) {
        // A null context returns dp unchanged, treating one dp as one pixel.
        if (ctx == null) return dp;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dp * dm.density;
    }

}
