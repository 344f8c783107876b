package com.umeng.analytics;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import stubs.SdkCalls;

/**
 * Stand-in for Umeng's MobclickAgent (the SDK is not served here): records each event with its
 * properties, sorted by key.
 */
public class MobclickAgent {
    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        SdkCalls.add("MobclickAgent.setScenarioType " + type);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        SdkCalls.add("MobclickAgent.onEvent " + eventId + " " + new TreeMap<>(map));
    }

    public static void onEvent(Context context, String eventId) {
        SdkCalls.add("MobclickAgent.onEvent " + eventId);
    }
}
