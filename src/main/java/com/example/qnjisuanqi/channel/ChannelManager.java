/*
 * Reads the CHANNEL value from the application's manifest meta-data once and caches it in static
 * fields, with a trimmed original and a lower-case copy. The Baidu and Douyin checks load the
 * value lazily, then compare the lower-case copy with fixed channel codes.
 */
package com.example.qnjisuanqi.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.example.qnjisuanqi.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 渠道管理器：读取 AndroidManifest 中的 CHANNEL 渠道号。
 */
public final class ChannelManager {

    private static final String META_KEY_CHANNEL = "CHANNEL";
    private static final String DOUYIN_CHANNEL = "and888";
    private static final Set<String> BAIDU_CHANNELS = new HashSet<>(
            Arrays.asList("and333", "and336", "and338", "and339"));

    /**
     * Null means the value has not been read yet. After the first getChannel call it is never
     * null, because a failed read stores "".
     */
    private static String sChannel;
    private static String sChannelLower;

    private ChannelManager() {
    }

    public static String getChannel(Context context) {
        if (sChannel != null) {
            return sChannel;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String ch = info.metaData.getString(META_KEY_CHANNEL);
                // A literal "null" string (any case) is treated as no channel.
                if (!TextUtils.isEmpty(ch) && !"null".equalsIgnoreCase(ch)) {
                    sChannel = ch.trim();
                }
            }
        } catch (Exception e) {
            Log.w("ChannelManager", "读取渠道失败: " + e.getMessage());
        }
        if (sChannel == null) {
            sChannel = "";
        }
        // Matching uses this lower-case copy, so "AND333" counts as a Baidu channel.
        sChannelLower = sChannel.toLowerCase();
        return sChannel;
    }

    /**
     * Loads the cache on first use, so callers need not call getChannel first.
     */
    private static String channelLower(Context context) {
        if (sChannelLower == null) {
            getChannel(context);
        }
        return sChannelLower;
    }

    /** 是否为百度渠道 (and333/and336/and338/and339) */
    public static boolean isBaiduChannel(Context context) {
        return BAIDU_CHANNELS.contains(channelLower(context));
    }

    /** 是否为抖音渠道 (and888) */
    public static boolean isDouyinChannel(Context context) {
        return DOUYIN_CHANNEL.equals(channelLower(context));
    }
}
