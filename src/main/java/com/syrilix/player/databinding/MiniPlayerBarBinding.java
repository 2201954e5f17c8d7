/*
 * Wraps the mini player bar layout, holding its album art image and song name text as final
 * fields. Both inflate overloads pass through bind, which finds each child by id and builds the
 * binding through the private constructor. A missing child makes bind throw, naming the first id
 * not found, so a binding always holds both views.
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

public final class MiniPlayerBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMiniAlbumArt;

  @NonNull
  public final TextView tvMiniSongName;

  private MiniPlayerBarBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivMiniAlbumArt,
      @NonNull TextView tvMiniSongName) {
    this.rootView = rootView;
    this.ivMiniAlbumArt = ivMiniAlbumArt;
    this.tvMiniSongName = tvMiniSongName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MiniPlayerBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MiniPlayerBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; parent only sizes it, and a true
    // attachToParent adds it afterward, which needs a non-null parent.
    View root = inflater.inflate(R.layout.mini_player_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MiniPlayerBarBinding bind(@NonNull View rootView) {
    // Tracks the id of the first missing view for the error message.
    int id;
    // A null lookup breaks out here with id left at the missing view; if iv_mini_album_art is
    // absent, the song name lookup never runs.
    missingId: {
      id = R.id.iv_mini_album_art;
      ImageView ivMiniAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (ivMiniAlbumArt == null) {
        break missingId;
      }

      id = R.id.tv_mini_song_name;
      TextView tvMiniSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvMiniSongName == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout.
      return new MiniPlayerBarBinding((LinearLayout) rootView, ivMiniAlbumArt, tvMiniSongName);
    }
    // Only reached after a failed lookup, so id holds a real resource id whose name labels the
    // error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
