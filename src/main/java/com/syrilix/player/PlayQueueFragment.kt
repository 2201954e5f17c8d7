/*
 * Shows the player service's play queue as a list where the user can jump to a song, move one to
 * play next, or remove one. The fragment keeps its own copy of the queue and current index. Each
 * change is made in the service first, then refreshQueue reloads both values and hands them to the
 * adapter. The binding exists only while the view does.
 */
package com.syrilix.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.syrilix.player.databinding.FragmentPlayQueueBinding

class PlayQueueFragment : Fragment() {

    private var _binding: FragmentPlayQueueBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var queueAdapter: QueueAdapter

    private var queue: List<Song> = emptyList()
    private var currentIndex = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentPlayQueueBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assumes the hosting activity is a MusicActivity; the cast throws otherwise.
        val activity = requireActivity() as MusicActivity
        val service = activity.getService()
        // The service may not be bound yet; in that case the list starts empty at index 0 and is
        // filled when the activity connects, through refreshQueue.
        queue = service?.getQueue() ?: emptyList()
        currentIndex = service?.getCurrentIndex() ?: 0

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // The tap handler looks the song up again in the service's queue rather than trusting the
        // row position: indexOf returns the first equal song, and a song no longer queued gives -1
        // and is ignored.
        queueAdapter = QueueAdapter(queue, currentIndex, { song ->
            val activity = requireActivity() as MusicActivity
            val service = activity.getService()
            service?.let {
                val index = it.getQueue().indexOf(song)
                if (index >= 0) {
                    it.playAt(index)
                    // Playing another song moves the current index, so the adapter must receive
                    // the new one.
                    refreshQueue()
                }
            }
        }, { position ->
            showQueueItemDialog(position)
        })

        binding.rvQueue.layoutManager = LinearLayoutManager(context)
        binding.rvQueue.adapter = queueAdapter
    }

    private fun showQueueItemDialog(position: Int) {
        val activity = requireActivity() as MusicActivity
        val service = activity.getService() ?: return
        // Positions outside the service's queue, such as 5 in a five-song queue, open no dialog.
        if (position < 0 || position >= service.getQueue().size) return

        val song = service.getQueue()[position]
        // The current song is offered only the first option, so which is 1 only for other songs.
        val isCurrent = position == service.getCurrentIndex()

        val options = if (isCurrent) {
            arrayOf(getString(R.string.play_next))
        } else {
            arrayOf(getString(R.string.play_next), getString(R.string.remove_from_queue))
        }

        AlertDialog.Builder(requireContext())
            .setTitle(song.title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        if (isCurrent) {
                            Toast.makeText(requireContext(), "当前歌曲正在播放", Toast.LENGTH_SHORT).show()
                        } else {
                            service.moveToNextPlay(position)
                            Toast.makeText(requireContext(), getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show()
                            refreshQueue()
                        }
                    }
                    1 -> {
                        // Nothing is refreshed or shown when the service reports that the removal
                        // did not happen.
                        if (service.removeFromQueue(position)) {
                            Toast.makeText(requireContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show()
                            refreshQueue()
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Called after each change made here; does nothing while the service is unbound.
     */
    fun refreshQueue() {
        val activity = requireActivity() as MusicActivity
        val service = activity.getService() ?: return
        queue = service.getQueue()
        currentIndex = service.getCurrentIndex()
        queueAdapter.updateData(queue, currentIndex)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped to stop holding destroyed
        // views.
        _binding = null
    }
}
