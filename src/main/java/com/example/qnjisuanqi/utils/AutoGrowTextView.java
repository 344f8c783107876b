/*
 * Single-line text view that widens its own measured width to fit the whole text whenever the
 * parent has not fixed the width. It measures normally, then computes the width needed by the
 * text, padding and left/right drawables, and enlarges the measured width if that is larger.
 * setText requests a new layout so this check runs again.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 自动扩展宽度的 TextView，避免数字被压缩/剪切
 */
public class AutoGrowTextView extends AppCompatTextView {

    public AutoGrowTextView(Context context) {
        super(context);
        init();
    }

    public AutoGrowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoGrowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(null);
        // 关闭字体额外的行间距，避免高度抖动
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super measures first, so the default width and the final height are available to compare
        // against and to keep.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        // 已明确宽度（MATCH/固定/weight），不再自动扩展
        if (wMode == MeasureSpec.EXACTLY) {
            return;
        }

        // 根据文字内容计算需要的宽度
        CharSequence txt = getText();
        // getDesiredWidth gives the unwrapped width of the text. Rounding it up keeps a fractional
        // pixel from clipping the last glyph.
        int needed = (int) Math.ceil(Layout.getDesiredWidth(txt == null ? "" : txt, getPaint()))
                + getPaddingLeft() + getPaddingRight();

        // 考虑左右两侧的 Drawable
        Drawable[] cds = getCompoundDrawables(); // [left, top, right, bottom]
        if (cds != null) {
            if (cds[0] != null) {
                needed += cds[0].getIntrinsicWidth() + getCompoundDrawablePadding();
            }
            if (cds[2] != null) {
                needed += cds[2].getIntrinsicWidth() + getCompoundDrawablePadding();
            }
        }

        int mw = getMeasuredWidth();
        int mh = getMeasuredHeight();
        // Width only ever grows here. The result can exceed an AT_MOST limit from the parent, and
        // the height is always left as super measured it.
        if (needed > mw) {
            setMeasuredDimension(needed, mh);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // 内容改变后触发一次布局请求，让 onMeasure 感知新的宽度需求
        requestLayout();
    }
}
