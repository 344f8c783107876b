/*
 * Shows a single red warning line in a full-width overlay window at the top of the screen. The
 * TextView is created once on the first show and reused afterwards. Its text starts with an
 * APP_NAME value read from manifest metadata and then cached. The added flag keeps show and hide
 * paired, so the view is attached at most once and removed only when attached.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.qnjisuanqi.R;

/**
 * 悬浮窗形式的警告提示。
 */
public class WarningToastManager {

    private TextView view;
    private boolean added = false;
    private String cachedAppName; // 缓存的 APP_NAME
    /**
     * The name is cached after the first successful lookup, and also when the lookup throws. When
     * the metadata bundle is missing, the cache stays null and the lookup runs again next time.
     * Either way an empty string is returned rather than null.
     */
    private String resolveAppName(Context ctx) {
        if (cachedAppName != null) return cachedAppName;
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                String s = ai.metaData.getString("APP_NAME");
                if (s != null) cachedAppName = s;
                else cachedAppName = "";
            }
        } catch (Exception ignored) {
            cachedAppName = "";
        }
        return cachedAppName != null ? cachedAppName : "";
    }

    /**
     * The text is set only when the view is first created, so a later change to the name is not
     * shown.
     */
    private void ensureView(Context ctx) {
        if (view != null) return;
        String appName = resolveAppName(ctx);
        view = new TextView(ctx);
        view.setText(appName + "：检测到正在被防录屏记牌，请尽量拖延出牌，直到本提醒消失");
        view.setTextSize(10);
        view.setGravity(Gravity.CENTER);
        int pad = dp(ctx, 5);
        view.setPadding(pad, pad, pad, pad);
        view.setTextColor(0xFFFF0000);
        try {
            view.setBackground(ctx.getResources().getDrawable(R.drawable.shape_af000000_5));
        } catch (Exception ignored) {}
    }

    public void show(Context ctx, WindowManager wm) {
        if (wm == null) return;
        ensureView(ctx);
        // If addView threw before, added is still false, so the next call tries again with the
        // same view.
        if (added) return;

        // Uses the overlay window type on API 26 and above and the phone window type below that.
        // The window does not take focus, so input keeps going to whatever is underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0;
        lp.y = 0;

        try {
            wm.addView(view, lp);
            added = true;
        } catch (Exception ignored) {}
    }

    /**
     * finally clears added even when removeView throws, so a later show will try addView again.
     */
    public void hide(WindowManager wm) {
        if (wm == null) return;
        if (!added || view == null) return;
        try {
            wm.removeView(view);
        } catch (Exception ignored) {} finally {
            added = false;
        }
    }

    /**
     * Adds 0.5 before truncating to round. For example, 5dp at density 2.75 gives 14.25, which
     * becomes 14px.
     */
    private int dp(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
