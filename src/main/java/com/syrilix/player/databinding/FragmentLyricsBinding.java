/*
 * Holds the ScrollView and TextView of the fragment_lyrics layout in final fields. inflate builds
 * the tree and passes its root to bind, which looks up scroll_lyrics and then tv_lyrics. The
 * binding is built only if both exist; otherwise bind throws a NullPointerException carrying the
 * resource name of the first missing id.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class FragmentLyricsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ScrollView scrollLyrics;

  @NonNull
  public final TextView tvLyrics;

  private FragmentLyricsBinding(@NonNull FrameLayout rootView, @NonNull ScrollView scrollLyrics,
      @NonNull TextView tvLyrics) {
    this.rootView = rootView;
    this.scrollLyrics = scrollLyrics;
    this.tvLyrics = tvLyrics;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLyricsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLyricsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that the layout's root, not the parent, comes back; the parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.fragment_lyrics, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLyricsBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.scroll_lyrics;
      ScrollView scrollLyrics = ViewBindings.findChildViewById(rootView, id);
      if (scrollLyrics == null) {
        break missingId;
      }

      id = R.id.tv_lyrics;
      TextView tvLyrics = ViewBindings.findChildViewById(rootView, id);
      if (tvLyrics == null) {
        break missingId;
      }

      // The cast to FrameLayout comes after both lookups succeed. A root of another type throws
      // ClassCastException.
      return new FragmentLyricsBinding((FrameLayout) rootView, scrollLyrics, tvLyrics);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
