/*
 * Shows playlists in a list that starts with one fixed add tile. getItemViewType marks position 0
 * as the tile, and onCreateViewHolder inflates the matching layout. onBindViewHolder shifts every
 * other position back by one to index playlists, so position 3 shows playlists[2]. Taps go to the
 * two callbacks given at construction, and updatePlaylists swaps in a whole new list.
 */
package com.syrilix.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syrilix.player.databinding.ItemPlaylistBinding

class PlaylistAdapter(
    private var playlists: List<Playlist>,
    private val onClick: (Playlist) -> Unit,
    private val onAddClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_ADD = 0
        private const val VIEW_TYPE_PLAYLIST = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ADD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_playlist, parent, false)
            AddViewHolder(view)
        } else {
            val binding = ItemPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            PlaylistViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AddViewHolder) {
            // The listener is set at bind time because the tile carries no data.
            holder.itemView.setOnClickListener { onAddClick() }
        } else if (holder is PlaylistViewHolder) {
            // Position 0 is the "add" item, so playlists start at 1
            val playlist = playlists[position - 1]
            holder.binding.tvPlaylistName.text = playlist.name
            // Counts every entry in songIds, duplicates included.
            holder.binding.tvSongCount.text = "${playlist.songIds.size} 首"

            // Without a cover path the default image is set directly, after clearing any load
            // still pending; otherwise a recycled view would show the previous playlist's cover.
            if (playlist.coverPath != null) {
                Glide.with(holder.itemView.context)
                    .load(playlist.coverPath)
                    .placeholder(R.drawable.ic_default_album)
                    .into(holder.binding.ivCover)
            } else {
                Glide.with(holder.itemView.context).clear(holder.binding.ivCover)
                holder.binding.ivCover.setImageResource(R.drawable.ic_default_album)
            }

            // Reset on each bind so a recycled row reports the playlist it now shows.
            holder.itemView.setOnClickListener { onClick(playlist) }
        }
    }

    /**
     * One more than the playlists for the add tile, so an empty list still shows 1 item.
     */
    override fun getItemCount(): Int = playlists.size + 1

    fun updatePlaylists(newPlaylists: List<Playlist>) {
        playlists = newPlaylists
        // Every row is rebound, since no difference between the old and new lists is computed.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_ADD else VIEW_TYPE_PLAYLIST
    }

    inner class AddViewHolder(view: View) : RecyclerView.ViewHolder(view)
    inner class PlaylistViewHolder(val binding: ItemPlaylistBinding) : RecyclerView.ViewHolder(binding.root)
}
