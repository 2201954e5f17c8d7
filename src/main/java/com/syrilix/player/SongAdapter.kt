/*
 * Binds a list of Song records to RecyclerView rows and switches between two modes. In normal mode
 * a tap plays through onClick, and a long-press or the row button opens a dialog. In batch mode
 * taps only toggle IDs in a selection set. The optional callbacks let each host screen decide
 * which actions it supports; for play-next, list removal and local deletion, a null callback makes
 * the dialog show a toast instead. Selection lives in selectedIds, keyed by song id rather than
 * position, so updateSongs prunes it against the new list, and each change reports the count
 * through onBatchSelectionChanged before redrawing all rows.
 */
package com.syrilix.player

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syrilix.player.databinding.ItemSongBinding

class SongAdapter(
    private var songs: List<Song>,
    private val onClick: (Song) -> Unit,
    private val onRemoveFromList: ((Song) -> Unit)? = null,
    private val onMoveToPlaylist: ((Song) -> Unit)? = null,
    private val onAddedToPlaylist: ((Song) -> Unit)? = null,
    private val onDeleteLocally: ((Song) -> Unit)? = null,
    private val onPlayNext: ((Song) -> Unit)? = null,
    private val onBatchSelectionChanged: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<SongAdapter.SongViewHolder>() {

    // 批量模式状态
    var isBatchMode: Boolean = false
        set(value) {
            // Only a real change acts, so assigning the same value doesn't rebind every row;
            // leaving batch mode drops the selection and reports a count of 0.
            if (field != value) {
                field = value
                if (!value) {
                    selectedIds.clear()
                    onBatchSelectionChanged?.invoke(0)
                }
                // Every row must rebind, because each row's checkbox visibility, background and
                // click listeners depend on the mode.
                notifyDataSetChanged()
            }
        }

    // 选中的歌曲 ID 集合
    private val selectedIds = mutableSetOf<Long>()

    /**
     * Holds the inflated row binding so onBindViewHolder can reach the views directly.
     */
    inner class SongViewHolder(val binding: ItemSongBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val binding = ItemSongBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SongViewHolder(binding)
    }

    /**
     * Rows are recycled, so each branch sets visibility, background and listeners; leaving one
     * unset would carry state over from the song this holder showed before.
     */
    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = songs[position]
        holder.binding.tvSongName.text = song.title
        holder.binding.tvArtistName.text = song.artist

        // Glide loads asynchronously and shows the default art until it is done; the else branch
        // sets the default directly so a recycled row doesn't keep the previous song's image.
        if (song.albumArtPath != null) {
            Glide.with(holder.itemView.context)
                .load(song.albumArtPath)
                .placeholder(R.drawable.ic_default_album)
                .into(holder.binding.ivAlbumArt)
        } else {
            holder.binding.ivAlbumArt.setImageResource(R.drawable.ic_default_album)
        }

        // Selection is looked up by id, so it follows the song even if its position changes.
        val isSelected = selectedIds.contains(song.id)

        if (isBatchMode) {
            // 显示选择框，隐藏添加到歌单按钮
            holder.binding.cbSelect.visibility = View.VISIBLE
            holder.binding.ivAddToPlaylist.visibility = View.GONE
            holder.binding.cbSelect.isChecked = isSelected
            // Colour 0 is fully transparent, which clears the highlight when the row is
            // unselected.
            holder.itemView.setBackgroundColor(
                if (isSelected) 
                    ContextCompat.getColor(holder.itemView.context, R.color.batch_selected_bg)
                else 0
            )
            // In batch mode both tap and long-press toggle, and returning true consumes the
            // long-press so no click follows it.
            holder.itemView.setOnClickListener { toggleSelection(song.id) }
            holder.itemView.setOnLongClickListener { toggleSelection(song.id); true }
            // The checkbox needs its own listener because it takes its own taps; its checked state
            // is reset from selectedIds on the next rebind.
            holder.binding.cbSelect.setOnClickListener { toggleSelection(song.id) }
        } else {
            // 隐藏选择框，显示添加到歌单按钮
            holder.binding.cbSelect.visibility = View.GONE
            holder.binding.ivAddToPlaylist.visibility = View.VISIBLE
            // 恢复默认背景
            val outValue = TypedValue()
            // Resolves the theme's selectable background to restore the look that batch mode's
            // setBackgroundColor replaced.
            holder.itemView.context.theme.resolveAttribute(
                androidx.appcompat.R.attr.selectableItemBackground, outValue, true
            )
            // A resourceId of 0 means the attribute didn't resolve to a resource, so the
            // background is cleared rather than set to an invalid id.
            if (outValue.resourceId != 0) {
                holder.itemView.setBackgroundResource(outValue.resourceId)
            } else {
                holder.itemView.background = null
            }
            holder.itemView.setOnClickListener { onClick(song) }
            holder.binding.ivAddToPlaylist.setOnClickListener { view ->
                showAddToPlaylistDialog(view, song)
            }
            // 长按弹出上下文菜单
            holder.itemView.setOnLongClickListener { view ->
                showContextMenuDialog(holder.itemView, song)
                // Consuming the long-press keeps the row's click listener from also starting
                // playback.
                true
            }
        }
    }

    // 长按上下文菜单
    private fun showContextMenuDialog(anchorView: View, song: Song) {
        // The anchor view only supplies the Context for dialogs and toasts.
        val context = anchorView.context
        // The when below matches options by index, so reordering this array requires renumbering
        // its branches.
        val options = arrayOf(
            "下一首播放",
            "从列表里删除",
            "在本地中删除",
            "移动到歌单"
        )
        AlertDialog.Builder(context)
            .setTitle(song.title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        // 下一首播放
                        if (onPlayNext != null) {
                            onPlayNext.invoke(song)
                        } else {
                            Toast.makeText(context, "当前列表不支持此操作", Toast.LENGTH_SHORT).show()
                        }
                    }
                    1 -> {
                        // 从列表里删除
                        if (onRemoveFromList != null) {
                            onRemoveFromList.invoke(song)
                        } else {
                            Toast.makeText(context, "当前列表不支持此操作", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Local deletion goes through a confirmation first; onDeleteLocally is only
                    // called from that dialog's positive button.
                    2 -> {
                        // 在本地中删除
                        showDeleteLocalConfirmDialog(anchorView, song)
                    }
                    // This option is offered even when onMoveToPlaylist is null, since the
                    // playlist add still happens and only the notification is skipped.
                    3 -> {
                        // 移动到歌单
                        showMoveToPlaylistDialog(anchorView, song)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 本地删除确认
    private fun showDeleteLocalConfirmDialog(anchorView: View, song: Song) {
        val context = anchorView.context
        AlertDialog.Builder(context)
            .setTitle("确认删除")
            .setMessage("确定要从本地存储中永久删除「${song.title}」吗？\n此操作不可撤销。")
            .setPositiveButton("删除") { _, _ ->
                if (onDeleteLocally != null) {
                    onDeleteLocally.invoke(song)
                } else {
                    Toast.makeText(context, "删除功能暂不可用", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 移动到歌单对话框（长按操作）
    private fun showMoveToPlaylistDialog(anchorView: View, song: Song) {
        val context = anchorView.context
        // Playlists are reloaded on each open, so the names and the membership check reflect what
        // is currently stored.
        val playlists = MusicStore.loadPlaylists(context)

        if (playlists.isEmpty()) {
            Toast.makeText(context, "暂无歌单，请先创建一个歌单", Toast.LENGTH_SHORT).show()
            // With no playlists there is nothing to choose, so no dialog is built.
            return
        }

        // The names array shares indices with playlists, so which from setItems indexes straight
        // back into playlists.
        val playlistNames = playlists.map { it.name }.toTypedArray()

        AlertDialog.Builder(context)
            .setTitle("移动到歌单")
            .setItems(playlistNames) { dialog, which ->
                val selectedPlaylist = playlists[which]

                // 检查是否已经在歌单中
                if (selectedPlaylist.songIds.contains(song.id)) {
                    // A duplicate is reported and not added again, and onMoveToPlaylist is not
                    // called, so the host leaves the song where it is.
                    Toast.makeText(context, "该歌曲已在歌单「${selectedPlaylist.name}」中", Toast.LENGTH_SHORT).show()
                } else {
                    // This only adds the id to the target playlist; any removal from the current
                    // list is left to the onMoveToPlaylist callback.
                    MusicStore.addSongToPlaylist(context, selectedPlaylist.id, song.id)
                    Toast.makeText(
                        context,
                        "已移动到歌单「${selectedPlaylist.name}」",
                        Toast.LENGTH_SHORT
                    ).show()
                    // 通知外部歌曲被移走
                    onMoveToPlaylist?.invoke(song)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Follows the same flow as the move dialog but is opened from the row's button; it differs
     * only in title, toast text and which callback is notified.
     */
    private fun showAddToPlaylistDialog(anchorView: View, song: Song) {
        val context = anchorView.context
        val playlists = MusicStore.loadPlaylists(context)

        if (playlists.isEmpty()) {
            Toast.makeText(context, "暂无歌单，请先创建一个歌单", Toast.LENGTH_SHORT).show()
            return
        }

        val playlistNames = playlists.map { it.name }.toTypedArray()

        AlertDialog.Builder(context)
            .setTitle("添加到歌单")
            .setItems(playlistNames) { dialog, which ->
                val selectedPlaylist = playlists[which]

                // 检查是否已经在歌单中
                if (selectedPlaylist.songIds.contains(song.id)) {
                    Toast.makeText(context, "该歌曲已在歌单「${selectedPlaylist.name}」中", Toast.LENGTH_SHORT).show()
                } else {
                    MusicStore.addSongToPlaylist(context, selectedPlaylist.id, song.id)
                    Toast.makeText(
                        context,
                        "已添加到歌单「${selectedPlaylist.name}」",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Called only after a new add, never for a duplicate.
                    onAddedToPlaylist?.invoke(song)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun getItemCount(): Int = songs.size

    /**
     * Replaces the backing list wholesale; in batch mode, selected IDs missing from it are
     * dropped. For example, selection {3,7} with new ids {1,3} becomes {3}, and the callback
     * receives 1.
     */
    fun updateSongs(newSongs: List<Song>) {
        songs = newSongs
        // Clean up selection: only keep IDs that still exist
        if (isBatchMode) {
            val newIds = newSongs.map { it.id }.toSet()
            selectedIds.retainAll(newIds)
            onBatchSelectionChanged?.invoke(selectedIds.size)
        }
        // Full refresh, because no difference between the old and new lists is computed.
        notifyDataSetChanged()
    }

    // 批量操作方法
    private fun toggleSelection(songId: Long) {
        // add returns false when the id was already present, and that case removes it instead, so
        // one call selects and the next deselects.
        if (!selectedIds.add(songId)) {
            selectedIds.remove(songId)
        }
        onBatchSelectionChanged?.invoke(selectedIds.size)
        notifyDataSetChanged()
    }

    /**
     * Clears first, then adds every id in the current list; duplicate ids collapse in the set, so
     * the reported count can be lower than getItemCount.
     */
    fun selectAll() {
        selectedIds.clear()
        selectedIds.addAll(songs.map { it.id })
        onBatchSelectionChanged?.invoke(selectedIds.size)
        notifyDataSetChanged()
    }

    /**
     * Clears the selection but stays in batch mode, unlike setting isBatchMode to false.
     */
    fun deselectAll() {
        selectedIds.clear()
        onBatchSelectionChanged?.invoke(0)
        notifyDataSetChanged()
    }

    /**
     * Returns songs in list order, not selection order; every song with a selected id is included,
     * so duplicate ids yield more entries than getSelectedCount.
     */
    fun getSelectedSongs(): List<Song> {
        return songs.filter { it.id in selectedIds }
    }

    fun getSelectedCount(): Int = selectedIds.size
}
