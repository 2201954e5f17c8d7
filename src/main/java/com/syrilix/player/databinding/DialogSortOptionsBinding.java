/*
 * Binds the dialog_sort_options layout: a RadioGroup plus six RadioButtons with ids for name
 * ascending and descending, duration ascending and descending, artist ascending and album
 * ascending. inflate produces the view tree and passes its root to bind. bind looks up all seven
 * ids one after another, casts the root to LinearLayout, and returns a holder of final references.
 * The first id that cannot be found aborts bind with an exception carrying its resource name, so
 * no partly filled binding is returned.
 */
package com.syrilix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrilix.player.R;

public final class DialogSortOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton rbAlbumAsc;

  @NonNull
  public final RadioButton rbArtistAsc;

  @NonNull
  public final RadioButton rbDurationAsc;

  @NonNull
  public final RadioButton rbDurationDesc;

  @NonNull
  public final RadioButton rbNameAsc;

  @NonNull
  public final RadioButton rbNameDesc;

  @NonNull
  public final RadioGroup rgSortOptions;

  private DialogSortOptionsBinding(@NonNull LinearLayout rootView, @NonNull RadioButton rbAlbumAsc,
      @NonNull RadioButton rbArtistAsc, @NonNull RadioButton rbDurationAsc,
      @NonNull RadioButton rbDurationDesc, @NonNull RadioButton rbNameAsc,
      @NonNull RadioButton rbNameDesc, @NonNull RadioGroup rgSortOptions) {
    this.rootView = rootView;
    this.rbAlbumAsc = rbAlbumAsc;
    this.rbArtistAsc = rbArtistAsc;
    this.rbDurationAsc = rbDurationAsc;
    this.rbDurationDesc = rbDurationDesc;
    this.rbNameAsc = rbNameAsc;
    this.rbNameDesc = rbNameDesc;
    this.rgSortOptions = rgSortOptions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSortOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSortOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false yields matching layout params. The addView
    // below attaches the root only when asked, and parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_sort_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSortOptionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go in alphabetical id order: album, artist, duration asc, duration desc, name asc,
    // name desc, then the group. The first failure decides which name the exception shows.
    missingId: {
      id = R.id.rb_album_asc;
      RadioButton rbAlbumAsc = ViewBindings.findChildViewById(rootView, id);
      if (rbAlbumAsc == null) {
        break missingId;
      }

      id = R.id.rb_artist_asc;
      RadioButton rbArtistAsc = ViewBindings.findChildViewById(rootView, id);
      if (rbArtistAsc == null) {
        break missingId;
      }

      id = R.id.rb_duration_asc;
      RadioButton rbDurationAsc = ViewBindings.findChildViewById(rootView, id);
      if (rbDurationAsc == null) {
        break missingId;
      }

      id = R.id.rb_duration_desc;
      RadioButton rbDurationDesc = ViewBindings.findChildViewById(rootView, id);
      if (rbDurationDesc == null) {
        break missingId;
      }

      id = R.id.rb_name_asc;
      RadioButton rbNameAsc = ViewBindings.findChildViewById(rootView, id);
      if (rbNameAsc == null) {
        break missingId;
      }

      id = R.id.rb_name_desc;
      RadioButton rbNameDesc = ViewBindings.findChildViewById(rootView, id);
      if (rbNameDesc == null) {
        break missingId;
      }

      id = R.id.rg_sort_options;
      RadioGroup rgSortOptions = ViewBindings.findChildViewById(rootView, id);
      if (rgSortOptions == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the layout root is not a LinearLayout.
      return new DialogSortOptionsBinding((LinearLayout) rootView, rbAlbumAsc, rbArtistAsc,
          rbDurationAsc, rbDurationDesc, rbNameAsc, rbNameDesc, rgSortOptions);
    }
    // Example: with rb_name_desc missing, the first five lookups succeed, id is R.id.rb_name_desc
    // at the break, and its name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
