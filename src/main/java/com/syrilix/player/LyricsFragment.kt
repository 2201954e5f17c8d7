/*
 * Shows the current song's lyrics full screen: it looks for a .lrc text next to the audio file,
 * then by name through MusicStore, parses it with LrcParser and renders every line into one
 * TextView. A main-thread Runnable polls the bound MusicService every 300 ms and maps playback
 * progress to a line index. Only when that index changes does it re-render with the current line
 * highlighted and scroll the surrounding ScrollView toward it; a poll that finds another song
 * reloads the lyrics. Polling starts in onViewCreated and is removed in onDestroyView.
 */
package com.syrilix.player

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrilix.player.databinding.FragmentLyricsBinding
import com.syrilix.player.util.LrcLine
import com.syrilix.player.util.LrcParser
import java.io.File

/**
 * 全屏歌词页
 * 加载 .lrc 文件 → 解析 → 滚动显示 → 高亮当前行
 */
class LyricsFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; reading binding outside
     * that window throws.
     */
    private var _binding: FragmentLyricsBinding? = null
    private val binding get() = _binding!!

    /**
     * Parsed lines in playback order; stays empty until loadLyrics finds parseable content, which
     * keeps each poll from doing any work.
     */
    private var lrcLines: List<LrcLine> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index of the highlighted line; -1 means none, so the first poll that maps to a real line
     * triggers a render.
     */
    private var currentLineIndex = -1
    /** The song whose lyrics are shown; a poll that finds another current song reloads. */
    private var lyricsSongId: Long? = null

    /**
     * Reschedules itself on the main looper every 300 ms; once the fragment is no longer added it
     * returns before posting again, ending the loop.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (!isAdded) return
            val activity = requireActivity() as MusicActivity
            val service = activity.getService()
            if (service != null && service.getCurrentSong()?.id != lyricsSongId) loadLyrics()
            if (service != null && lrcLines.isNotEmpty()) {
                val progress = service.getProgress()
                val index = LrcParser.findCurrentLineIndex(lrcLines, progress)
                // Rendering and scrolling happen only on a line change, so several polls inside
                // the same line leave the text untouched.
                if (index != currentLineIndex) {
                    currentLineIndex = index
                    renderLyrics()
                    scrollToCurrentLine()
                }
            }
            handler.postDelayed(this, 300)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLyricsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = AppPreferences(requireContext())
        if (prefs.backgroundEffect) {
            binding.root.setBackgroundColor(0xCC000000.toInt())
        } else {
            binding.root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.background_dark))
        }

        loadLyrics()
        startProgressUpdates()

        // Any tap on the page acts like Back, returning to the previous fragment on the back
        // stack.
        binding.tvLyrics.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Search order is <base>.lrc, then <base>.LRC in the song's directory, then a MusicStore
     * lookup. Read errors are swallowed, so a failing source simply falls through to the next one.
     */
    private fun loadLyrics() {
        // A reload starts again from the layout's state.
        lrcLines = emptyList()
        currentLineIndex = -1
        binding.tvLyrics.gravity = Gravity.CENTER_HORIZONTAL
        val activity = requireActivity() as MusicActivity
        val song = activity.getService()?.getCurrentSong() ?: run {
            lyricsSongId = null
            binding.tvLyrics.text = "暂无歌词"
            return
        }
        lyricsSongId = song.id

        // 尝试从文件系统加载 .lrc
        val filePath = song.filePath
        var lrcContent: String? = null

        if (filePath != null) {
            val file = File(filePath)
            val parent = file.parentFile
            val baseName = file.nameWithoutExtension

            if (parent != null) {
                val lrcFile = File(parent, "$baseName.lrc")
                if (lrcFile.exists()) {
                    try { lrcContent = lrcFile.readText(Charsets.UTF_8) } catch (e: Exception) {}
                }
                if (lrcContent == null) {
                    val lrcFileUpper = File(parent, "$baseName.LRC")
                    if (lrcFileUpper.exists()) {
                        try { lrcContent = lrcFileUpper.readText(Charsets.UTF_8) } catch (e: Exception) {}
                    }
                }
            }
        }

        // 尝试用 MediaStore 查找同名 .lrc
        if (lrcContent == null) {
            // The lookup uses the file's base name, e.g. /music/a/Song.mp3 gives Song; without a
            // path it falls back to the song title.
            val baseName = filePath?.let { File(it).nameWithoutExtension } ?: song.title
            val lrcUri: Uri? = MusicStore.findLrcContentUri(requireContext(), baseName)
            if (lrcUri != null) {
                try {
                    requireContext().contentResolver.openInputStream(lrcUri)?.use { stream ->
                        lrcContent = stream.bufferedReader(Charsets.UTF_8).readText()
                    }
                } catch (e: Exception) {}
            }
        }

        val content = lrcContent
        // Content without any '[' cannot hold LRC timestamps and is skipped; if parsing yields no
        // lines, the hint text below is shown instead.
        if (content != null && content.contains("[")) {
            lrcLines = LrcParser.parse(content)
            if (lrcLines.isNotEmpty()) {
                renderLyrics()
                return
            }
        }

        binding.tvLyrics.text = "暂无歌词\n\n提示：请将同名 .lrc 歌词文件\n放在与音乐文件相同的目录下"
        binding.tvLyrics.gravity = Gravity.CENTER
    }

    /**
     * Rebuilds the whole text on each call, coloring every line secondary except currentLineIndex,
     * which gets the primary color at 1.3x size.
     */
    private fun renderLyrics() {
        val ssb = SpannableStringBuilder()
        lrcLines.forEachIndexed { index, line ->
            val isCurrent = index == currentLineIndex
            // An empty lyric still adds a newline, so text lines stay aligned one-to-one with
            // lrcLines.
            val text = if (line.text.isEmpty()) "\n" else "${line.text}\n"
            val start = ssb.length
            ssb.append(text)

            if (isCurrent) {
                ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorPrimary)),
                    start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(RelativeSizeSpan(1.3f), start, ssb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.text_secondary)),
                    start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        binding.tvLyrics.text = ssb
    }

    private fun startProgressUpdates() {
        handler.post(progressRunnable)
    }

    private fun scrollToCurrentLine() {
        if (currentLineIndex < 0 || currentLineIndex >= lrcLines.size) return

        val lyricsView = binding.tvLyrics
        // layout is null before the TextView's first layout pass, in which case no scroll happens.
        val layout = lyricsView.layout ?: return
        val totalHeight = layout.height
        val lineCount = lrcLines.size
        val lineHeight = if (lineCount > 0) totalHeight.toFloat() / lineCount else 0f

        val targetY = (currentLineIndex * lineHeight - binding.scrollLyrics.height / 2 + lineHeight)
            .toInt().coerceAtLeast(0)

        binding.scrollLyrics.smoothScrollTo(0, targetY)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks are removed before _binding is nulled, so a pending poll cannot run against a
        // released view.
        handler.removeCallbacks(progressRunnable)
        _binding = null
    }
}
