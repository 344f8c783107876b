/*
 * Maps an integer screen-type code to a per-mode table of factories that produce ScreenModeProfile
 * objects. getRegistry builds a new HashMap on each call and adds one EnumMap each for NORMAL,
 * FOLDABLE and TABLET, with entries for MODE1 through MODE4. Each entry wraps the static create()
 * of one screenprofile class. No profile is built until a caller looks up a code and a mode and
 * calls create() on the factory it gets back.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;
import com.example.qnjisuanqi.views.screens.ScreenType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 将屏幕类型与模式映射到延迟创建的 Provider。
 */
public final class ProvidersRegistry {

    /**
     * Deferred factory: holding one does no work, and each create() call runs the wrapped static
     * create() again.
     */
    public interface ProviderCreator { ScreenModeProfile create(); }

    /**
     * The keys are ScreenType.code() values boxed to Integer, not ScreenType constants, so a
     * lookup must use the same code. A code that has no entry makes get return null.
     */
    public static Map<Integer, EnumMap<Mode, ProviderCreator>> getRegistry() {
        Map<Integer, EnumMap<Mode, ProviderCreator>> r = new HashMap<>();
        // The catch takes Errors as well as exceptions. Screen types after the failing one are
        // then simply missing, and a lookup for them returns null.
        try {
            // NORMAL
            EnumMap<Mode, ProviderCreator> normal = new EnumMap<>(Mode.class);
            normal.put(Mode.MODE1, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile1_MODE1.create(); } });
            normal.put(Mode.MODE2, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile1_MODE2.create(); } });
            normal.put(Mode.MODE3, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile1_MODE3.create(); } });
            normal.put(Mode.MODE4, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile1_MODE4.create(); } });
            // The table is stored only after all four puts succeed, so any stored table holds
            // MODE1 through MODE4.
            r.put(ScreenType.NORMAL.code(), normal);

            // FOLDABLE
            EnumMap<Mode, ProviderCreator> foldable = new EnumMap<>(Mode.class);
            foldable.put(Mode.MODE1, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile2_MODE1.create(); } });
            foldable.put(Mode.MODE2, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile2_MODE2.create(); } });
            foldable.put(Mode.MODE3, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile2_MODE3.create(); } });
            foldable.put(Mode.MODE4, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile2_MODE4.create(); } });
            r.put(ScreenType.FOLDABLE.code(), foldable);

            // TABLET
            EnumMap<Mode, ProviderCreator> tablet = new EnumMap<>(Mode.class);
            tablet.put(Mode.MODE1, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile3_MODE1.create(); } });
            tablet.put(Mode.MODE2, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile3_MODE2.create(); } });
            tablet.put(Mode.MODE3, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile3_MODE3.create(); } });
            tablet.put(Mode.MODE4, new ProviderCreator() { @Override public ScreenModeProfile create() { return screenprofile3_MODE4.create(); } });
            // Uses the same four-mode pattern as above, backed by the screenprofile3 classes.
            r.put(ScreenType.TABLET.code(), tablet);
        } catch (Throwable t) {
            // 出错时返回已填充的部分注册表。
        }
        return r;
    }
}
