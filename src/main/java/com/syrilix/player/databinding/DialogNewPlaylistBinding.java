/*
 * Maps the dialog_new_playlist layout onto a cover-picking Button and a playlist-name EditText.
 * inflate builds the view tree and forwards the root to bind, which locates both views by id,
 * casts the root to LinearLayout, and returns a holder with final fields. If either view is
 * absent, bind throws a NullPointerException naming it rather than returning a partial binding.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class DialogNewPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPickCover;

  @NonNull
  public final EditText etPlaylistName;

  private DialogNewPlaylistBinding(@NonNull LinearLayout rootView, @NonNull Button btnPickCover,
      @NonNull EditText etPlaylistName) {
    this.rootView = rootView;
    this.btnPickCover = btnPickCover;
    this.etPlaylistName = etPlaylistName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root matching layout params. The
    // addView below attaches it only when asked, and needs a non-null parent in that case.
    View root = inflater.inflate(R.layout.dialog_new_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewPlaylistBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // btn_pick_cover is searched first. When it is missing, the break leaves id at
    // R.id.btn_pick_cover even if et_playlist_name is also absent.
    missingId: {
      id = R.id.btn_pick_cover;
      Button btnPickCover = ViewBindings.findChildViewById(rootView, id);
      if (btnPickCover == null) {
        break missingId;
      }

      id = R.id.et_playlist_name;
      EditText etPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (etPlaylistName == null) {
        break missingId;
      }

      return new DialogNewPlaylistBinding((LinearLayout) rootView, btnPickCover, etPlaylistName);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
