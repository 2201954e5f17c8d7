/*
 * Binds the views of the fragment_local_music layout to typed final fields, so callers reach them
 * without repeated lookups. Either inflate overload builds the view tree and hands its root to
 * bind. bind looks up fifteen children by id in a fixed order and constructs the binding only once
 * every one is found. The first missing id aborts with a NullPointerException that names it. Each
 * field is set once in the private constructor, and getRoot returns the same LinearLayout that
 * bind received.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class FragmentLocalMusicBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot as the ViewBinding
   * interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set from R.id.batch_toolbar. Like every public field here, it is non-null after bind and
   * refers to the live view object, so changes made through it show on screen.
   */
  @NonNull
  public final LinearLayout batchToolbar;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBatch;

  @NonNull
  public final ImageView ivBatchExit;

  @NonNull
  public final ImageView ivSettings;

  @NonNull
  public final RecyclerView rvPlaylists;

  @NonNull
  public final RecyclerView rvSongs;

  @NonNull
  public final TextView tvBatchAddPlaylist;

  @NonNull
  public final TextView tvBatchDelete;

  @NonNull
  public final TextView tvBatchHide;

  @NonNull
  public final TextView tvBatchPlayNext;

  @NonNull
  public final TextView tvPlaylistHeader;

  @NonNull
  public final TextView tvSelectAll;

  @NonNull
  public final TextView tvSelectedCount;

  /**
   * Uses the same R.id.tv_title constant as the play queue layout. bind searches only under this
   * rootView, so each binding resolves its own child.
   */
  @NonNull
  public final TextView tvTitle;

  /**
   * Private so instances come only from bind, which passes views it has already checked for null.
   */
  private FragmentLocalMusicBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout batchToolbar, @NonNull EditText etSearch, @NonNull ImageView ivBatch,
      @NonNull ImageView ivBatchExit, @NonNull ImageView ivSettings,
      @NonNull RecyclerView rvPlaylists, @NonNull RecyclerView rvSongs,
      @NonNull TextView tvBatchAddPlaylist, @NonNull TextView tvBatchDelete,
      @NonNull TextView tvBatchHide, @NonNull TextView tvBatchPlayNext,
      @NonNull TextView tvPlaylistHeader, @NonNull TextView tvSelectAll,
      @NonNull TextView tvSelectedCount, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.batchToolbar = batchToolbar;
    this.etSearch = etSearch;
    this.ivBatch = ivBatch;
    this.ivBatchExit = ivBatchExit;
    this.ivSettings = ivSettings;
    this.rvPlaylists = rvPlaylists;
    this.rvSongs = rvSongs;
    this.tvBatchAddPlaylist = tvBatchAddPlaylist;
    this.tvBatchDelete = tvBatchDelete;
    this.tvBatchHide = tvBatchHide;
    this.tvBatchPlayNext = tvBatchPlayNext;
    this.tvPlaylistHeader = tvPlaylistHeader;
    this.tvSelectAll = tvSelectAll;
    this.tvSelectedCount = tvSelectedCount;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLocalMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater ignores the root's layout_ attributes and attaches nothing;
    // the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLocalMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because with true inflate would return the parent
    // rather than the layout's own root. The parent is still passed so the root gets layout params
    // suited to it.
    View root = inflater.inflate(R.layout.fragment_local_music, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true. A null parent here throws NullPointerException,
      // so attaching needs a real container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLocalMusicBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id kept for the error message.
    int id;
    // Each lookup sets id first, so the error names the earliest absent view in this order. For
    // example, if both et_search and tv_title are absent, et_search is reported.
    missingId: {
      id = R.id.batch_toolbar;
      LinearLayout batchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (batchToolbar == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_batch;
      ImageView ivBatch = ViewBindings.findChildViewById(rootView, id);
      if (ivBatch == null) {
        break missingId;
      }

      id = R.id.iv_batch_exit;
      ImageView ivBatchExit = ViewBindings.findChildViewById(rootView, id);
      if (ivBatchExit == null) {
        break missingId;
      }

      id = R.id.iv_settings;
      ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivSettings == null) {
        break missingId;
      }

      id = R.id.rv_playlists;
      RecyclerView rvPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylists == null) {
        break missingId;
      }

      id = R.id.rv_songs;
      RecyclerView rvSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvSongs == null) {
        break missingId;
      }

      id = R.id.tv_batch_add_playlist;
      TextView tvBatchAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchAddPlaylist == null) {
        break missingId;
      }

      id = R.id.tv_batch_delete;
      TextView tvBatchDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchDelete == null) {
        break missingId;
      }

      id = R.id.tv_batch_hide;
      TextView tvBatchHide = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchHide == null) {
        break missingId;
      }

      id = R.id.tv_batch_play_next;
      TextView tvBatchPlayNext = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchPlayNext == null) {
        break missingId;
      }

      id = R.id.tv_playlist_header;
      TextView tvPlaylistHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistHeader == null) {
        break missingId;
      }

      id = R.id.tv_select_all;
      TextView tvSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectAll == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast runs only after all fifteen children are found. A root that is not a LinearLayout
      // then fails with ClassCastException rather than the missing-view message.
      return new FragmentLocalMusicBinding((LinearLayout) rootView, batchToolbar, etSearch,
          ivBatch, ivBatchExit, ivSettings, rvPlaylists, rvSongs, tvBatchAddPlaylist, tvBatchDelete,
          tvBatchHide, tvBatchPlayNext, tvPlaylistHeader, tvSelectAll, tvSelectedCount, tvTitle);
    }
    // Turns the numeric id into its package:type/entry name, such as one ending in :id/tv_title.
    // An id unknown to these resources makes getResourceName throw Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals a layout lacking a required view, not a null argument; no binding is built on this
    // path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
