/*
 * Draws a solid-colour bar of fixed height under each RecyclerView item except the last.
 * getItemOffsets reserves the space and onDraw paints into it.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ColorDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint;
    private final int mDividerHeight;

    public ColorDividerItemDecoration(Context context, int color, int dividerHeightDimens) {
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        // 从资源中获取分隔线高度
        mDividerHeight = context.getResources().getDimensionPixelSize(dividerHeightDimens);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        // Stopping at childCount - 1 skips the last attached child, matching the missing offset
        // for the last adapter item.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The bar starts below the child's bottom margin; e.g. bottom 200, margin 4 and height
            // 2 fill rows 204 to 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDividerHeight;
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemPosition = parent.getChildAdapterPosition(view);
        // 如果是最后一项，则不需要设置偏移量
        if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            return;
        }
        outRect.bottom = mDividerHeight;
    }
}
