/*
 * Adapts LayoutFloatRotated2Binding to BindingFacade by returning each binding field under the
 * shared getter name. It holds only the wrapped binding, and BindingAdapters creates a new
 * instance on each call. This layout offers no manual reset views, so those two getters always
 * return null and callers must handle that.
 */
package com.example.qnjisuanqi.views.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;

public class LayoutFloatRotated2BindingAdapter implements BindingFacade {
    /**
     * Final and assigned once, so every getter reads from the same view tree for the life of the
     * adapter.
     */
    private final LayoutFloatRotated2Binding b;

    /**
     * b must be non-null, because every getter dereferences it without a check. The
     * BindingAdapters factories return null before they would ever pass null here.
     */
    public LayoutFloatRotated2BindingAdapter(LayoutFloatRotated2Binding b) { this.b = b; }

    /**
     * Returns ivCropPreview unchanged, so a null field gives a null result.
     */
    @Override public View getCropPreview() { return b.ivCropPreview != null ? b.ivCropPreview : null; }
    @Override public View getSetting() { return b.setting; }
    @Override public View getShowset() { return b.showset; }
    @Override public View getLlHead7() { return b.llHead7; }
    @Override public View getLlHead4() { return b.llHead4; }
    @Override public View getXuanfu() { return b.xuanfu; }
    @Override public View getShowlogList() { return b.showlogList; }
    @Override public View getPopWindow() { return b.popWindow; }
    @Override public View getLogmodels() { return b.logmodels; }
    @Override public View getAiMessage() { return b.aiMessage; }
    @Override public View getRecordAuthIndicator() { return b.recordAuthIndicator; }
    @Override public View getRecordFrameIndicator() { return b.recordFrameIndicator; }
    @Override public View getRecordAnalyzeIndicator() { return b.recordAnalyzeIndicator; }
    @Override public TextView getRecordStatusText() { return b.recordStatusText; }
    /**
     * The getter without a number reads aioutput0, pairing the three output getters with fields 0,
     * 1 and 2 in order.
     */
    @Override public TextView getAiOutput() { return b.aioutput0; }
    @Override public TextView getAiOutput1() { return b.aioutput1; }
    @Override public TextView getAiOutput2() { return b.aioutput2; }
    @Override public ImageView getIvHead5() { return b.ivHead5; }
    @Override public View getLlHead5() { return b.llHead5; }
    @Override public ImageView getIvHead6() { return b.ivHead6; }
    @Override public View getLlHead6() { return b.llHead6; }
    @Override public View getLlHead1() { return b.llHead1; }
    @Override public ImageView getIvHead1() { return b.ivHead1; }
    @Override public ImageView getIvHead8() { return b.ivHead8; }
    @Override public View getLlHead8() { return b.llHead8; }
    @Override public View getNostart() { return b.nostart; }
    @Override public TextView getNostartText() { return b.nostartText; }
    @Override public View getLlNumList() { return b.llNumList; }
    @Override public TextView getGameWatermark() { return b.gameWatermark; }
    @Override public View getLine() { return b.line; }
    @Override public RecyclerView getNumList() { return b.numList; }
    @Override public RecyclerView getHistoryCards() { return b.historyCards; }
    // 本布局无手动重置按钮，返回 null
    @Override public View getManualResetBtn() { return null; }
    /**
     * Returns null together with getManualResetBtn, so the button and its label are missing
     * together in this layout.
     */
    @Override public TextView getManualResetBtnText() { return null; }
}
