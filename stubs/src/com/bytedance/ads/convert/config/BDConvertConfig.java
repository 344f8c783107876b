package com.bytedance.ads.convert.config;

/**
 * Stand-in for the Bytedance convert SDK's config (not served here).
 */
public class BDConvertConfig {
    private boolean autoSendLaunchEvent;
    private boolean enableLog;

    public void setAutoSendLaunchEvent(boolean autoSendLaunchEvent) {
        this.autoSendLaunchEvent = autoSendLaunchEvent;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    @Override
    public String toString() {
        return "autoSendLaunchEvent=" + autoSendLaunchEvent + " enableLog=" + enableLog;
    }
}
