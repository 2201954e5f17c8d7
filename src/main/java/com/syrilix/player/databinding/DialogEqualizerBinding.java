/*
 * Binds the dialog_equalizer layout to typed fields: a LinearLayout for the bands and a preset
 * Spinner, both required. inflate creates the views and calls bind, which resolves the two ids in
 * turn and fails fast with the missing view's resource name. The holder keeps references only; it
 * neither fills the band container nor sets up the spinner.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class DialogEqualizerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llBandsContainer;

  @NonNull
  public final Spinner spinnerPreset;

  private DialogEqualizerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llBandsContainer, @NonNull Spinner spinnerPreset) {
    this.rootView = rootView;
    this.llBandsContainer = llBandsContainer;
    this.spinnerPreset = spinnerPreset;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEqualizerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEqualizerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. Attaching happens below when attachToParent is true, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_equalizer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEqualizerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // ll_bands_container is checked before spinner_preset, so if both are missing, the message
    // reports ll_bands_container.
    missingId: {
      id = R.id.ll_bands_container;
      LinearLayout llBandsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llBandsContainer == null) {
        break missingId;
      }

      id = R.id.spinner_preset;
      Spinner spinnerPreset = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPreset == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogEqualizerBinding((LinearLayout) rootView, llBandsContainer, spinnerPreset);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
