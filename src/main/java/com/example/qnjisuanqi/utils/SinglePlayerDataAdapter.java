/*
 * RecyclerView adapter that always shows a single row for one player: a seat label, the count of
 * recognised card numbers, and those numbers. The label depends on this window's index among all
 * windows. updatePlayer swaps the data and rebinds the row.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.qnjisuanqi.PlayerData;
import com.example.qnjisuanqi.R;

import java.util.List;

public class SinglePlayerDataAdapter extends RecyclerView.Adapter<SinglePlayerDataAdapter.SinglePlayerVH> {

    private final Context context;
    /**
     * May be null, in which case binding shows placeholder text.
     */
    private PlayerData playerData;
    private final int windowIndex;
    private final int totalWindows;

    public SinglePlayerDataAdapter(Context context, PlayerData initialData, int windowIndex, int totalWindows) {
        this.context = context;
        this.playerData = initialData;
        this.windowIndex = windowIndex;
        this.totalWindows = totalWindows;
    }

    /**
     * notifyDataSetChanged rebinds the one row. Like any RecyclerView adapter change, it is
     * expected on the main thread.
     */
    public void updatePlayer(PlayerData playerData) {
        this.playerData = playerData;
        notifyDataSetChanged();
    }

    @Override
    public SinglePlayerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_player_data, parent, false);
        return new SinglePlayerVH(v);
    }

    @Override
    public void onBindViewHolder(SinglePlayerVH holder, int position) {
        // The placeholder row shows a "--" label, a zero count and an empty log.
        if (playerData == null) {
            holder.playnum.setText("--");
            holder.playcount.setText("0:");
            holder.playLog.setText("");
            return;
        }
        holder.playnum.setText(getDisplayLabel());
        try {
            StringBuilder sb = new StringBuilder();
            int totalNum = 0;
            // Each card with numbers adds them joined without a separator, followed by "·". Cards
            // with null or empty lists are skipped. Example: ["3","4"] and ["K"] produce "34·K·"
            // with a count of 3.
            if (playerData.getCards() != null && !playerData.getCards().isEmpty()) {
                for (int i = 0; i < playerData.getCards().size(); i++) {
                    List<String> nums = playerData.getCards().get(i).getRealNumbers();
                    if (nums == null || nums.isEmpty()) continue;
                    sb.append(String.join("", nums)).append("·");
                    totalNum += nums.size();
                }
            }
            holder.playcount.setText(totalNum + ":");
            holder.playLog.setText(sb.toString());
        } catch (Throwable ignored) {
            holder.playcount.setText("0:");
            holder.playLog.setText("");
        }
    }

    private String getDisplayLabel() {
        // Seat labels are relative. In every layout from 2 to 5 windows, index 0 is 下 and the last
        // index is 上. 对 marks the middle seat when there are 3 or 5 windows, and the only seat
        // when there is 1.
        switch (totalWindows) {
            case 2:
                if (windowIndex == 0) return "下";
                if (windowIndex == 1) return "上";
                break;
            case 3:
                if (windowIndex == 0) return "下";
                if (windowIndex == 1) return "对";
                if (windowIndex == 2) return "上";
                break;
            case 4:
                if (windowIndex == 0) return "下";
                if (windowIndex == 1) return "下下";
                if (windowIndex == 2) return "上上";
                if (windowIndex == 3) return "上";
                break;
            case 5:
                if (windowIndex == 0) return "下";
                if (windowIndex == 1) return "下下";
                if (windowIndex == 2) return "对";
                if (windowIndex == 3) return "上上";
                if (windowIndex == 4) return "上";
                break;
            case 1:
                return "对";
        }
        // Fallback for other window counts or out-of-range indices is a 1-based label; for
        // example, index 5 of 6 windows gives "P6".
        return "P" + (windowIndex + 1);
    }

    @Override
    public int getItemCount() {
        // Exactly one row, even when playerData is null.
        return 1;
    }

    static class SinglePlayerVH extends RecyclerView.ViewHolder {
        TextView playnum, playcount, playLog;

        SinglePlayerVH(View itemView) {
            super(itemView);
            playnum = itemView.findViewById(R.id.playnum);
            playcount = itemView.findViewById(R.id.playcount);
            playLog = itemView.findViewById(R.id.playLog);
        }
    }
}
