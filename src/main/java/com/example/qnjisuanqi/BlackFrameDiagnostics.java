/*
 * Labels a black-frame verdict with a cause. A non-black frame is NONE, a black frame whose
 * plane-copy padding ratio is at least 0.15 is SHORT_BUFFER, and any other black frame is
 * SECURE_LAYER. Each cause then maps to a reason string, and isBlackFrameReason recognises the two
 * black ones by their prefix.
 */
package com.example.qnjisuanqi;

/**
 * 仅黑屏（黑帧/纯黑）诊断分类。
 */
public final class BlackFrameDiagnostics {

    /**
     * 平面拷贝填充比例达到此值时判定为「缓冲区过短」，
     * 否则按「安全层返回纯黑帧」处理。
     */
    static final float SHORT_BUFFER_PADDING_RATIO = 0.15f;

    private BlackFrameDiagnostics() {
    }

    enum Cause {
        /** 当前检测到的不是黑帧 */
        NONE,
        /** 黑帧且填充比例偏高，疑似缓冲区过短 */
        SHORT_BUFFER,
        /** 黑帧且填充比例正常，疑似安全层 */
        SECURE_LAYER
    }

    public static boolean isBlackFrameReason(String reason) {
        return reason != null && reason.startsWith("black_frame");
    }

    static String reason(Cause cause) {
        switch (cause) {
            case SHORT_BUFFER:
                return "black_frame_short_buffer";
            case SECURE_LAYER:
                return "black_frame_secure";
            default:
                return "frame_ok";
        }
    }

    static Cause classify(boolean black, ImageUtils.PlaneCopyStats stats) {
        if (!black) {
            return Cause.NONE;
        }
        // Null stats fall through to SECURE_LAYER; e.g. a padding ratio of 0.2 gives SHORT_BUFFER
        // and 0.1 gives SECURE_LAYER.
        if (stats != null && stats.paddingRatio() >= SHORT_BUFFER_PADDING_RATIO) {
            return Cause.SHORT_BUFFER;
        }
        return Cause.SECURE_LAYER;
    }
}
