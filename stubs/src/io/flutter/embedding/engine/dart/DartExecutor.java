package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's DartExecutor: holds the engine's messenger and starts the stand-in for a
 * Dart entry point ("calc_entry" starts CalcEntry; the UI's "main" needs nothing).
 */
public class DartExecutor {
    private final DartMessenger messenger = new DartMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // The bundle path is ignored, and a repeat call installs a fresh CalcEntry, whereas
        // Flutter's executor ignores a second run.
        if ("calc_entry".equals(entrypoint.dartEntrypointFunctionName)) {
            CalcEntry.main(messenger);
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
