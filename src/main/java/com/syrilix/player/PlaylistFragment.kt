/*
 * Shows one playlist, found by the "playlist_id" argument, with its cover, name and song list, and
 * lets the user play, queue, remove or locally delete songs, rename or delete the playlist, and
 * set or remove its cover. The songs come from filtering the whole scanned music library by the
 * playlist's stored song ids. After each song removal or deletion, the playlist is read again from
 * MusicStore and the new list is pushed into the adapter. The fields currentPlaylist and songs
 * hold the state that the adapter callbacks, dialogs and cover handlers read and replace.
 */
package com.syrilix.player

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.syrilix.player.databinding.FragmentPlaylistBinding
import com.syrilix.player.util.LocalDeleteHelper
import java.io.File
import java.io.FileOutputStream

class PlaylistFragment : Fragment() {

    private var _binding: FragmentPlaylistBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window _binding is null and
     * this accessor throws.
     */
    private val binding get() = _binding!!
    /**
     * Stays 0 when there are no arguments or the key is absent, so lookups then match only a
     * playlist whose id is 0.
     */
    private var playlistId: Long = 0
    private var currentPlaylist: Playlist? = null
    private var songs = listOf<Song>()
    private lateinit var songAdapter: SongAdapter

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is created. A null uri, as when the picker is cancelled, does nothing.
     */
    private val pickCoverImage: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { saveCoverImage(it) }
    }

    private val deleteHelper = LocalDeleteHelper(this) { deletedSongs ->
        onSongsDeleted(deletedSongs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playlistId = arguments?.getLong("playlist_id") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPlaylistBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before setupRecyclerView, whose adapter is built from the songs list that this
        // call fills.
        loadPlaylist()
        setupRecyclerView()
        setupListeners()
    }

    private fun loadPlaylist() {
        val playlists = MusicStore.loadPlaylists(requireContext())
        currentPlaylist = playlists.find { it.id == playlistId }

        currentPlaylist?.let { pl ->
            binding.tvPlaylistName.text = pl.name
            if (pl.coverPath != null) {
                Glide.with(this)
                    .load(pl.coverPath)
                    .placeholder(R.drawable.ic_default_album)
                    .into(binding.ivCover)
            } else {
                binding.ivCover.setImageResource(R.drawable.ic_default_album)
            }
            songs = playlistSongs(pl)
            binding.tvSongCount.text = "${songs.size} 首歌曲"
            // On the first view creation the adapter is not built yet and takes songs in its
            // constructor instead; on a recreated view the field still holds the earlier adapter.
            if (::songAdapter.isInitialized) songAdapter.updateSongs(songs)
        }
    }

    private fun playlistSongs(pl: Playlist): List<Song> {
        // Rescans the full library on each call, and the result keeps scan order, not songIds
        // order: with songIds [5, 2] and a scan yielding 2 then 5, the list shows 2, 5.
        return MusicStore.scanMusic(requireContext()).filter { it.id in pl.songIds }
    }

    private fun setupRecyclerView() {
        // A tap queues the whole playlist, starting at the tapped song's index; if getService
        // returns null, no queue is set but the player is still shown.
        songAdapter = SongAdapter(songs, onClick = { song ->
            val activity = requireActivity() as MusicActivity
            activity.getService()?.setQueue(songs, songs.indexOf(song))
            activity.showPlayerFragment()
        }, onRemoveFromList = { song ->
            currentPlaylist?.let { pl ->
                MusicStore.removeSongFromPlaylist(requireContext(), pl.id, song.id)
                refreshPlaylistSongs()
                Toast.makeText(requireContext(), "已从歌单中移除", Toast.LENGTH_SHORT).show()
            }
        }, onMoveToPlaylist = { song ->
            currentPlaylist?.let { pl ->
                MusicStore.removeSongFromPlaylist(requireContext(), pl.id, song.id)
                refreshPlaylistSongs()
            }
        }, onDeleteLocally = { song ->
            deleteHelper.requestDelete(song)
        }, onPlayNext = { song ->
            val activity = requireActivity() as MusicActivity
            val service = activity.getService()
            if (service != null && service.getCurrentSong() != null) {
                // A count of 0 means nothing was added, and the toast then reports that the song
                // is already playing.
                val count = service.playNext(listOf(song))
                Toast.makeText(requireContext(),
                    if (count > 0) getString(R.string.added_to_queue_next) else "该歌曲正在播放",
                    Toast.LENGTH_SHORT).show()
            } else {
                // indexOf gives -1 for a song not in songs, which is clamped to 0 so the queue
                // starts at its first entry.
                service?.setQueue(songs, songs.indexOf(song).coerceAtLeast(0))
                activity.showPlayerFragment()
            }
        })

        binding.rvSongs.layoutManager = LinearLayoutManager(context)
        binding.rvSongs.adapter = songAdapter
    }

    private fun refreshPlaylistSongs() {
        val playlists = MusicStore.loadPlaylists(requireContext())
        currentPlaylist = playlists.find { it.id == playlistId }
        // Re-reads from the store instead of editing songs in place; if the playlist no longer
        // exists the list becomes empty.
        songs = currentPlaylist?.let { playlistSongs(it) } ?: listOf()
        songAdapter.updateSongs(songs)
        binding.tvSongCount.text = "${songs.size} 首歌曲"
    }

    private fun onSongsDeleted(deletedSongs: List<Song>) {
        // A single deletion is named by title; any other size, including 0, is reported as a
        // count.
        if (deletedSongs.size == 1) {
            Toast.makeText(requireContext(), "已删除「${deletedSongs[0].title}」", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), "已删除 ${deletedSongs.size} 首歌曲", Toast.LENGTH_SHORT).show()
        }
        // Also remove from playlist
        currentPlaylist?.let { pl ->
            for (song in deletedSongs) {
                // One store call per deleted song, followed by a single refresh afterwards.
                MusicStore.removeSongFromPlaylist(requireContext(), pl.id, song.id)
            }
        }
        refreshPlaylistSongs()
    }

    private fun setupListeners() {
        binding.ivEditPlaylist.setOnClickListener { showEditPlaylistDialog() }
        binding.ivDeletePlaylist.setOnClickListener { showDeletePlaylistDialog() }
        binding.ivCover.setOnClickListener { showCoverPickerDialog() }
        binding.ivCover.setOnLongClickListener {
            showCoverPickerDialog()
            true
        }

        binding.tvPlaylistName.setOnLongClickListener {
            showEditPlaylistDialog()
            true
        }
    }

    private fun showEditPlaylistDialog() {
        val pl = currentPlaylist ?: return
        val input = EditText(requireContext()).apply {
            setText(pl.name)
            // Puts the cursor at the end of the current name.
            setSelection(text.length)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("编辑歌单")
            .setView(input)
            .setPositiveButton("确认") { _, _ ->
                val newName = input.text.toString()
                // A blank name is dropped without a message, and the dialog still closes.
                if (newName.isNotBlank()) {
                    // copy keeps the id, song ids and cover path. The header is updated directly,
                    // without reloading from the store.
                    val updated = pl.copy(name = newName)
                    MusicStore.savePlaylist(requireContext(), updated)
                    currentPlaylist = updated
                    binding.tvPlaylistName.text = newName
                    Toast.makeText(requireContext(), "歌单已重命名", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showCoverPickerDialog() {
        // Captured when the dialog is built; index 1 exists only when a cover was present, so any
        // other choice means picking a new image.
        val hasCover = currentPlaylist?.coverPath != null
        val options = if (hasCover) {
            arrayOf("从相册选择封面", "移除封面")
        } else {
            arrayOf("从相册选择封面")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("歌单封面")
            .setItems(options) { _, which ->
                when {
                    hasCover && which == 1 -> {
                        // Remove cover
                        currentPlaylist?.let { pl ->
                            deleteCoverFile(pl.coverPath)
                            val updated = pl.copy(coverPath = null)
                            MusicStore.savePlaylist(requireContext(), updated)
                            currentPlaylist = updated
                            binding.ivCover.setImageResource(R.drawable.ic_default_album)
                            Toast.makeText(requireContext(), "封面已移除", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        // Pick from gallery
                        pickCoverImage.launch("image/*")
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveCoverImage(uri: Uri) {
        try {
            // A null stream returns without any toast.
            val inputStream = requireContext().contentResolver.openInputStream(uri) ?: return
            val coverDir = File(requireContext().filesDir, "covers")
            if (!coverDir.exists()) coverDir.mkdirs()

            // Each pick gets a new file, so an image cache keyed by path cannot show the previous
            // cover; the previous file is deleted once the new path is saved.
            val coverFile = File.createTempFile("playlist_${playlistId}_", ".jpg", coverDir)
            // use closes both the input and output streams even if the copy throws.
            inputStream.use { input -> FileOutputStream(coverFile).use { input.copyTo(it) } }

            val coverPath = coverFile.absolutePath

            currentPlaylist?.let { pl ->
                val updated = pl.copy(coverPath = coverPath)
                MusicStore.savePlaylist(requireContext(), updated)
                // If savePlaylist throws, the catch below shows the failure toast and the old
                // cover file stays in place.
                deleteCoverFile(pl.coverPath)
                currentPlaylist = updated

                Glide.with(this)
                    .load(coverPath)
                    .placeholder(R.drawable.ic_default_album)
                    .into(binding.ivCover)
                Toast.makeText(requireContext(), "封面已更新", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "设置封面失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun deleteCoverFile(coverPath: String?) {
        try {
            // A failed delete only returns false, which is ignored; a null path does nothing.
            coverPath?.let { File(it).delete() }
        } catch (_: Exception) {}
    }

    private fun showDeletePlaylistDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("确认删除")
            .setMessage("确定要删除歌单「${currentPlaylist?.name}」吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteCoverFile(currentPlaylist?.coverPath)
                // Deletes by playlistId rather than by currentPlaylist, then leaves the screen
                // through the back action.
                MusicStore.deletePlaylist(requireContext(), playlistId)
                Toast.makeText(requireContext(), "歌单已删除", Toast.LENGTH_SHORT).show()
                requireActivity().onBackPressed()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the destroyed view hierarchy; any later access through binding
        // throws.
        _binding = null
    }
}
