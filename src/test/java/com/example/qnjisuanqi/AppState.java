package com.example.qnjisuanqi;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.example.qnjisuanqi.channel.ChannelManager;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import stubs.SdkCalls;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons outlive a test. This
 * clears them and starts App again, as a new process would.
 */
final class AppState {
    private AppState() {
    }

    static Application restartApp() {
        for (Field f : SessionManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && f.getName().startsWith("_")) {
                set(SessionManager.class, f.getName(), f.getName().equals("_accessToken") ? "" : null);
            }
        }
        set(SessionManager.class, "inited", false);
        ((Map<?, ?>) get(SessionManager.class, "_historyFloatsByGame")).clear();
        set(AppInfoCache.class, "inited", false);
        set(AppInfoCache.class, "deviceUUID", "");
        set(ChannelManager.class, "sChannel", null);
        set(ChannelManager.class, "sChannelLower", null);
        set(FlutterChannelManager.class, "sInstance", null);
        ((Map<?, ?>) get(FlutterEngineCache.class, "engines", FlutterEngineCache.getInstance())).clear();
        set(NetworkManager.class, "apiService", null);
        set(RetrofitClient.class, "instance", null);
        SdkCalls.take();
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> c, String name) {
        return get(c, name, null);
    }

    static Object get(Class<?> c, String name, Object target) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
