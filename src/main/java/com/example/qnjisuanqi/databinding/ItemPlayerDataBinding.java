/*
 * Binds the item_player_data layout, a LinearLayout root holding three TextViews, to typed final
 * fields. Both inflate overloads end in bind, which looks up the three text views by id in a fixed
 * order and either builds the binding through the private constructor or throws an exception
 * naming the first missing id.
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

public final class ItemPlayerDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView playLog;

  @NonNull
  public final TextView playcount;

  @NonNull
  public final TextView playnum;

  private ItemPlayerDataBinding(@NonNull LinearLayout rootView, @NonNull TextView playLog,
      @NonNull TextView playcount, @NonNull TextView playnum) {
    this.rootView = rootView;
    this.playLog = playLog;
    this.playcount = playcount;
    this.playnum = playnum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlayerDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params; attaching stays manual so bind receives the item
    // root rather than the parent, which inflate would return if it attached.
    View root = inflater.inflate(R.layout.item_player_data, parent, false);
    if (attachToParent) {
      // A true attach flag requires a non-null parent, because addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerDataBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // Lookups run playLog, playcount, playnum. If playLog is present but playcount is not, control
    // leaves here with id set to R.id.playcount, and the message names that id even if playnum is
    // also missing.
    missingId: {
      id = R.id.playLog;
      TextView playLog = ViewBindings.findChildViewById(rootView, id);
      if (playLog == null) {
        break missingId;
      }

      id = R.id.playcount;
      TextView playcount = ViewBindings.findChildViewById(rootView, id);
      if (playcount == null) {
        break missingId;
      }

      id = R.id.playnum;
      TextView playnum = ViewBindings.findChildViewById(rootView, id);
      if (playnum == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups succeed; a root of another
      // type throws ClassCastException here.
      return new ItemPlayerDataBinding((LinearLayout) rootView, playLog, playcount, playnum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
