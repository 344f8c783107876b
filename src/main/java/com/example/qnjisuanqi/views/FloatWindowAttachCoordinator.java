/*
 * Bootstraps the floating window. It stores the window manager and screen metrics on the service,
 * seeds the saved window position, and inflates the binding for the current mode. The mode profile
 * then computes size and position from an environment snapshot, and the root view is added to the
 * WindowManager. After a successful add, the binding, layout params and view are stored on the
 * service, then interaction wiring, layout and the pre-game hint run in that order.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.viewbinding.ViewBinding;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotatedBinding;
import com.example.qnjisuanqi.views.screens.LayoutEnv;
import com.example.qnjisuanqi.views.screens.LayoutResult;
import com.example.qnjisuanqi.views.screens.ModeProfile;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Initializes the root floating window, inflates the mode binding, and attaches it to WindowManager.
 *
 * <p>Interaction wiring stays in FloatWindowInteractionCoordinator so this class only owns bootstrap.</p>
 */
final class FloatWindowAttachCoordinator {

    private FloatWindowAttachCoordinator() { }

    static void initFloatWindow(NewFloatingWindowService svc) {
        final Mode mode = Mode.current();
        // 使用 Application 上下文
        final Context app = svc.getApplicationContext();
        // The window manager is taken from the application context, and the same context is used
        // for inflation below.
        final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        svc.setWindowManager(wm);
        // Metrics must be captured before getScreenHeight is read for the default position.
        FloatWindowLayoutHelper.captureAndStoreScreenMetrics(svc);
        try {
            int sh0 = svc.getScreenHeight();
            // The default Y is 30% of screen height, so a 2400px screen gives 720. The saved
            // offsets are copied into FloatWindowActions, and any failure leaves their previous
            // values.
            SessionManager.ensureFloatWindowPositionInitSafe(0, Math.round(sh0 * 0.30f));
            FloatWindowActions.layoutXOffset = SessionManager.floatWindowXSafe();
            FloatWindowActions.layoutYOffset = SessionManager.floatWindowYSafe();
        } catch (Throwable ignored) {}

        // Each mode pairs its inflater with the service setter for that binding; any other mode
        // attaches nothing.
        switch (mode) {
            case MODE1:
                createAndAttachBinding(svc, wm,
                        () -> FloatingLayoutBinding.inflate(LayoutInflater.from(app)),
                        (service, v) -> service.setBinding(v));
                break;
            case MODE2:
                createAndAttachBinding(svc, wm,
                        () -> FloatingLayout2Binding.inflate(LayoutInflater.from(app)),
                        (service, v) -> service.setBinding2(v));
                break;
            case MODE3:
                createAndAttachBinding(svc, wm,
                        () -> LayoutFloatRotatedBinding.inflate(LayoutInflater.from(app)),
                        (service, v) -> service.setBindingRotated(v));
                break;
            case MODE4:
                createAndAttachBinding(svc, wm,
                        () -> LayoutFloatRotated2Binding.inflate(LayoutInflater.from(app)),
                        (service, v) -> service.setBindingRotated2(v));
                break;
            default:
                break;
        }
    }

    private static <B extends ViewBinding> void createAndAttachBinding(NewFloatingWindowService svc,
                                                                       WindowManager wm,
                                                                       Supplier<B> inflate,
                                                                       BiConsumer<NewFloatingWindowService, B> store) {
        // A null inflater, binding or profile returns silently, leaving no window attached.
        if (inflate == null || store == null) {
            return;
        }
        final B binding = inflate.get();
        if (binding == null) {
            return;
        }
        final ModeProfile profile = svc.getModeProfile();
        if (profile == null) {
            return;
        }
        final DisplayMetrics m = svc.getDisplayMetrics();
        int maxHand;
        try {
            // The hand size defaults to 20 when the session value is null or reading it throws.
            Integer v = SessionManager.INSTANCE.maxHandCardNum();
            maxHand = v != null ? v : 20;
        } catch (Throwable t) {
            maxHand = 20;
        }
        // A non-positive density or scaledDensity is replaced by 1 so that layout math has a
        // usable scale.
        final LayoutEnv env = new LayoutEnv(
                svc.getScreenWidth(),
                svc.getScreenHeight(),
                svc.isPortrait(),
                svc.isSetting(),
                svc.isPopWindow(),
                SessionManager.showAIVisible(),
                SessionManager.showHistoryEnabled(),
                SessionManager.hasAntiCheatEnabled(),
                SessionManager.hasAIEnabled(),
                SessionManager.manualResetEnabled(),
                svc.isMultiFloatingActive(),
                maxHand,
                svc.getLayoutType(),
                m.density <= 0 ? 1f : m.density,
                m.scaledDensity > 0 ? m.scaledDensity : 1f
        );
        final LayoutResult result = profile.compute(env);
        final WindowManager.LayoutParams lp = FloatWindowLayoutHelper.createLayoutParams(
                result.widthPx, result.heightPx,
                result.layoutType, result.gravity,
                result.x, result.y);
        try {
            View root = binding.getRoot();
            // addView runs first, so if it throws, the binding, layout params and view are never
            // stored on the service.
            wm.addView(root, lp);
            store.accept(svc, binding);
            svc.setFloatWindowLayoutParam(lp);
            svc.setFloatView(root);

            // Post-bind wiring runs only after the binding, params and view are all set on the
            // service.
            FloatWindowInteractionCoordinator.initFloatWindowPostBind(svc);
            svc.applyLayout();
        } catch (Throwable t) {
            // Returning here also skips the hint below.
            Log.w("FloatWindowActions", "addView/attach binding failed for mode: " + Mode.current(), t);
            return;
        }
        // The hint is guarded separately so that an error there cannot affect the window that is
        // already attached.
        try {
            if (svc.getPreGameHandHintManager() != null) {
                svc.getPreGameHandHintManager().showBaseHint(svc);
            }
        } catch (Throwable ignored) {
        }
    }
}
