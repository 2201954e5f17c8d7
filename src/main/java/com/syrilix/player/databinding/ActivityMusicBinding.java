/*
 * Holds typed references to the views of the activity_music layout. inflate builds the view tree
 * from a LayoutInflater and passes its root to bind, which looks up each required child by id,
 * wraps the mini player bar in its own binding, and returns one instance whose fields are final.
 * getRoot and rootLayout return the same FrameLayout. Call inflate or bind once per view tree and
 * keep the returned instance for as long as those views live.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class ActivityMusicBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final MiniPlayerBarBinding miniPlayerBar;

  @NonNull
  public final FrameLayout miniPlayerContainer;

  /**
   * This is the same object as rootView, taken by casting the root in bind, so code using either
   * field sees one FrameLayout.
   */
  @NonNull
  public final FrameLayout rootLayout;

  private ActivityMusicBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull MiniPlayerBarBinding miniPlayerBar,
      @NonNull FrameLayout miniPlayerContainer, @NonNull FrameLayout rootLayout) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.miniPlayerBar = miniPlayerBar;
    this.miniPlayerContainer = miniPlayerContainer;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent without adding
    // the view. The addView below does the attaching, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMusicBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching. When one fails, the break leaves id naming the
    // first missing view, checked in the order fragment_container, mini_player_bar,
    // mini_player_container.
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.mini_player_bar;
      View miniPlayerBar = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerBar == null) {
        break missingId;
      }
      // The nested binding does its own lookups inside the mini player bar view.
      MiniPlayerBarBinding binding_miniPlayerBar = MiniPlayerBarBinding.bind(miniPlayerBar);

      id = R.id.mini_player_container;
      FrameLayout miniPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerContainer == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type fails here with a
      // ClassCastException.
      FrameLayout rootLayout = (FrameLayout) rootView;

      return new ActivityMusicBinding((FrameLayout) rootView, fragmentContainer, binding_miniPlayerBar,
          miniPlayerContainer, rootLayout);
    }
    // Reached only through a break: the resource name of the last id tried becomes the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
