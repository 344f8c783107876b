package io.flutter.embedding.engine.loader;

/**
 * Stand-in for Flutter's FlutterLoader: the app bundle sits at its usual asset path.
 */
public class FlutterLoader {
    /**
     * Always the same fixed path, whatever the app's configuration.
     */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
