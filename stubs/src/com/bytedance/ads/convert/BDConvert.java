package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

import stubs.SdkCalls;

/**
 * Stand-in for the Bytedance convert SDK's entry object (not served here): records init.
 */
public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private BDConvert() {
    }

    /**
     * Only records the config, where Bytedance's SDK starts up with it.
     */
    public void init(Context context, BDConvertConfig config) {
        SdkCalls.add("BDConvert.init " + config);
    }
}
