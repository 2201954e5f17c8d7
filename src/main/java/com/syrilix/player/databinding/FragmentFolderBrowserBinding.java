/*
 * Gives typed access to the fragment_folder_browser layout: a RecyclerView for folders and a title
 * TextView. inflate builds the views and calls bind, which finds both by id, casts the root to
 * LinearLayout, and returns a holder of final references. The binding only holds the views; it
 * sets no adapter and no text.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class FragmentFolderBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvFolders;

  @NonNull
  public final TextView tvFolderTitle;

  private FragmentFolderBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvFolders, @NonNull TextView tvFolderTitle) {
    this.rootView = rootView;
    this.rvFolders = rvFolders;
    this.tvFolderTitle = tvFolderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFolderBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root is detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFolderBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params. The addView below attaches the root when
    // attachToParent is true, and fails there if parent is null.
    View root = inflater.inflate(R.layout.fragment_folder_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFolderBrowserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // rv_folders is searched before tv_folder_title, so if both are missing, the exception names
    // rv_folders.
    missingId: {
      id = R.id.rv_folders;
      RecyclerView rvFolders = ViewBindings.findChildViewById(rootView, id);
      if (rvFolders == null) {
        break missingId;
      }

      id = R.id.tv_folder_title;
      TextView tvFolderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderTitle == null) {
        break missingId;
      }

      // This cast is where a non-LinearLayout root would fail.
      return new FragmentFolderBrowserBinding((LinearLayout) rootView, rvFolders, tvFolderTitle);
    }
    // Only a break reaches here, with id holding the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
