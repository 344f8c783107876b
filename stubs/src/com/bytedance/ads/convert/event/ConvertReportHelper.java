package com.bytedance.ads.convert.event;

import stubs.SdkCalls;

/**
 * Stand-in for the Bytedance convert SDK's event reporter (not served here): records events.
 */
public class ConvertReportHelper {
    public static void onEventRegister(String method, boolean isSuccess) {
        SdkCalls.add("ConvertReportHelper.onEventRegister " + method + " " + isSuccess);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        // Only the id, amount and success are recorded; the other purchase fields are dropped,
        // unlike the Bytedance reporter.
        SdkCalls.add("ConvertReportHelper.onEventPurchase " + contentId + " " + currencyAmount + " " + isSuccess);
    }
}
