package com.github.gzuliyujiang.oaid;

import android.content.Context;

/**
 * Stand-in for the OAID library (not served here): this device does not support OAID.
 */
public final class DeviceID {
    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        // Always fails at once, even where the library would return an OAID.
        getter.onOAIDGetError(new UnsupportedOperationException("OAID not supported"));
    }
}
