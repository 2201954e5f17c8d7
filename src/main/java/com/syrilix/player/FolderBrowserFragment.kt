/*
 * Lists the device's songs grouped by the name of the folder that holds each file, one row per
 * folder. When the view is created, the fragment scans the music store, builds the groups in a map
 * and hands them to the adapter. Tapping a row replaces the playback queue with that folder's
 * songs, starting at the first one, and switches to the player screen. The view binding only
 * exists between onCreateView and onDestroyView.
 */
package com.syrilix.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrilix.player.databinding.FragmentFolderBrowserBinding
import java.io.File

class FolderBrowserFragment : Fragment() {

    private var _binding: FragmentFolderBrowserBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Keyed by the folder's last path segment only, so /a/Music and /b/Music merge into one row.
     */
    private val folders = mutableMapOf<String, List<Song>>()
    private lateinit var folderAdapter: FolderAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFolderBrowserBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        loadFolders()
    }

    private fun setupRecyclerView() {
        folderAdapter = FolderAdapter(emptyList()) { folderSongs ->
            val activity = requireActivity() as MusicActivity
            // If getService() returns null, the queue is left unchanged, but the player screen is
            // still shown.
            activity.getService()?.setQueue(folderSongs, 0)
            activity.showPlayerFragment()
        }
        binding.rvFolders.layoutManager = LinearLayoutManager(context)
        binding.rvFolders.adapter = folderAdapter
    }

    private fun loadFolders() {
        // The scan runs synchronously each time the view is created, so returning from the back
        // stack rescans and rebuilds the list.
        val songs = MusicStore.scanMusic(requireContext())
        folders.clear()
        songs.forEach { song ->
            // Songs without a file path are skipped
            val filePath = song.filePath ?: return@forEach
            // A path with no directory part has a null parent and falls into a folder named
            // "Unknown".
            val folderPath = File(filePath).parent ?: "Unknown"
            val folderName = File(folderPath).name
            // Each append builds a new list, so songs keep their scan order within a folder.
            folders[folderName] = (folders[folderName] ?: emptyList()) + song
        }
        // mutableMapOf keeps insertion order, so rows appear in the order their folders were first
        // met.
        val folderList = folders.map { (name, songList) ->
            FolderItem(name, songList)
        }
        folderAdapter.updateFolders(folderList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here lets the old view be garbage-collected while the fragment
        // instance lives on.
        _binding = null
    }

    data class FolderItem(val name: String, val songs: List<Song>)

    class FolderAdapter(
        private var folders: List<FolderItem>,
        private val onClick: (List<Song>) -> Unit
    ) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

        inner class FolderViewHolder(
            val rootView: View,
            val tvFolderName: TextView,
            val tvSongCount: TextView
        ) : RecyclerView.ViewHolder(rootView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_folder, parent, false)
            val tvName = view.findViewById<TextView>(R.id.tv_folder_name)
            val tvCount = view.findViewById<TextView>(R.id.tv_folder_info)
            return FolderViewHolder(view, tvName, tvCount)
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val folder = folders[position]
            holder.tvFolderName.text = folder.name
            // Shows the song count followed by the Chinese measure word for songs, for example "12
            // 首".
            holder.tvSongCount.text = "${folder.songs.size} 首"
            holder.rootView.setOnClickListener {
                onClick(folder.songs)
            }
        }

        override fun getItemCount() = folders.size

        /**
         * The list is replaced wholesale and every row is rebound, since no per-item change is
         * reported.
         */
        fun updateFolders(newFolders: List<FolderItem>) {
            folders = newFolders
            notifyDataSetChanged()
        }
    }
}
