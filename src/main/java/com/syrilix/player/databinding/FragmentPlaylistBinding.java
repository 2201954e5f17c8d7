package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

/**
 * Holds the playlist header (cover, name, count, edit and delete buttons) and the song list of
 * R.layout.fragment_playlist; every field is non-null after bind.
 */
public final class FragmentPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivDeletePlaylist;

  @NonNull
  public final ImageView ivEditPlaylist;

  @NonNull
  public final RecyclerView rvSongs;

  @NonNull
  public final TextView tvPlaylistName;

  @NonNull
  public final TextView tvSongCount;

  private FragmentPlaylistBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCover,
      @NonNull ImageView ivDeletePlaylist, @NonNull ImageView ivEditPlaylist,
      @NonNull RecyclerView rvSongs, @NonNull TextView tvPlaylistName,
      @NonNull TextView tvSongCount) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.ivDeletePlaylist = ivDeletePlaylist;
    this.ivEditPlaylist = ivEditPlaylist;
    this.rvSongs = rvSongs;
    this.tvPlaylistName = tvPlaylistName;
    this.tvSongCount = tvSongCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; attaching, if requested, follows as a separate step.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    // A null parent with attachToParent true throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // Tracks the id of the first missing view for the error message.
    int id;
    // The first id not found ends the lookups and is the one named in the exception.
    missingId: {
      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_delete_playlist;
      ImageView ivDeletePlaylist = ViewBindings.findChildViewById(rootView, id);
      if (ivDeletePlaylist == null) {
        break missingId;
      }

      id = R.id.iv_edit_playlist;
      ImageView ivEditPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (ivEditPlaylist == null) {
        break missingId;
      }

      id = R.id.rv_songs;
      RecyclerView rvSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvSongs == null) {
        break missingId;
      }

      id = R.id.tv_playlist_name;
      TextView tvPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistName == null) {
        break missingId;
      }

      id = R.id.tv_song_count;
      TextView tvSongCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSongCount == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new FragmentPlaylistBinding((LinearLayout) rootView, ivCover, ivDeletePlaylist,
          ivEditPlaylist, rvSongs, tvPlaylistName, tvSongCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
