/*
 * Gives typed access to four views of the dialog_batch_select layout: the selected-count text and
 * the select-all, delete and add-to-playlist icons. inflate builds the tree and passes its root to
 * bind, which finds each view by id, casts the root to LinearLayout, and returns a holder with
 * final fields. A missing view stops bind with an exception, so a layout change that drops or
 * renames one of these ids shows up as soon as the binding is created.
 */
package com.syrilix.player.databinding;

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

import com.syrilix.player.R;

public final class DialogBatchSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAddToPlaylist;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivSelectAll;

  @NonNull
  public final TextView tvSelectedCount;

  private DialogBatchSelectBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivAddToPlaylist, @NonNull ImageView ivDelete,
      @NonNull ImageView ivSelectAll, @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.ivAddToPlaylist = ivAddToPlaylist;
    this.ivDelete = ivDelete;
    this.ivSelectAll = ivSelectAll;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBatchSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // This form takes no parent, so the root is created detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBatchSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. When attachToParent is true, the following
    // addView does it, and that call fails if parent is null.
    View root = inflater.inflate(R.layout.dialog_batch_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBatchSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order add-to-playlist, delete, select-all, selected-count. The first null
    // breaks out with id still set to that view's id.
    missingId: {
      id = R.id.iv_add_to_playlist;
      ImageView ivAddToPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (ivAddToPlaylist == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_select_all;
      ImageView ivSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectAll == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout.
      return new DialogBatchSelectBinding((LinearLayout) rootView, ivAddToPlaylist, ivDelete,
          ivSelectAll, tvSelectedCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if iv_delete is absent, id holds R.id.iv_delete at the break, and the message names
    // that resource.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
