/*
 * Holds the views of the dialog_sleep_timer layout: a RadioGroup and five RadioButtons whose ids
 * end in 15, 30, 45, 60 and off. inflate creates the views and hands the root to bind, which
 * resolves all six ids in a fixed order and builds a holder only when every one is found. The
 * holder stores the views and reads no checked state.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class DialogSleepTimerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton rbTimer15;

  @NonNull
  public final RadioButton rbTimer30;

  @NonNull
  public final RadioButton rbTimer45;

  @NonNull
  public final RadioButton rbTimer60;

  @NonNull
  public final RadioButton rbTimerOff;

  @NonNull
  public final RadioGroup rgTimerOptions;

  private DialogSleepTimerBinding(@NonNull LinearLayout rootView, @NonNull RadioButton rbTimer15,
      @NonNull RadioButton rbTimer30, @NonNull RadioButton rbTimer45, @NonNull RadioButton rbTimer60,
      @NonNull RadioButton rbTimerOff, @NonNull RadioGroup rgTimerOptions) {
    this.rootView = rootView;
    this.rbTimer15 = rbTimer15;
    this.rbTimer30 = rbTimer30;
    this.rbTimer45 = rbTimer45;
    this.rbTimer60 = rbTimer60;
    this.rbTimerOff = rbTimerOff;
    this.rgTimerOptions = rgTimerOptions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSleepTimerBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached root without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSleepTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by the addView below, not by the inflater, so passing true with a
    // null parent fails there.
    View root = inflater.inflate(R.layout.dialog_sleep_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSleepTimerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The buttons are looked up before their group, so a layout missing both rb_timer_45 and
    // rg_timer_options reports rb_timer_45.
    missingId: {
      id = R.id.rb_timer_15;
      RadioButton rbTimer15 = ViewBindings.findChildViewById(rootView, id);
      if (rbTimer15 == null) {
        break missingId;
      }

      id = R.id.rb_timer_30;
      RadioButton rbTimer30 = ViewBindings.findChildViewById(rootView, id);
      if (rbTimer30 == null) {
        break missingId;
      }

      id = R.id.rb_timer_45;
      RadioButton rbTimer45 = ViewBindings.findChildViewById(rootView, id);
      if (rbTimer45 == null) {
        break missingId;
      }

      id = R.id.rb_timer_60;
      RadioButton rbTimer60 = ViewBindings.findChildViewById(rootView, id);
      if (rbTimer60 == null) {
        break missingId;
      }

      id = R.id.rb_timer_off;
      RadioButton rbTimerOff = ViewBindings.findChildViewById(rootView, id);
      if (rbTimerOff == null) {
        break missingId;
      }

      id = R.id.rg_timer_options;
      RadioGroup rgTimerOptions = ViewBindings.findChildViewById(rootView, id);
      if (rgTimerOptions == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout.
      return new DialogSleepTimerBinding((LinearLayout) rootView, rbTimer15, rbTimer30, rbTimer45,
          rbTimer60, rbTimerOff, rgTimerOptions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is "Missing required view with ID: " followed by the full resource name of the
    // id that failed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
