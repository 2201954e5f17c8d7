/*
 * Binds fifteen children of the fragment_player_car layout to final fields. It uses the same
 * thirteen ids and field names as the player binding, plus scroll_car_lyrics and tv_car_lyrics for
 * lyrics text. inflate builds the tree and passes its root to bind, which checks every id in a
 * fixed order. It constructs the binding only when all are found, then casts the root to
 * LinearLayout. The first missing id raises a NullPointerException with its resource name, and a
 * root of another type raises ClassCastException.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class FragmentPlayerCarBinding implements ViewBinding {
  /**
   * Unlike the player binding's View root, this is a LinearLayout, so getRoot needs no cast by
   * callers.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout albumArtContainer;

  @NonNull
  public final ImageView ivAlbumArt;

  @NonNull
  public final ImageView ivNext;

  @NonNull
  public final ImageView ivPlayMode;

  @NonNull
  public final ImageView ivPlayPause;

  @NonNull
  public final ImageView ivPlaylist;

  @NonNull
  public final ImageView ivPrevious;

  /**
   * Set from R.id.scroll_car_lyrics; it has no counterpart in the player binding, so code written
   * against both must treat it as extra.
   */
  @NonNull
  public final ScrollView scrollCarLyrics;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvArtist;

  /**
   * Set from R.id.tv_car_lyrics, the second view that only this layout provides.
   */
  @NonNull
  public final TextView tvCarLyrics;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvPlaybackSpeed;

  @NonNull
  public final TextView tvSongTitle;

  @NonNull
  public final TextView tvTotalTime;

  private FragmentPlayerCarBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout albumArtContainer, @NonNull ImageView ivAlbumArt,
      @NonNull ImageView ivNext, @NonNull ImageView ivPlayMode, @NonNull ImageView ivPlayPause,
      @NonNull ImageView ivPlaylist, @NonNull ImageView ivPrevious,
      @NonNull ScrollView scrollCarLyrics, @NonNull SeekBar seekBar, @NonNull TextView tvArtist,
      @NonNull TextView tvCarLyrics, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvPlaybackSpeed, @NonNull TextView tvSongTitle,
      @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.albumArtContainer = albumArtContainer;
    this.ivAlbumArt = ivAlbumArt;
    this.ivNext = ivNext;
    this.ivPlayMode = ivPlayMode;
    this.ivPlayPause = ivPlayPause;
    this.ivPlaylist = ivPlaylist;
    this.ivPrevious = ivPrevious;
    this.scrollCarLyrics = scrollCarLyrics;
    this.seekBar = seekBar;
    this.tvArtist = tvArtist;
    this.tvCarLyrics = tvCarLyrics;
    this.tvCurrentTime = tvCurrentTime;
    this.tvPlaybackSpeed = tvPlaybackSpeed;
    this.tvSongTitle = tvSongTitle;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerCarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerCarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the layout's own root is returned; the parent, if any, only provides
    // layout params.
    View root = inflater.inflate(R.layout.fragment_player_car, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true. A null parent here throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerCarBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id kept for the error message.
    int id;
    // Lookups follow field order and each sets id first, so the earliest absent view is named. For
    // example, if scroll_car_lyrics and tv_car_lyrics are both missing, scroll_car_lyrics is
    // reported.
    missingId: {
      id = R.id.album_art_container;
      FrameLayout albumArtContainer = ViewBindings.findChildViewById(rootView, id);
      if (albumArtContainer == null) {
        break missingId;
      }

      id = R.id.iv_album_art;
      ImageView ivAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbumArt == null) {
        break missingId;
      }

      id = R.id.iv_next;
      ImageView ivNext = ViewBindings.findChildViewById(rootView, id);
      if (ivNext == null) {
        break missingId;
      }

      id = R.id.iv_play_mode;
      ImageView ivPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayMode == null) {
        break missingId;
      }

      id = R.id.iv_play_pause;
      ImageView ivPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayPause == null) {
        break missingId;
      }

      id = R.id.iv_playlist;
      ImageView ivPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (ivPlaylist == null) {
        break missingId;
      }

      id = R.id.iv_previous;
      ImageView ivPrevious = ViewBindings.findChildViewById(rootView, id);
      if (ivPrevious == null) {
        break missingId;
      }

      id = R.id.scroll_car_lyrics;
      ScrollView scrollCarLyrics = ViewBindings.findChildViewById(rootView, id);
      if (scrollCarLyrics == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tv_artist;
      TextView tvArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvArtist == null) {
        break missingId;
      }

      id = R.id.tv_car_lyrics;
      TextView tvCarLyrics = ViewBindings.findChildViewById(rootView, id);
      if (tvCarLyrics == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_playback_speed;
      TextView tvPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.tv_song_title;
      TextView tvSongTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSongTitle == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // The cast comes after all fifteen lookups succeed, so a wrong root type surfaces only when
      // the layout is otherwise complete.
      return new FragmentPlayerCarBinding((LinearLayout) rootView, albumArtContainer, ivAlbumArt,
          ivNext, ivPlayMode, ivPlayPause, ivPlaylist, ivPrevious, scrollCarLyrics, seekBar,
          tvArtist, tvCarLyrics, tvCurrentTime, tvPlaybackSpeed, tvSongTitle, tvTotalTime);
    }
    // Converts the id to a package:type/entry name, such as one ending in :id/tv_car_lyrics. An id
    // unknown to these resources makes getResourceName throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is built on this path; the exception marks a layout missing a required view, not
    // a null argument.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
