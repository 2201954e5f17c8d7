/*
 * Holds the RecyclerView and title TextView of the fragment_play_queue layout. inflate creates the
 * tree and passes its root to bind. bind finds rv_queue and then tv_title, and builds the binding
 * only when both are present; otherwise it throws a NullPointerException naming the first missing
 * id.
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

public final class FragmentPlayQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvQueue;

  @NonNull
  public final TextView tvTitle;

  private FragmentPlayQueueBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvQueue,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.rvQueue = rvQueue;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the layout's root is returned; attaching, if asked for, happens on
    // the next lines.
    View root = inflater.inflate(R.layout.fragment_play_queue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayQueueBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.rv_queue;
      RecyclerView rvQueue = ViewBindings.findChildViewById(rootView, id);
      if (rvQueue == null) {
        break missingId;
      }

      // Shares R.id.tv_title with the local music layout. The lookup stays under this rootView, so
      // the two never clash.
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Cast happens only after both views are found. A root that is not a LinearLayout fails with
      // ClassCastException.
      return new FragmentPlayQueueBinding((LinearLayout) rootView, rvQueue, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
