package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the SDK stand-ins: what the app handed the analytics, attribution and device-id
 * stand-ins, one line per call in order, for the driver and tests to read.
 */
public final class SdkCalls {
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private SdkCalls() {
    }

    public static void add(String line) {
        CALLS.add(line);
    }

    /** The calls since the last take. */
    public static List<String> take() {
        List<String> out = new ArrayList<>(CALLS);
        CALLS.removeAll(out);
        return out;
    }
}
