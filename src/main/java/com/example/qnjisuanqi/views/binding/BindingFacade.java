/*
 * Declares getters for the widgets that the floating-window layouts share, so code can drive any
 * layout through one type. Each adapter maps a getter to the field in its own layout that fills
 * the same role.
 */
package com.example.qnjisuanqi.views.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public interface BindingFacade {
    // 公共控件访问
    View getCropPreview();
    View getSetting();
    View getShowset();
    ImageView getIvHead1();
    View getLlHead7();
    View getLlHead4();
    View getXuanfu();
    View getShowlogList();
    View getPopWindow();
    View getLogmodels();
    View getAiMessage();
    View getRecordAuthIndicator();
    View getRecordFrameIndicator();
    View getRecordAnalyzeIndicator();
    TextView getRecordStatusText();
    TextView getAiOutput();
    TextView getAiOutput1();
    TextView getAiOutput2();

    // 可选（不同布局可能存在或不存在）
    View getManualResetBtn();
    TextView getManualResetBtnText();
    // 头像/布局与列表容器（各布局尽可能提供）
    ImageView getIvHead5();
    View getLlHead5();
    ImageView getIvHead6();
    View getLlHead6();
    View getLlHead1();
    ImageView getIvHead8();
    View getLlHead8();
    View getNostart();
    TextView getNostartText();
    View getLlNumList();
    TextView getGameWatermark();
    View getLine();
    RecyclerView getNumList();
    RecyclerView getHistoryCards();
}
