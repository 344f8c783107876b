/*
 * Shows one single-button message dialog at a time and tracks it in a weak reference with a key.
 * All showing happens in a task posted to the main looper, so callers may be on any thread. A
 * request with the key of the dialog already showing is ignored, and any other request dismisses
 * the current dialog and shows the new one. The dismiss listener and dismissCurrent both clear the
 * tracking.
 */
package com.example.qnjisuanqi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * 统一弹窗：单按钮提示框
 */
public final class CommonDialogHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so the static field alone does not keep a dismissed dialog or its context reachable.
     */
    private static WeakReference<AlertDialog> sDialogRef;
    private static String sDialogKey;

    private CommonDialogHelper() {}

    public static void showSingleMessageDialog(Context ctx,
                                               String key,
                                               String title,
                                               String message,
                                               String okText,
                                               Runnable onOk) {
        if (ctx == null) return;
        MAIN.post(() -> {
            try {
                AlertDialog existing = sDialogRef == null ? null : sDialogRef.get();
                if (existing != null && existing.isShowing()) {
                    // Only a matching non-null key suppresses the request; a null or different key
                    // replaces the dialog showing.
                    if (key != null && key.equals(sDialogKey)) {
                        return;
                    }
                }
                // Dismissal clears both fields at once, so the listener of the old dialog later
                // finds no match and does nothing.
                dismissCurrent();

                ContextThemeWrapper themed = new ContextThemeWrapper(
                        ctx,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                );

                AlertDialog dlg = new AlertDialog.Builder(themed)
                        .setCancelable(true)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(okText == null || okText.trim().isEmpty() ? "确定" : okText,
                                (dialog, which) -> {
                                    if (onOk != null) {
                                        try { onOk.run(); } catch (Throwable ignored) {}
                                    }
                                })
                        .create();

                // The dismiss callback arrives posted, after a replacing dialog may already be
                // tracked, so it clears the tracking only while it still points at this dialog.
                dlg.setOnDismissListener((DialogInterface d) -> {
                    if (sDialogRef == null || sDialogRef.get() != d) return;
                    sDialogKey = null;
                    sDialogRef = null;
                });

                // Without an Activity there is no window token, so the dialog needs an overlay
                // window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before
                // that.
                if (!(ctx instanceof Activity)) {
                    if (dlg.getWindow() != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        } else {
                            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                    }
                } else {
                    Activity act = (Activity) ctx;
                    // A finishing or destroyed Activity returns without showing, after any earlier
                    // dialog has already been dismissed.
                    if (act.isFinishing()) return;
                    if (act.isDestroyed()) return;
                }

                dlg.show();
                // Tracking is set only after show succeeds, so a request that failed does not
                // block a later one with the same key.
                sDialogKey = key;
                sDialogRef = new WeakReference<>(dlg);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Clears tracking even when the dialog is already gone or dismiss throws, so the next request
     * always starts fresh.
     */
    public static void dismissCurrent() {
        try {
            AlertDialog dlg = sDialogRef == null ? null : sDialogRef.get();
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Throwable ignored) {
        }
        sDialogRef = null;
        sDialogKey = null;
    }
}
