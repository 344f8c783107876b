/*
 * Static helpers for the floating window's WindowManager layout. They push updated LayoutParams,
 * read display metrics into the service, size TextViews from measured text, build overlay params
 * and pick a fallback width. No state is held here; results go to the service's setters or back to
 * the caller.
 */
package com.example.qnjisuanqi.views;

import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.qnjisuanqi.ImageUtils;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.utils.UiMetrics;

import java.util.function.Consumer;

public final class FloatWindowLayoutHelper {

    private FloatWindowLayoutHelper() {
    }

    // ================= 基础布局相关 =================
    public static void applyLayout(NewFloatingWindowService service, Consumer<WindowManager.LayoutParams> updateFn) {
        WindowManager.LayoutParams layoutParams = service.obtainFloatWindowLayoutParam();
        if (layoutParams == null) return;
        if (updateFn != null) {
            try {
                updateFn.accept(layoutParams);
            } catch (Exception ignored) {
            }
        }
        WindowManager windowManager = service.getWindowManagerInstance();
        View floatingWindowView = service.getFloatView();
        if (windowManager == null || floatingWindowView == null) return;
        windowManager.updateViewLayout(floatingWindowView, layoutParams);
    }

    /**
     * Reads real metrics, falling back to getMetrics if that throws, and returns null only when
     * the service or WindowManager is missing or both reads throw. A non-positive width or height
     * triggers another getMetrics read, and a positive getHasVirtualKey value then replaces the
     * height.
     */
    public static DisplayMetrics captureAndStoreScreenMetrics(NewFloatingWindowService service) {
        if (service == null || service.getWindowManagerInstance() == null) return null;

        DisplayMetrics metrics = new DisplayMetrics();
        try {
            service.getWindowManagerInstance().getDefaultDisplay().getRealMetrics(metrics);
        } catch (Throwable ignore) {
            try {
                service.getWindowManagerInstance().getDefaultDisplay().getMetrics(metrics);
            } catch (Throwable ignore2) {
                return null;
            }
        }

        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            // 容错：尺寸无效时改用 getMetrics，并通过虚拟按键兜底高度。
            try {
                service.getWindowManagerInstance().getDefaultDisplay().getMetrics(metrics);
            } catch (Throwable ignore) {
            }
            int vk = ImageUtils.getHasVirtualKey(service.getWindowManagerInstance());
            if (vk > 0) {
                metrics.heightPixels = vk;
            }
        }

        // Unlike the setters that follow, this one is not wrapped, so its exception reaches the
        // caller.
        service.setScreenDensity(metrics.densityDpi);
        try {
            service.setScreenDensityFactor(metrics.density);
        } catch (Throwable ignore) {
        }
        try {
            if (UiMetrics.get() != null) {
                UiMetrics.get().setScaledDensity(metrics.scaledDensity);
            }
        } catch (Throwable ignore) {
        }
        service.setScreenWidth(metrics.widthPixels);
        service.setScreenHeight(metrics.heightPixels);
        try {
            service.setCachedDisplayMetricsForLifecycle(metrics);
        } catch (Throwable ignored) {
        }
        return metrics;
    }

    // ================= 文本宽度相关 =================
    public static int computeWidthByText(TextView textView, CharSequence text, int minWidthPx, int maxWidthPx) {
        if (textView == null) return 0;
        CharSequence content = (TextUtils.isEmpty(text)) ? textView.getText() : text;
        if (content == null) content = "";
        Paint paint = textView.getPaint();
        float measuredTextWidth = paint != null ? paint.measureText(content.toString()) : 0f;
        int totalWidth = Math.round(measuredTextWidth) + textView.getPaddingLeft() + textView.getPaddingRight();
        if (minWidthPx > 0 && totalWidth < minWidthPx) totalWidth = minWidthPx;
        if (maxWidthPx > 0 && totalWidth > maxWidthPx) totalWidth = maxWidthPx;
        return totalWidth;
    }

    /**
     * Measures the text and only widens the view unless forceExactWidthPx is set. A negative width
     * (MATCH_PARENT or WRAP_CONTENT) counts as 0. For example, old 150 and computed 120 leave the
     * width at 150 and return 150; forcing sets and returns 120.
     */
    public static int setTextAndAdjustWidth(TextView textView, CharSequence text, int minWidthPx, int maxWidthPx, boolean forceExactWidthPx) {
        if (textView == null) return 0;
        int widthPx = computeWidthByText(textView, text, minWidthPx, maxWidthPx);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        int oldWidth = (layoutParams != null && layoutParams.width >= 0) ? layoutParams.width : 0;
        boolean shouldUpdateWidth = forceExactWidthPx || widthPx > oldWidth;
        if (shouldUpdateWidth) {
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams.width = widthPx;
            }
            textView.setLayoutParams(layoutParams);
        }
        return forceExactWidthPx ? widthPx : Math.max(oldWidth, widthPx);
    }

    // ================= 创建浮窗 LayoutParams =================
    public static WindowManager.LayoutParams createLayoutParams(int width, int height, int windowType, int gravity, int x, int y) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, height,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.gravity = gravity;
        return layoutParams;
    }

    // ================= 计算目标尺寸 =================
    public static int extractTargetWidthPx(View sampleView, NewFloatingWindowService service) {
        if (sampleView == null) return 0;
        int measuredWidth = sampleView.getMeasuredWidth();
        if (measuredWidth > 0) return measuredWidth;

        if (sampleView.getLayoutParams() != null) {
            int widthFromParams = sampleView.getLayoutParams().width;
            if (widthFromParams > 0) return widthFromParams;
        }

        try {
            int defaultWidthPx = service.getResources().getDimensionPixelSize(R.dimen.dp_35);
            return defaultWidthPx;
        } catch (Exception e) {
            return 0;
        }
    }


}
