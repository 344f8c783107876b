/*
 * Wraps the views of the floating_layout2 layout resource in one object of typed, final
 * references. Either inflate overload inflates the layout, can add the result to a parent, and
 * then hands the root to bind. bind looks up each required child by its resource ID in a fixed
 * order and passes all of them to the private constructor. The first ID that cannot be found stops
 * binding with a NullPointerException naming that resource. The llPpopWindow field is the root
 * itself, cast to LinearLayout, and is not looked up by ID.
 */
package com.example.qnjisuanqi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.qnjisuanqi.CustomRecyclerView;
import com.example.qnjisuanqi.R;

/**
 * Instances are created only through bind, since the constructor is private, and every field is
 * final and set once in it. Each public field therefore points at a view that existed under the
 * root when bind ran.
 */
public final class FloatingLayout2Binding implements ViewBinding {
  /**
   * The layout's top-level view, returned by getRoot. bind stores the same object in llPpopWindow,
   * so the two fields always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aiMessage;

  @NonNull
  public final TextView aioutput0;

  @NonNull
  public final TextView aioutput1;

  @NonNull
  public final TextView aioutput2;

  @NonNull
  public final TextView gameWatermark;

  /**
   * Typed as the app's CustomRecyclerView. If the layout puts a different class at this ID, the
   * typed assignment in bind throws ClassCastException instead of returning null.
   */
  @NonNull
  public final CustomRecyclerView historyCards;

  @NonNull
  public final ImageView ivCropPreview;

  @NonNull
  public final ImageView ivHead1;

  @NonNull
  public final ImageView ivHead5;

  @NonNull
  public final ImageView ivHead6;

  @NonNull
  public final ImageView ivHead8;

  /**
   * Declared as plain View, so any view class under this ID satisfies the lookup.
   */
  @NonNull
  public final View line;

  @NonNull
  public final LinearLayout llHead1;

  @NonNull
  public final LinearLayout llHead4;

  @NonNull
  public final LinearLayout llHead5;

  @NonNull
  public final LinearLayout llHead6;

  @NonNull
  public final LinearLayout llHead7;

  @NonNull
  public final LinearLayout llHead8;

  @NonNull
  public final FrameLayout llNumList;

  /**
   * Not found by ID but set from the cast root in bind, so it is identical to rootView and never
   * null.
   */
  @NonNull
  public final LinearLayout llPpopWindow;

  @NonNull
  public final LinearLayout logmodels;

  @NonNull
  public final FrameLayout manualResetBtn;

  @NonNull
  public final TextView manualResetBtnText;

  @NonNull
  public final LinearLayout nostart;

  @NonNull
  public final TextView nostartText;

  /**
   * Has the same CustomRecyclerView type rule as historyCards. It sits inside the FrameLayout
   * referenced by llNumList only if the layout nests it there, which bind does not check.
   */
  @NonNull
  public final CustomRecyclerView numList;

  @NonNull
  public final LinearLayout popWindow;

  @NonNull
  public final LinearLayout record;

  /**
   * The three record indicators are plain View references, so bind places no widget-type
   * requirement on them.
   */
  @NonNull
  public final View recordAnalyzeIndicator;

  @NonNull
  public final View recordAuthIndicator;

  @NonNull
  public final View recordFrameIndicator;

  @NonNull
  public final TextView recordStatusText;

  @NonNull
  public final LinearLayout setting;

  @NonNull
  public final LinearLayout showlogList;

  @NonNull
  public final LinearLayout showset;

  @NonNull
  public final TextView testc;

  @NonNull
  public final TextView tvXuanfu;

  @NonNull
  public final ImageView xuanfu;

