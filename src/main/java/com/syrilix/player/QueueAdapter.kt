/*
 * Shows a list of songs in a RecyclerView and highlights the row at currentIndex with a visible
 * indicator and the primary text color. A tap passes the row's song to onClick, and a long press
 * passes its position to onLongClick when one is given. Callers move the highlight with
 * updateCurrentIndex, which rebinds only the old and new rows, or swap in a whole new list and
 * index with updateData.
 */
package com.syrilix.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syrilix.player.databinding.ItemQueueBinding

class QueueAdapter(
    private var songs: List<Song>,
    private var currentIndex: Int,
    private val onClick: (Song) -> Unit,
    private val onLongClick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<QueueAdapter.QueueViewHolder>() {

    inner class QueueViewHolder(val binding: ItemQueueBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        val binding = ItemQueueBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return QueueViewHolder(binding)
    }

    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        val song = songs[position]
        holder.binding.tvSongName.text = song.title
        holder.binding.tvArtistName.text = song.artist

        // Both branches set the visibility and the color because a recycled holder keeps whatever
        // the last row it showed left behind.
        if (position == currentIndex) {
            holder.binding.viewIndicator.visibility = View.VISIBLE
            holder.binding.tvSongName.setTextColor(
                ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary)
            )
        } else {
            holder.binding.viewIndicator.visibility = View.GONE
            holder.binding.tvSongName.setTextColor(
                ContextCompat.getColor(holder.itemView.context, R.color.text_primary)
            )
        }

        holder.itemView.setOnClickListener { onClick(song) }
        // Returning false when there is no long-press handler leaves the long press unconsumed.
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(position)
            onLongClick != null
        }
    }

    override fun getItemCount(): Int = songs.size

    fun updateCurrentIndex(newIndex: Int) {
        val oldIndex = currentIndex
        currentIndex = newIndex
        // Rebinding only two rows is enough: moving from 2 to 5 redraws row 2 without the
        // highlight and row 5 with it.
        notifyItemChanged(oldIndex)
        notifyItemChanged(currentIndex)
    }

    fun updateData(newSongs: List<Song>, newIndex: Int) {
        songs = newSongs
        currentIndex = newIndex
        // The whole list is rebound because the old and new lists may differ in length and order.
        notifyDataSetChanged()
    }
}
