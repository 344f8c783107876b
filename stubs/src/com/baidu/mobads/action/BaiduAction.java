package com.baidu.mobads.action;

import android.content.Context;

import org.json.JSONObject;

import stubs.SdkCalls;

/**
 * Stand-in for Baidu's action SDK (not served here): records each call.
 */
public class BaiduAction {
    /**
     * Only the set id is recorded; the context and secret key are ignored, while Baidu's SDK sets
     * itself up with them.
     */
    public static void init(Context context, int userActionSetId, String appSecretKey) {
        SdkCalls.add("BaiduAction.init " + userActionSetId);
    }

    public static void setPrintLog(boolean printLog) {
        SdkCalls.add("BaiduAction.setPrintLog " + printLog);
    }

    public static void setOaid(String oaid) {
        SdkCalls.add("BaiduAction.setOaid " + oaid);
    }

    public static void setActivateInterval(Context context, int days) {
        SdkCalls.add("BaiduAction.setActivateInterval " + days);
    }

    public static void setPrivacyStatus(int status) {
        SdkCalls.add("BaiduAction.setPrivacyStatus " + status);
    }

    public static void logAction(String type, JSONObject extra) {
        SdkCalls.add("BaiduAction.logAction " + type + " " + extra);
    }
}
