/*
 * RecyclerView adapter that shows one row per PlayerData. Each row has a direction label chosen
 * from its row position and the current and original player counts, a count of played cards, and
 * those cards joined into one string. The constructor copies the incoming list. updateData
 * replaces its contents and sortByPlayerNum reorders it; both rebind every row. With more than
 * three players the rows shrink to 12 dp, and the dark theme recolors the label and count views.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.qnjisuanqi.views.theme.FloatingThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlayerDataAdapter extends RecyclerView.Adapter<PlayerDataAdapter.PlayerViewHolder> {

    /**
     * The adapter's own copy: the constructor copies the list, and later updates clear and refill
     * this copy rather than the caller's list.
     */
    private List<PlayerData> playerDataList;
    private OnItemClickListener clickListener;
    private Context context;
    /**
     * Selects the label table branch and whether rows are compressed; playersOriginal selects the
     * label set and the padding width.
     */
    private int playerCount;
    private int playersOriginal;
    /**
     * Padding width in characters for more than four original players; four or fewer use 1.
     */
    private static final int LABEL_WIDTH = 2;
    /**
     * Full-width space (U+3000), used so that one-character labels line up with two-character
     * ones.
     */
    private static final char FULL_WIDTH_SPACE = '\u3000';

    // 构造方法，传入数据列表
    public PlayerDataAdapter(Context context, List<PlayerData> playerDataList , int playerCount, int playersOriginal) {
        this.context = context;
        this.playerDataList = new ArrayList<>(playerDataList);
        this.playerCount = playerCount;
        this.playersOriginal = playersOriginal;
    }

    @Override
    public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.item_player_data,  parent, false);
        // For example, at density 2.0 the height becomes 24 px; a view without layout params keeps
        // its inflated height.
        if (this.playerCount > 3) {
            // 多人局时压缩列表项高度
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                int minHeightInPixels = Math.round(12 * context.getResources().getDisplayMetrics().density);
                params.height = minHeightInPixels;
                view.setLayoutParams(params);
            }
        }
        return new PlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlayerViewHolder holder, int position) {
        // 获取当前项的数据
        PlayerData playerData = playerDataList.get(position);

        // The label follows the row position, not the player data, so after sorting the labels
        // stay in place while the data moves between rows.
        holder.playnum.setText(getPlayerLabel(position));

        // If the theme lookup throws, the light styling is used.
        boolean darkTheme = false;
        try {
            darkTheme = SessionManager.isDarkThemeEnabled();
        } catch (Throwable ignored) {
        }

        try {
            // Each group's realNumbers are joined with no separator and followed by "·", and their
            // count is summed. For example, groups ["3","3"] and ["K"] give "33·K·" and count 3,
            // shown as "3:" in light mode and "3" in dark mode.
            StringBuffer sb = new StringBuffer();
            if(  playerData.getCards().size() > 0 ){
                int sum = 0;
                for(int i=0 ; i<playerData.getCards().size() ; i++){
                    List<String> realNumbers = playerData.getCards().get(i).getRealNumbers();
                    // Empty groups add neither text nor a separator.
                    if (realNumbers == null || realNumbers.isEmpty()) {
                        continue;
                    }
                    sb.append(String.join("", realNumbers)).append("·");
                    sum += realNumbers.size();
                }
                if (darkTheme) {
                    holder.playcount.setText(String.valueOf(sum));
                } else {
                    holder.playcount.setText(sum + ":");
                }
                holder.playLog.setText(sb.toString());
            }else{
                if (darkTheme) {
                    holder.playcount.setText("0");
                } else {
                    holder.playcount.setText("0:");
                }
                holder.playLog.setText("");
            }
        }catch (Exception e){
            // Any exception, such as a null card list, falls back to the same zero display used
            // for an empty list.
            e.printStackTrace();
            holder.playLog.setText("");
            if (darkTheme) {
                holder.playcount.setText("0");
            } else {
                holder.playcount.setText("0:");
            }
        }

        // Styling failures are ignored, leaving the views as they were inflated.
        if (darkTheme) {
            try {
                // 暗黑模式强制：左标签深灰 + 白字，右计数使用主题背景色 + 黑字
                int bg = FloatingThemeManager.getDarkHistoryLabelBgColor();
                TextView labelView = holder.playnum;
                labelView.setBackgroundColor(bg);
                // 消除可能的 includeFontPadding 影响
                labelView.setIncludeFontPadding(false);
                // 使用 dp 单位设置标签字号
                labelView.setTextColor(Color.WHITE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FloatingThemeManager.getHistoryLabelTextSizeDp());

                int countBgColor = FloatingThemeManager.getDarkHistoryCountBgColor();
                holder.playcount.setBackgroundColor(countBgColor);
                holder.playcount.setTextColor(Color.BLACK);
            } catch (Throwable ignored) {
            }
        }
    }

    // 根据当前人数与原始人数返回方位标签
    private String getRawLabel(int pos) {
        // 2/3人局：两侧与中间方向标签
        if (playerCount <= 3) {
            // When playerCount is 3 or less, the table depends on playersOriginal. A value of 2
            // gives 对/我, other values of 3 or less give 上/我/下, 4 gives 上/对/下, 5 gives 上上/上/下, and
            // anything else gives 上上/上/对.
            if (this.playersOriginal <= 3) {
                if (this.playersOriginal == 2) {
                    if (pos == 0) return "对";
                    if (pos == 1) return "我";
                } else {
                    if (pos == 0) return "上";
                    if (pos == 1) return "我";
                    if (pos == 2) return "下";
                }
            }else if (this.playersOriginal == 4){
                if (pos == 0) return "上";
                if (pos == 1) return "对";
                if (pos == 2) return "下";
            }else if (this.playersOriginal == 5){
                if (pos == 0) return "上上";
                if (pos == 1) return "上";
                if (pos == 2) return "下";
            }else{
                if (pos == 0) return "上上";
                if (pos == 1) return "上";
                if (pos == 2) return "对";
            }
        } else {
            // When playerCount is above 3, 6 gives five labels without 我, 5 gives four, 4 puts 我
            // last, and 3, 2 or other values use the small tables.
            if (this.playersOriginal == 6) {
                if (pos == 0) return "上上";
                if (pos == 1) return "上";
                if (pos == 2) return "对";
                if (pos == 3) return "下";
                if (pos == 4) return "下下";
            } else if (this.playersOriginal == 5){
                if(pos == 0) return "上上";
                if(pos == 1) return "上";
                if(pos == 2) return "下";
                if(pos == 3) return "下下";
            }else if (this.playersOriginal == 4){
                if(pos == 0) return "上";
                if(pos == 1) return "对";
                if(pos == 2) return "下";
                if(pos == 3) return "我";
            }else if (this.playersOriginal == 3){
                if(pos == 0) return "上";
                if(pos == 1) return "我";
                if(pos == 2) return "下";
            }else if (this.playersOriginal == 2){
                if(pos == 0) return "对";
                if(pos == 1) return "我";
            }else{
                if(pos == 0) return "上";
                if(pos == 1) return "我";
                if(pos == 2) return "下";
            }
        }
        // Positions not covered by the matching table, such as position 5 with 6 original players,
        // get an empty label, which padLabel still pads.
        return "";
    }

    private int getLabelTargetWidth() {
        return this.playersOriginal <= 4 ? 1 : LABEL_WIDTH;
    }

    /**
     * Pads on the left with full-width spaces up to the target width. For example, at width 2 "上"
     * becomes one space plus "上", "上上" is unchanged, and "" becomes two spaces.
     */
    private String padLabel(String label) {
        int targetWidth = getLabelTargetWidth();
        int currentLength = label == null ? 0 : label.length();
        if (currentLength >= targetWidth) {
            return label == null ? "" : label;
        }
        StringBuilder sb = new StringBuilder();
        int padCount = targetWidth - currentLength;
        for (int i = 0; i < padCount; i++) {
            sb.append(FULL_WIDTH_SPACE);
        }
        if (label != null) {
            sb.append(label);
        }
        return sb.toString();
    }

    private String getPlayerLabel(int pos) {
        return padLabel(getRawLabel(pos));
    }

    @Override
    public int getItemCount() {
        return playerDataList.size();
    }

    // 定义ViewHolder
    public class PlayerViewHolder extends RecyclerView.ViewHolder {
        TextView playnum, playcount , playLog;

        public PlayerViewHolder(View itemView) {
            super(itemView);
            playnum = itemView.findViewById(R.id.playnum);
            playcount = itemView.findViewById(R.id.playcount);
            playLog = itemView.findViewById(R.id.playLog);
        }
    }

    // 定义点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position, PlayerData playerData);
    }

    // 设置点击事件监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    // 排序方法
    public void sortByPlayerNum(boolean ascending) {
        // The sort is stable by player number; for descending order the result is reversed, which
        // also reverses the order of equal entries.
        Collections.sort(playerDataList, Comparator.comparingInt(PlayerData::getPlayerNum));
        if (!ascending) {
            Collections.reverse(playerDataList);
        }
        notifyDataSetChanged(); // 通知数据集已更改
    }

    // 更新数据
    public void updateData(List<PlayerData> newList) {
        // Clears before adding, so a null newList throws after the list has already been emptied.
        playerDataList.clear();
        playerDataList.addAll(newList);
        notifyDataSetChanged();
    }
}
