/*
 * Binds thirteen children of the fragment_player layout (album art, transport buttons, seek bar
 * and time and title texts) to final fields. inflate builds the tree and passes its root to bind.
 * bind looks each id up in a fixed order and constructs the binding only when all are present.
 * Unlike the other bindings, the root is typed as plain View and passed through uncast, so bind
 * accepts a root of any view type. The only failure in bind is a missing child, reported as a
 * NullPointerException with that id's resource name.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class FragmentPlayerBinding implements ViewBinding {
  /**
   * Typed View, so getRoot returns View, and callers that need a container type must cast it
   * themselves.
   */
  @NonNull
  private final View rootView;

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
   * Set from R.id.seek_bar and refers to the live widget, so listeners or progress set on it act
   * on the screen directly.
   */
  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvPlaybackSpeed;

  @NonNull
  public final TextView tvSongTitle;

  @NonNull
  public final TextView tvTotalTime;

  private FragmentPlayerBinding(@NonNull View rootView,
      @NonNull FrameLayout albumArtContainer, @NonNull ImageView ivAlbumArt,
      @NonNull ImageView ivNext, @NonNull ImageView ivPlayMode, @NonNull ImageView ivPlayPause,
      @NonNull ImageView ivPlaylist, @NonNull ImageView ivPrevious, @NonNull SeekBar seekBar,
      @NonNull TextView tvArtist, @NonNull TextView tvCurrentTime,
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
    this.seekBar = seekBar;
    this.tvArtist = tvArtist;
    this.tvCurrentTime = tvCurrentTime;
    this.tvPlaybackSpeed = tvPlaybackSpeed;
    this.tvSongTitle = tvSongTitle;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns this layout's root instead of the parent; the
    // parent only shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    if (attachToParent) {
      // Runs only for attachToParent true. A null parent then throws NullPointerException, so
      // attaching requires a container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id kept for the error message.
    int id;
    // id is updated before each lookup, so when several views are absent the earliest in this
    // order is reported. For example, if iv_next and tv_total_time both are missing, iv_next is
    // named.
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

      // rootView is passed as is, with no cast, so any root type the layout declares is accepted.
      return new FragmentPlayerBinding(rootView, albumArtContainer, ivAlbumArt, ivNext, ivPlayMode,
          ivPlayPause, ivPlaylist, ivPrevious, seekBar, tvArtist, tvCurrentTime, tvPlaybackSpeed,
          tvSongTitle, tvTotalTime);
    }
    // Maps the id to its package:type/entry name, such as one ending in :id/seek_bar. An id absent
    // from these resources makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
