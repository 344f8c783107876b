/*
 * Binds the float_history_item layout to typed fields. bind finds the count, label, line and log
 * views by id, and showlogList is the root LinearLayout itself. Any missing lookup makes bind
 * throw a NullPointerException with that view's resource name.
 */
package com.example.qnjisuanqi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.qnjisuanqi.R;

public final class FloatHistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView historyCount;

  @NonNull
  public final TextView historyLabel;

  @NonNull
  public final LinearLayout historyLine;

  @NonNull
  public final TextView historyLog;

  @NonNull
  public final LinearLayout showlogList;

  private FloatHistoryItemBinding(@NonNull LinearLayout rootView, @NonNull TextView historyCount,
      @NonNull TextView historyLabel, @NonNull LinearLayout historyLine,
      @NonNull TextView historyLog, @NonNull LinearLayout showlogList) {
    this.rootView = rootView;
    this.historyCount = historyCount;
    this.historyLabel = historyLabel;
    this.historyLine = historyLine;
    this.historyLog = historyLog;
    this.showlogList = showlogList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned root is this item's layout. It is added to parent
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.float_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatHistoryItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The four child lookups run in this order. A break leaves id set to the one that failed, so
    // the message names the first missing view.
    missingId: {
      id = R.id.historyCount;
      TextView historyCount = ViewBindings.findChildViewById(rootView, id);
      if (historyCount == null) {
        break missingId;
      }

      id = R.id.historyLabel;
      TextView historyLabel = ViewBindings.findChildViewById(rootView, id);
      if (historyLabel == null) {
        break missingId;
      }

      id = R.id.historyLine;
      LinearLayout historyLine = ViewBindings.findChildViewById(rootView, id);
      if (historyLine == null) {
        break missingId;
      }

      id = R.id.historyLog;
      TextView historyLog = ViewBindings.findChildViewById(rootView, id);
      if (historyLog == null) {
        break missingId;
      }

      // showlogList is the root view itself, not a child, so it takes no lookup and cannot fail.
      LinearLayout showlogList = (LinearLayout) rootView;

      // The cast requires the item's root element to be a LinearLayout, or this line throws
      // ClassCastException.
      return new FloatHistoryItemBinding((LinearLayout) rootView, historyCount, historyLabel,
          historyLine, historyLog, showlogList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
