/*
 * Shows the local music library and the user's playlists in two lists, with search, sorting,
 * hiding, deletion and batch actions on songs. Songs flow from MusicStore.scanMusic into allSongs;
 * filterSongs then drops hidden ids stored in AppPreferences, matches the search text and applies
 * currentSort to produce filteredSongs, which is the list the song adapter shows and the list
 * handed to the playback service as a queue. Most actions that change the hidden set, the library
 * or the search text end by re-running filterSongs, and playlist changes go through MusicStore
 * followed by refreshPlaylists. onViewCreated must build both adapters before listeners and
 * loadData use them.
 */
package com.syrilix.player

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.syrilix.player.databinding.FragmentLocalMusicBinding
import com.syrilix.player.util.LocalDeleteHelper
import com.syrilix.player.util.SortHelper
import com.syrilix.player.util.SortOption

class LocalMusicFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentLocalMusicBinding? = null
    /**
     * Throws if read while no view exists, so it is only used from view-bound code such as
     * listeners and dialog callbacks.
     */
    private val binding get() = _binding!!

    private lateinit var songAdapter: SongAdapter
    private lateinit var playlistAdapter: PlaylistAdapter

    /**
     * Every song from the last scan, including hidden ones; only scanning replaces it.
     */
    private var allSongs = listOf<Song>()
    /**
     * Visible, search-matched and sorted subset; indexes into it are what playback and select-all
     * rely on.
     */
    private var filteredSongs = listOf<Song>()
    private var playlists = listOf<Playlist>()
    /**
     * Kept across searches so each refilter reapplies the last sort the user picked.
     */
    private var currentSort = SortOption.NAME_ASC

    // 删除助手
    private val deleteHelper = LocalDeleteHelper(
        fragment = this,
        onDeleted = { deletedSongs ->
            if (deletedSongs.size == 1) {
                // One deleted song is named in the message, several are counted; afterwards the
                // library is rescanned, the current search text reapplied and playlists reloaded
                // so both lists match storage.
                Toast.makeText(requireContext(), "已删除「${deletedSongs[0].title}」", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "已删除 ${deletedSongs.size} 首歌曲", Toast.LENGTH_SHORT).show()
            }
            // 重新扫描音乐库
            allSongs = MusicStore.scanMusic(requireContext())
            val query = binding.etSearch.text?.toString() ?: ""
            filterSongs(query)
            // 刷新歌单
            refreshPlaylists()
            // 退出批量模式
            if (songAdapter.isBatchMode) {
                exitBatchMode()
            }
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLocalMusicBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerViews()
        setupListeners()
        loadData()
    }

    private fun setupRecyclerViews() {
        // The adapter starts empty and gets its data from filterSongs; its callbacks route row
        // actions back into this fragment.
        songAdapter = SongAdapter(
            songs = emptyList(),
            onClick = { song ->
                val activity = requireActivity() as MusicActivity
                activity.getService()?.setQueue(filteredSongs, filteredSongs.indexOf(song))
                activity.showPlayerFragment()
            },
            onRemoveFromList = { song ->
                hideSong(song)
            },
            onMoveToPlaylist = { refreshPlaylists() },
            onAddedToPlaylist = { refreshPlaylists() },
            onBatchSelectionChanged = { count ->
                binding.tvSelectedCount.text = getString(R.string.selected_count, count)
                // 更新全选按钮文字
                binding.tvSelectAll.text = if (count > 0 && count == filteredSongs.size) {
                    getString(R.string.deselect_all)
                } else {
                    getString(R.string.select_all)
                }
            },
            onDeleteLocally = { song ->
                deleteHelper.requestDelete(song)
            },
            onPlayNext = { song ->
                playSongNext(song)
            }
        )
        binding.rvSongs.layoutManager = LinearLayoutManager(context)
        binding.rvSongs.adapter = songAdapter

        playlistAdapter = PlaylistAdapter(
            playlists = emptyList(),
            onClick = { playlist ->
                (requireActivity() as MusicActivity).showPlaylistFragment(playlist.id)
            },
            onAddClick = {
                showAddPlaylistDialog()
            }
        )
        binding.rvPlaylists.layoutManager = LinearLayoutManager(context)
        binding.rvPlaylists.adapter = playlistAdapter
    }

    private fun setupListeners() {
        binding.ivSettings.setOnClickListener {
            (requireActivity() as MusicActivity).showSettingsFragment()
        }

        binding.ivBatch.setOnClickListener {
            enterBatchMode()
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterSongs(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.tvPlaylistHeader.setOnClickListener {
            showSortDialog()
        }

        // 批量操作工具栏
        setupBatchToolbarListeners()
    }

    private fun setupBatchToolbarListeners() {
        binding.ivBatchExit.setOnClickListener {
            exitBatchMode()
        }

        binding.tvSelectAll.setOnClickListener {
            // Shows deselect only when every visible song is selected; with nothing selected the
            // count is zero, so a fully empty selection still offers select all.
            if (songAdapter.getSelectedCount() > 0 && songAdapter.getSelectedCount() == filteredSongs.size) {
                songAdapter.deselectAll()
            } else {
                songAdapter.selectAll()
            }
        }

        binding.tvBatchPlayNext.setOnClickListener {
            val selected = songAdapter.getSelectedSongs()
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), "请先选择歌曲", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val activity = requireActivity() as MusicActivity
            val service = activity.getService()
            // With a song already playing, the selection is inserted after it; playNext returns
            // how many were added, and zero is reported as the selection already playing.
            if (service != null && service.getCurrentSong() != null) {
                val added = service.playNext(selected)
                Toast.makeText(requireContext(),
                    if (added > 0) getString(R.string.added_to_queue_next) else "所选歌曲正在播放",
                    Toast.LENGTH_SHORT).show()
            } else {
                // Without a current song the selection becomes the whole queue starting at its
                // first entry; if the service is not bound, nothing is queued but the player is
                // still shown.
                service?.setQueue(selected, 0)
                (requireActivity() as MusicActivity).showPlayerFragment()
            }
            exitBatchMode()
        }

        binding.tvBatchAddPlaylist.setOnClickListener {
            val selected = songAdapter.getSelectedSongs()
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), "请先选择歌曲", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showBatchAddToPlaylistDialog(selected)
        }

        binding.tvBatchHide.setOnClickListener {
            val selected = songAdapter.getSelectedSongs()
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), "请先选择歌曲", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val prefs = AppPreferences(requireContext())
            // hiddenSongIds is a set, so ids already hidden are not duplicated.
            val hiddenIds = prefs.hiddenSongIds + selected.map { it.id }
            prefs.hiddenSongIds = hiddenIds
            // 重新过滤
            val query = binding.etSearch.text?.toString() ?: ""
            filterSongs(query)
            Toast.makeText(requireContext(), "已从列表移除 ${selected.size} 首歌曲", Toast.LENGTH_SHORT).show()
            exitBatchMode()
        }

        binding.tvBatchDelete.setOnClickListener {
            val selected = songAdapter.getSelectedSongs()
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), "请先选择歌曲", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Deletion only goes to the helper after the user confirms; the helper's onDeleted
            // callback does the refresh and leaves batch mode.
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.confirm_delete))
                .setMessage(getString(R.string.batch_delete_confirm, selected.size))
                .setPositiveButton(getString(R.string.delete)) { _, _ ->
                    deleteHelper.requestDelete(selected)
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        }
    }

    private fun enterBatchMode() {
        // Batch mode is refused when the visible list is empty, since there would be nothing to
        // select.
        if (filteredSongs.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.no_songs), Toast.LENGTH_SHORT).show()
            return
        }
        songAdapter.isBatchMode = true
        binding.batchToolbar.visibility = View.VISIBLE
        binding.ivBatch.visibility = View.GONE
        // Resets the counter text, which is otherwise only updated by the adapter's selection
        // callback.
        binding.tvSelectedCount.text = getString(R.string.selected_count, 0)
    }

    /**
     * Hides the toolbar and shows the batch button again, and turns batch mode off in the adapter.
     */
    private fun exitBatchMode() {
        songAdapter.isBatchMode = false
        binding.batchToolbar.visibility = View.GONE
        binding.ivBatch.visibility = View.VISIBLE
    }

    private fun showBatchAddToPlaylistDialog(songs: List<Song>) {
        // Playlists are reloaded here rather than taken from the field, so the dialog lists what
        // is currently stored.
        val playlists = MusicStore.loadPlaylists(requireContext())
        if (playlists.isEmpty()) {
            Toast.makeText(requireContext(), "暂无歌单，请先创建一个歌单", Toast.LENGTH_SHORT).show()
            return
        }

        val names = playlists.map { it.name }.toTypedArray()

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.add_to_playlist))
            .setItems(names) { _, which ->
                val playlist = playlists[which]
                // Counts only songs not already in the chosen playlist; for 3 selected songs where
                // one is already present, 2 are added and the message reports 2.
                var added = 0
                songs.forEach { song ->
                    // 已存在的歌曲跳过
                    if (!playlist.songIds.contains(song.id)) {
                        MusicStore.addSongToPlaylist(requireContext(), playlist.id, song.id)
                        added++
                    }
                }
                Toast.makeText(requireContext(), "已添加 ${added} 首到歌单「${playlist.name}」", Toast.LENGTH_SHORT).show()
                refreshPlaylists()
                exitBatchMode()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Inserts one song after the current one, or starts playback from it when nothing is playing.
     */
    private fun playSongNext(song: Song) {
        val activity = requireActivity() as MusicActivity
        val service = activity.getService()
        if (service != null && service.getCurrentSong() != null) {
            val added = service.playNext(listOf(song))
            Toast.makeText(requireContext(),
                if (added > 0) getString(R.string.added_to_queue_next) else "该歌曲正在播放",
                Toast.LENGTH_SHORT).show()
        } else {
            // indexOf gives -1 for a song not in the visible list, so coerceAtLeast(0) starts the
            // queue at its first song instead.
            service?.setQueue(filteredSongs, filteredSongs.indexOf(song).coerceAtLeast(0))
            (requireActivity() as MusicActivity).showPlayerFragment()
        }
    }

    private fun loadData() {
        allSongs = MusicStore.scanMusic(requireContext())
        // Hidden songs are filtered out and the chosen sort applied at load, but any search text
        // is not applied. A restored search field would not filter until edited.
        filterSongs("")
        refreshPlaylists()
    }

    /**
     * Keeps the field and the playlist adapter in step with what MusicStore holds.
     */
    private fun refreshPlaylists() {
        playlists = MusicStore.loadPlaylists(requireContext())
        playlistAdapter.updatePlaylists(playlists)
    }

    // 排除已隐藏的歌曲
    private fun visibleSongs(): List<Song> {
        // The hidden set is read fresh on each call, so changes made in any branch take effect on
        // the next filter.
        val hiddenIds = AppPreferences(requireContext()).hiddenSongIds
        return if (hiddenIds.isEmpty()) {
            allSongs
        } else {
            allSongs.filter { !hiddenIds.contains(it.id) }
        }
    }

    private fun hideSong(song: Song) {
        val prefs = AppPreferences(requireContext())
        val hiddenIds = prefs.hiddenSongIds + song.id
        prefs.hiddenSongIds = hiddenIds
        // 重新过滤
        val query = binding.etSearch.text?.toString() ?: ""
        filterSongs(query)
        Toast.makeText(requireContext(), "已从列表移除", Toast.LENGTH_SHORT).show()
    }

    /**
     * Every refilter starts from allSongs, so removing a hidden id or clearing the search brings
     * songs back without rescanning.
     */
    private fun filterSongs(query: String) {
        val visible = visibleSongs()
        // A blank query, including whitespace only, matches every visible song.
        filteredSongs = if (query.isBlank()) {
            visible
        } else {
            visible.filter {
                // Matching is case-insensitive on title, artist or album; for example, the query
                // "rock" keeps a song whose album is "Rock Hits".
                it.title.contains(query, true) ||
                it.artist.contains(query, true) ||
                it.album.contains(query, true)
            }
        }
        // Sorting runs after filtering, so the adapter and the playback queue see the same order.
        filteredSongs = SortHelper.sortSongs(filteredSongs, currentSort)
        songAdapter.updateSongs(filteredSongs)
    }

    /**
     * The dialog lists every sort option, plus a restore entry placed last when any songs are
     * hidden.
     */
    private fun showSortDialog() {
        val options = SortOption.values()
        val items = mutableListOf<String>()
        items.addAll(options.map { it.displayName })
        // 查看隐藏数量
        val prefs = AppPreferences(requireContext())
        val hiddenCount = prefs.hiddenSongIds.size
        if (hiddenCount > 0) {
            items.add("恢复已隐藏的歌曲（$hiddenCount 首）")
        }
        val hasRestoreOption = hiddenCount > 0
        // Only meaningful when hasRestoreOption is true; with 4 sort options and hidden songs the
        // restore entry sits at index 4.
        val restoreIndex = items.size - 1

        AlertDialog.Builder(requireContext())
            .setTitle("排序方式")
            .setItems(items.toTypedArray()) { _, which ->
                if (hasRestoreOption && which == restoreIndex) {
                    // 恢复隐藏的歌曲
                    prefs.hiddenSongIds = emptySet()
                    val query = binding.etSearch.text?.toString() ?: ""
                    filterSongs(query)
                    Toast.makeText(requireContext(), "已恢复隐藏的歌曲", Toast.LENGTH_SHORT).show()
                } else {
                    currentSort = options[which]
                    // Choosing a sort reorders the current list directly, without refiltering, and
                    // is remembered for later filters.
                    filteredSongs = SortHelper.sortSongs(filteredSongs, currentSort)
                    songAdapter.updateSongs(filteredSongs)
                }
            }
            .show()
    }

    /**
     * Creates an empty playlist from the typed name; blank names are ignored and the dialog closes
     * without feedback.
     */
    private fun showAddPlaylistDialog() {
        val input = EditText(requireContext())
        input.hint = "歌单名称"

        AlertDialog.Builder(requireContext())
            .setTitle("新建歌单")
            .setView(input)
            .setPositiveButton("创建") { _, _ ->
                val name = input.text.toString()
                if (name.isNotBlank()) {
                    // The playlist id is the current time in milliseconds; its third field is left
                    // null and its song list empty.
                    val playlist = Playlist(
                        System.currentTimeMillis(),
                        name,
                        null,
                        emptyList()
                    )
                    MusicStore.savePlaylist(requireContext(), playlist)
                    refreshPlaylists()
                    Toast.makeText(requireContext(), "歌单已创建", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops the fragment from holding a destroyed view; the binding
        // getter throws until the next onCreateView.
        _binding = null
    }
}
