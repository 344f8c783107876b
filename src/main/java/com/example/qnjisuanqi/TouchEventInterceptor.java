/*
 * Touch listener that consumes down and move events whose raw screen position falls inside a given
 * floating view, and passes every other event to the view it is attached to.
 */
package com.example.qnjisuanqi;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TouchEventInterceptor implements View.OnTouchListener {
    private View floatingView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    public TouchEventInterceptor(View floatingView, WindowManager windowManager, WindowManager.LayoutParams params) {
        this.floatingView = floatingView;
        this.windowManager = windowManager;
        this.params = params;
    }

    /**
     * Compares the raw screen coordinates with the view's on-screen rectangle, both edges
     * inclusive: a view at x 100 with width 50 accepts raw x from 100 to 150.
     */
    private boolean isTouchInView(MotionEvent event, View view) {
        // 获取目标视图的屏幕坐标
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // 判断触摸点是否在视图范围内
        return event.getRawX() >= viewX && event.getRawX() <= viewX + viewWidth
                && event.getRawY() >= viewY && event.getRawY() <= viewY + viewHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 检查触摸是否在目标视图中
        if (isTouchInView(event, floatingView)) {
            // Only ACTION_DOWN, which falls through, and ACTION_MOVE are consumed; UP, CANCEL and
            // other actions inside the view still reach v.onTouchEvent.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下与移动事件同样处理

                case MotionEvent.ACTION_MOVE:
                    // 拦截事件，不传递给其他视图
                    return true;  // 拦截事件，不继续传递
            }
        }
        // 未拦截的事件交给触摸的视图自行处理
        return v.onTouchEvent(event);
    }
}
