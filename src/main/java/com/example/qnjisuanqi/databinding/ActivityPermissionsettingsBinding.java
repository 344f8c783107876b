/*
 * Binds the activity_permissionsettings layout to typed fields. inflate creates the layout and
 * hands it to bind. bind looks up seven required child views by id, and the root must be a
 * LinearLayout. If any view is missing, bind throws a NullPointerException naming the missing
 * resource instead of returning a partial binding.
 */
package com.example.qnjisuanqi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.qnjisuanqi.R;

public final class ActivityPermissionsettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final LinearLayout llP;

  @NonNull
  public final LinearLayout llP1;

  @NonNull
  public final LinearLayout llP2;

  @NonNull
  public final LinearLayout llP3;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout unlock;

  /**
   * Private, so instances come only from bind, which has already checked every view.
   */
  private ActivityPermissionsettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
      @NonNull LinearLayout llP, @NonNull LinearLayout llP1, @NonNull LinearLayout llP2,
      @NonNull LinearLayout llP3, @NonNull TextView status, @NonNull LinearLayout unlock) {
    this.rootView = rootView;
    this.back = back;
    this.llP = llP;
    this.llP1 = llP1;
    this.llP2 = llP2;
    this.llP3 = llP3;
    this.status = status;
    this.unlock = unlock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionsettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionsettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false and added by hand afterwards, so root is
    // always the inflated layout and not the parent. When attachToParent is true, parent must not
    // be null.
    View root = inflater.inflate(R.layout.activity_permissionsettings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionsettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup. When a break leaves the block, id still holds the view
    // that was not found, and the error message after the block uses it.
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.ll_p;
      LinearLayout llP = ViewBindings.findChildViewById(rootView, id);
      if (llP == null) {
        break missingId;
      }

      id = R.id.ll_p_1;
      LinearLayout llP1 = ViewBindings.findChildViewById(rootView, id);
      if (llP1 == null) {
        break missingId;
      }

      id = R.id.ll_p_2;
      LinearLayout llP2 = ViewBindings.findChildViewById(rootView, id);
      if (llP2 == null) {
        break missingId;
      }

      id = R.id.ll_p_3;
      LinearLayout llP3 = ViewBindings.findChildViewById(rootView, id);
      if (llP3 == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.unlock;
      LinearLayout unlock = ViewBindings.findChildViewById(rootView, id);
      if (unlock == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout. Any other root type throws
      // ClassCastException here.
      return new ActivityPermissionsettingsBinding((LinearLayout) rootView, back, llP, llP1, llP2,
          llP3, status, unlock);
    }
    // getResourceName turns the numeric id into its "package:type/name" form for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