  /**
   * Parameters are positional, and many share a type, such as the LinearLayouts and TextViews.
   * bind must pass them in exactly this order, because swapping two same-typed arguments still
   * compiles but wires the wrong views to the fields.
   */
  private FloatingLayout2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout aiMessage,
      @NonNull TextView aioutput0, @NonNull TextView aioutput1, @NonNull TextView aioutput2,
      @NonNull TextView gameWatermark, @NonNull CustomRecyclerView historyCards,
      @NonNull ImageView ivCropPreview, @NonNull ImageView ivHead1, @NonNull ImageView ivHead5,
      @NonNull ImageView ivHead6, @NonNull ImageView ivHead8, @NonNull View line,
      @NonNull LinearLayout llHead1, @NonNull LinearLayout llHead4, @NonNull LinearLayout llHead5,
      @NonNull LinearLayout llHead6, @NonNull LinearLayout llHead7, @NonNull LinearLayout llHead8,
      @NonNull FrameLayout llNumList, @NonNull LinearLayout llPpopWindow,
      @NonNull LinearLayout logmodels, @NonNull FrameLayout manualResetBtn,
      @NonNull TextView manualResetBtnText, @NonNull LinearLayout nostart,
      @NonNull TextView nostartText, @NonNull CustomRecyclerView numList,
      @NonNull LinearLayout popWindow, @NonNull LinearLayout record,
      @NonNull View recordAnalyzeIndicator, @NonNull View recordAuthIndicator,
      @NonNull View recordFrameIndicator, @NonNull TextView recordStatusText,
      @NonNull LinearLayout setting, @NonNull LinearLayout showlogList,
      @NonNull LinearLayout showset, @NonNull TextView testc, @NonNull TextView tvXuanfu,
      @NonNull ImageView xuanfu) {
    this.rootView = rootView;
    this.aiMessage = aiMessage;
    this.aioutput0 = aioutput0;
    this.aioutput1 = aioutput1;
    this.aioutput2 = aioutput2;
    this.gameWatermark = gameWatermark;
    this.historyCards = historyCards;
    this.ivCropPreview = ivCropPreview;
    this.ivHead1 = ivHead1;
    this.ivHead5 = ivHead5;
    this.ivHead6 = ivHead6;
    this.ivHead8 = ivHead8;
    this.line = line;
    this.llHead1 = llHead1;
    this.llHead4 = llHead4;
    this.llHead5 = llHead5;
    this.llHead6 = llHead6;
    this.llHead7 = llHead7;
    this.llHead8 = llHead8;
    this.llNumList = llNumList;
    this.llPpopWindow = llPpopWindow;
    this.logmodels = logmodels;
    this.manualResetBtn = manualResetBtn;
    this.manualResetBtnText = manualResetBtnText;
    this.nostart = nostart;
    this.nostartText = nostartText;
    this.numList = numList;
    this.popWindow = popWindow;
    this.record = record;
    this.recordAnalyzeIndicator = recordAnalyzeIndicator;
    this.recordAuthIndicator = recordAuthIndicator;
    this.recordFrameIndicator = recordFrameIndicator;
    this.recordStatusText = recordStatusText;
    this.setting = setting;
    this.showlogList = showlogList;
    this.showset = showset;
    this.testc = testc;
    this.tvXuanfu = tvXuanfu;
    this.xuanfu = xuanfu;
  }

  /**
   * Satisfies ViewBinding with the narrower LinearLayout type, so callers can use the root's
   * LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent. LayoutInflater then does not build LayoutParams from the root element's
   * layout attributes, and the caller must supply them when adding the view somewhere.
   */
  @NonNull
  public static FloatingLayout2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching. This keeps the return value as
    // the layout's root rather than the parent, while a non-null parent still supplies matching
    // LayoutParams.
    View root = inflater.inflate(R.layout.floating_layout2, parent, false);
    // A true flag requires a non-null parent; with null, addView is called on null and throws
    // NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional attach. If a required view is missing, the exception is
    // thrown with the root already added to the parent.
    return bind(root);
  }

  /**
   * Can also wrap a view tree inflated elsewhere, provided rootView is a LinearLayout. The casts
   * for llPpopWindow and the constructor argument throw ClassCastException otherwise.
   */
  @NonNull
  public static FloatingLayout2Binding bind(@NonNull View rootView) {
    // Each lookup leaves the labeled block on a missing view, keeping its ID for the error.
    int id;
    // Every found view falls through to the next lookup, and only the final return leaves the
    // block normally. Control reaches the code after the block only through a break, with id still
    // holding the ID that failed.
    missingId: {
      // The lookup order decides which ID the error reports when several are absent. For example,
      // if both aioutput1 and xuanfu are missing, the message names aioutput1, because its check
      // runs first.
      id = R.id.aiMessage;
      // ViewBindings.findChildViewById searches the descendants of rootView through its children
      // and does not test rootView's own ID. This is why the root is taken by a cast further down
      // rather than by lookup.
      LinearLayout aiMessage = ViewBindings.findChildViewById(rootView, id);
      if (aiMessage == null) {
        break missingId;
      }

      id = R.id.aioutput0;
      TextView aioutput0 = ViewBindings.findChildViewById(rootView, id);
      if (aioutput0 == null) {
        break missingId;
      }

      id = R.id.aioutput1;
      TextView aioutput1 = ViewBindings.findChildViewById(rootView, id);
      if (aioutput1 == null) {
        break missingId;
      }

      id = R.id.aioutput2;
      TextView aioutput2 = ViewBindings.findChildViewById(rootView, id);
      if (aioutput2 == null) {
        break missingId;
      }

      id = R.id.game_watermark;
      TextView gameWatermark = ViewBindings.findChildViewById(rootView, id);
      if (gameWatermark == null) {
        break missingId;
      }

      id = R.id.historyCards;
      CustomRecyclerView historyCards = ViewBindings.findChildViewById(rootView, id);
      if (historyCards == null) {
        break missingId;
      }

      id = R.id.iv_crop_preview;
      ImageView ivCropPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivCropPreview == null) {
        break missingId;
      }

      id = R.id.iv_head_1;
      ImageView ivHead1 = ViewBindings.findChildViewById(rootView, id);
      if (ivHead1 == null) {
        break missingId;
      }

      id = R.id.iv_head_5;
      ImageView ivHead5 = ViewBindings.findChildViewById(rootView, id);
      if (ivHead5 == null) {
        break missingId;
      }

      id = R.id.iv_head_6;
      ImageView ivHead6 = ViewBindings.findChildViewById(rootView, id);
      if (ivHead6 == null) {
        break missingId;
      }

      id = R.id.iv_head_8;
      ImageView ivHead8 = ViewBindings.findChildViewById(rootView, id);
      if (ivHead8 == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.ll_head_1;
      LinearLayout llHead1 = ViewBindings.findChildViewById(rootView, id);
      if (llHead1 == null) {
        break missingId;
      }

      id = R.id.ll_head_4;
      LinearLayout llHead4 = ViewBindings.findChildViewById(rootView, id);
      if (llHead4 == null) {
        break missingId;
      }

      id = R.id.ll_head_5;
      LinearLayout llHead5 = ViewBindings.findChildViewById(rootView, id);
      if (llHead5 == null) {
        break missingId;
      }

      id = R.id.ll_head_6;
      LinearLayout llHead6 = ViewBindings.findChildViewById(rootView, id);
      if (llHead6 == null) {
        break missingId;
      }

      id = R.id.ll_head_7;
      LinearLayout llHead7 = ViewBindings.findChildViewById(rootView, id);
      if (llHead7 == null) {
        break missingId;
      }

      id = R.id.ll_head_8;
      LinearLayout llHead8 = ViewBindings.findChildViewById(rootView, id);
      if (llHead8 == null) {
        break missingId;
      }

      id = R.id.llNumList;
      FrameLayout llNumList = ViewBindings.findChildViewById(rootView, id);
      if (llNumList == null) {
        break missingId;
      }

      // Taking the root needs no null check, and it leaves id untouched, so its place in the
      // middle of the lookups does not affect which ID an error reports.
      LinearLayout llPpopWindow = (LinearLayout) rootView;

      id = R.id.logmodels;
      LinearLayout logmodels = ViewBindings.findChildViewById(rootView, id);
      if (logmodels == null) {
        break missingId;
      }

      id = R.id.manualResetBtn;
      FrameLayout manualResetBtn = ViewBindings.findChildViewById(rootView, id);
      if (manualResetBtn == null) {
        break missingId;
      }

      id = R.id.manualResetBtnText;
      TextView manualResetBtnText = ViewBindings.findChildViewById(rootView, id);
      if (manualResetBtnText == null) {
        break missingId;
      }

      id = R.id.nostart;
      LinearLayout nostart = ViewBindings.findChildViewById(rootView, id);
      if (nostart == null) {
        break missingId;
      }

      id = R.id.nostart_text;
      TextView nostartText = ViewBindings.findChildViewById(rootView, id);
      if (nostartText == null) {
        break missingId;
      }

      id = R.id.numList;
      CustomRecyclerView numList = ViewBindings.findChildViewById(rootView, id);
      if (numList == null) {
        break missingId;
      }

      id = R.id.popWindow;
      LinearLayout popWindow = ViewBindings.findChildViewById(rootView, id);
      if (popWindow == null) {
        break missingId;
      }

      id = R.id.record;
      LinearLayout record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      id = R.id.record_analyze_indicator;
      View recordAnalyzeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordAnalyzeIndicator == null) {
        break missingId;
      }

      id = R.id.record_auth_indicator;
      View recordAuthIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordAuthIndicator == null) {
        break missingId;
      }

      id = R.id.record_frame_indicator;
      View recordFrameIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordFrameIndicator == null) {
        break missingId;
      }

      id = R.id.record_status_text;
      TextView recordStatusText = ViewBindings.findChildViewById(rootView, id);
      if (recordStatusText == null) {
        break missingId;
      }

      id = R.id.setting;
      LinearLayout setting = ViewBindings.findChildViewById(rootView, id);
      if (setting == null) {
        break missingId;
      }

      id = R.id.showlogList;
      LinearLayout showlogList = ViewBindings.findChildViewById(rootView, id);
      if (showlogList == null) {
        break missingId;
      }

      id = R.id.showset;
      LinearLayout showset = ViewBindings.findChildViewById(rootView, id);
      if (showset == null) {
        break missingId;
      }

      id = R.id.testc;
      TextView testc = ViewBindings.findChildViewById(rootView, id);
      if (testc == null) {
        break missingId;
      }

      id = R.id.tv_xuanfu;
      TextView tvXuanfu = ViewBindings.findChildViewById(rootView, id);
      if (tvXuanfu == null) {
        break missingId;
      }

      id = R.id.xuanfu;
      ImageView xuanfu = ViewBindings.findChildViewById(rootView, id);
      if (xuanfu == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded, so every argument is non-null, matching the
      // @NonNull fields. The root is cast a second time for the rootView parameter.
      return new FloatingLayout2Binding((LinearLayout) rootView, aiMessage, aioutput0, aioutput1,
          aioutput2, gameWatermark, historyCards, ivCropPreview, ivHead1, ivHead5, ivHead6, ivHead8,
          line, llHead1, llHead4, llHead5, llHead6, llHead7, llHead8, llNumList, llPpopWindow,
          logmodels, manualResetBtn, manualResetBtnText, nostart, nostartText, numList, popWindow,
          record, recordAnalyzeIndicator, recordAuthIndicator, recordFrameIndicator,
          recordStatusText, setting, showlogList, showset, testc, tvXuanfu, xuanfu);
    }
    // Turns the numeric ID into its full resource name of package, type and entry, so the message
    // identifies the view. An ID unknown to these Resources would make getResourceName throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as a NullPointerException whose message holds the resource name, not
    // as a null field. Callers therefore never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
