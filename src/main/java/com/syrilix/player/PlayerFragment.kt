/*
 * Shows the now-playing screen and keeps it in step with the `MusicService` taken from
 * `MusicActivity`, using one of two layouts depending on the car-mode preference. Click handlers
 * send commands to the service. The UI is updated by `progressRunnable`, which runs every 500 ms
 * on the main looper. That poll reads position, duration and the current song, and treats a change
 * in song id as a track change, which reloads the cover, background, car lyrics and total time. In
 * car mode it also finds the current LRC line and re-renders and scrolls the lyrics. The cover is
 * either circle-cropped with an endless rotation animator whose period follows playback speed, or
 * drawn with rounded corners and no rotation.
 */
package com.syrilix.player

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Build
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
import android.view.animation.LinearInterpolator
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.syrilix.player.databinding.FragmentPlayerBinding
import com.syrilix.player.util.LrcLine
import com.syrilix.player.util.LrcParser
import java.io.File
import java.util.Locale

class PlayerFragment : Fragment() {

    private var _binding: FragmentPlayerBinding? = null
    /**
     * Throws once `onDestroyView` has cleared `_binding`, so every caller must run between view
     * creation and destruction; the poll is removed before the binding is cleared.
     */
    private val binding get() = _binding!!
    private var service: MusicService? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the id of the song the UI currently shows; the poll compares against it to detect a
     * track change, and `updateUI` sets it so the first tick does not reload the same song.
     */
    private var lastSongId = -1L
    private var rotationAnimator: ObjectAnimator? = null
    private var carMode = false
    // 车机模式歌词状态
    private var lrcLines: List<LrcLine> = emptyList()
    /**
     * -1 means no line is highlighted; `loadCarLyrics` resets it, so the next poll sees a
     * different index and redraws.
     */
    private var currentLrcIndex = -1
    /**
     * Both lyric views stay null outside car mode, so the lyric render and scroll methods return
     * early there.
     */
    private var carLyricsScroll: ScrollView? = null
    private var carLyricsText: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val prefs = AppPreferences(requireContext())
        carMode = prefs.carMode
        // Both layouts are bound with `FragmentPlayerBinding`, so the car layout must contain
        // every view the binding requires, or `bind` throws.
        val layoutId = if (carMode) R.layout.fragment_player_car else R.layout.fragment_player
        val view = inflater.inflate(layoutId, container, false)
        _binding = FragmentPlayerBinding.bind(view)
        if (carMode) {
            carLyricsScroll = view.findViewById(R.id.scroll_car_lyrics)
            carLyricsText = view.findViewById(R.id.tv_car_lyrics)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // May still be null if the service connection has not completed; `progressRunnable`
        // retries on later ticks.
        service = (requireActivity() as MusicActivity).getService()
        setupControls()
        updateUI()
        applyBackgroundEffect()
        startProgressUpdates()
    }

    private fun setupControls() {
        binding.ivPlayPause.setOnClickListener {
            // Clicks do nothing while no service is attached.
            val svc = service ?: return@setOnClickListener
            if (svc.isPlaying()) svc.pause() else svc.play()
        }
        binding.ivNext.setOnClickListener { service?.next() }
        binding.ivPrevious.setOnClickListener { service?.previous() }
        binding.ivPlayMode.setOnClickListener {
            val svc = service ?: return@setOnClickListener
            // 播放模式循环切换：顺序 → 列表循环 → 单曲循环 → 随机 → 顺序
            val newMode = when (svc.playMode) {
                MusicService.PLAY_MODE_SEQUENTIAL -> MusicService.PLAY_MODE_REPEAT_ALL
                MusicService.PLAY_MODE_REPEAT_ALL -> MusicService.PLAY_MODE_REPEAT_ONE
                MusicService.PLAY_MODE_REPEAT_ONE -> MusicService.PLAY_MODE_SHUFFLE
                else -> MusicService.PLAY_MODE_SEQUENTIAL
            }
            svc.playMode = newMode
            updatePlayModeIcon(newMode)
        }
        binding.ivPlaylist.setOnClickListener {
            (requireActivity() as MusicActivity).showPlayQueueFragment()
        }
        binding.ivAlbumArt.setOnClickListener {
            (requireActivity() as MusicActivity).showLyricsFragment()
        }
        binding.tvPlaybackSpeed.setOnClickListener {
            showPlaybackSpeedDialog()
        }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek, so the poll setting `progress` never feeds back into
                // `seekTo`.
                if (fromUser) service?.seekTo(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun updateUI() {
        val svc = service ?: return
        val song = svc.getCurrentSong() ?: return
        binding.tvSongTitle.text = song.title
        binding.tvArtist.text = song.artist
        lastSongId = song.id
        loadAlbumArt(song)
        binding.ivPlayPause.setImageResource(if (svc.isPlaying()) R.drawable.ic_pause else R.drawable.ic_play)
        // Falls back to the song's stored length when the player reports zero or less, e.g.
        // `getDuration()` -1 and `song.duration` 215000 gives a max of 215000 and "03:35".
        val totalDuration = svc.getDuration().let { if (it <= 0 && song.duration > 0L) song.duration.toInt() else it }
        binding.tvTotalTime.text = formatTime(totalDuration)
        binding.seekBar.max = totalDuration
        binding.tvPlaybackSpeed.text = formatSpeed(svc.playbackSpeed)
        if (carMode) loadCarLyrics(song)
        updatePlayModeIcon(svc.playMode)
    }

    private fun showPlaybackSpeedDialog() {
        val svc = service ?: return
        val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        val speedTexts = speeds.map { formatSpeed(it) }.toTypedArray()
        // Matches within 0.01 because speeds are floats; a speed not in the list, such as 1.1,
        // preselects index 2 (1.0x).
        val currentIndex = speeds.indexOfFirst { Math.abs(it - svc.playbackSpeed) < 0.01f }.let {
            if (it < 0) 2 else it
        }
        // Tracks the radio choice; only the positive button applies it.
        var selectedIndex = currentIndex
        AlertDialog.Builder(requireContext())
            .setTitle("播放倍速")
            .setSingleChoiceItems(speedTexts, currentIndex) { _, which ->
                selectedIndex = which
            }
            .setPositiveButton("确定") { _, _ ->
                if (selectedIndex in speeds.indices) {
                    val newSpeed = speeds[selectedIndex]
                    // Below Android M, only 1.0x is accepted and other speeds just show a toast.
                    if (newSpeed != 1.0f && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Toast.makeText(
                            requireContext(),
                            "当前系统不支持倍速播放",
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        svc.playbackSpeed = newSpeed
                        binding.tvPlaybackSpeed.text = formatSpeed(newSpeed)
                        // Restarts the CD animator so its period matches the new speed.
                        applyRotationSpeed(newSpeed)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun formatSpeed(speed: Float): String {
        // Whole speeds drop the fraction: 2.0 gives "2x", 1.25 gives "1.25x".
        val str = if (speed % 1.0f == 0.0f) {
            speed.toInt().toString()
        } else {
            speed.toString()
        }
        return "${str}x"
    }

    private fun loadAlbumArt(song: Song) {
        // Preferences are read on each call, so a changed cover style takes effect at the next
        // song change.
        val prefs = AppPreferences(requireContext())
        val placeholder = R.drawable.ic_default_album
        val request = Glide.with(this)
            .load(song.albumArtPath)
            .placeholder(placeholder)
            .error(placeholder)
        // Circle mode starts the rotation. Rounded mode converts 24 dp to pixels (density 3 gives
        // 72 px), stops the animator and resets the angle so the cover is not left tilted.
        if (prefs.cdRotateMode) {
            request.transform(CircleCrop()).into(binding.ivAlbumArt)
            startRotationAnimation()
        } else {
            val radius = (24 * resources.displayMetrics.density).toInt()
            request.transform(RoundedCorners(radius)).into(binding.ivAlbumArt)
            stopRotationAnimation()
            binding.ivAlbumArt.rotation = 0f
        }
    }

    private fun applyBackgroundEffect() {
        val prefs = AppPreferences(requireContext())
        if (prefs.backgroundEffect) {
            // 使用实际提取的主色调，半透明显示
            val mainColor = (requireActivity() as? MusicActivity)?.currentDominantColor ?: 0xFF1BA1E2.toInt()
            val alphaColor = Color.argb(128, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor))
            binding.root.setBackgroundColor(alphaColor)
        } else {
            binding.root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.player_bg))
        }
    }

    private fun updatePlayModeIcon(mode: Int) {
        // Sequential and repeat-all map to the same icon.
        val iconRes = when (mode) {
            MusicService.PLAY_MODE_REPEAT_ALL -> R.drawable.ic_repeat
            MusicService.PLAY_MODE_REPEAT_ONE -> R.drawable.ic_repeat_one
            MusicService.PLAY_MODE_SHUFFLE -> R.drawable.ic_shuffle
            MusicService.PLAY_MODE_SEQUENTIAL -> R.drawable.ic_repeat
            else -> R.drawable.ic_repeat
        }
        binding.ivPlayMode.setImageResource(iconRes)
    }

    private val progressRunnable = object : Runnable {
        override fun run() {
            // A screen restored before the activity's service connection takes the service on a
            // later tick.
            if (service == null && isAdded) (requireActivity() as MusicActivity).getService()?.let { service = it; updateUI() }
            // `isAdded` guards `requireActivity` and the binding after the fragment has detached.
            service?.takeIf { isAdded }?.let {
                val position = it.getProgress()
                val duration = it.getDuration()
                binding.seekBar.progress = position
                binding.tvCurrentTime.text = formatTime(position)
                val song = it.getCurrentSong()
                if (song != null) {
                    // Uses the song's stored length when the player has no duration yet.
                    val effectiveDuration = if (duration > 0) duration else song.duration.toInt()
                    binding.tvSongTitle.text = song.title
                    binding.tvArtist.text = song.artist
                    binding.ivPlayPause.setImageResource(
                        if (it.isPlaying()) R.drawable.ic_pause else R.drawable.ic_play
                    )
                    // The CD turns only while playing.
                    rotationAnimator?.run { if (!it.isPlaying()) pause() else if (isPaused) resume() else if (!isStarted) start() }
                    // 歌曲切换时更新封面、背景、车机歌词和总时长
                    if (song.id != lastSongId) {
                        lastSongId = song.id
                        loadAlbumArt(song)
                        applyBackgroundEffect()
                        if (carMode) loadCarLyrics(song)
                        if (effectiveDuration > 0) {
                            binding.tvTotalTime.text = formatTime(effectiveDuration)
                            binding.seekBar.max = effectiveDuration
                        }
                    } else if (effectiveDuration > 0 && binding.seekBar.max != effectiveDuration) {
                        // 同一首歌的时长变化后补齐UI
                        binding.tvTotalTime.text = formatTime(effectiveDuration)
                        binding.seekBar.max = effectiveDuration
                    }
                }
                // 车机模式：同步当前歌词
                if (carMode && lrcLines.isNotEmpty()) {
                    // Re-renders only when the line index changes, not on every 500 ms tick.
                    val idx = LrcParser.findCurrentLineIndex(lrcLines, position)
                    if (idx != currentLrcIndex) {
                        currentLrcIndex = idx
                        renderCarLyrics()
                        scrollCarLyrics()
                    }
                }
            }
            // Reposts itself whether or not a service exists; only `onDestroyView` stops the loop.
            handler.postDelayed(this, 500)
        }
    }

    private fun startProgressUpdates() { handler.post(progressRunnable) }

    /** 车机模式：预加载歌词到内存（同名LRC文件 → MusicStore 索引的LRC）供Fragment本地解析 */
    private fun loadCarLyrics(song: Song) {
        // Clears the highlight so the poll redraws for the new song.
        currentLrcIndex = -1
        var rawLrc: String? = null
        // 策略1: 从文件路径推算同名LRC
        song.filePath?.let { path ->
            val audioFile = File(path)
            val dir = audioFile.parentFile
            val baseName = audioFile.nameWithoutExtension
            if (dir != null) {
                val lrcFile = File(dir, "$baseName.lrc")
                if (lrcFile.exists()) {
                    rawLrc = try { lrcFile.readText(Charsets.UTF_8) } catch (_: Exception) { null }
                }
                if (rawLrc == null) {
                    val upperCaseLrcFile = File(dir, "$baseName.LRC")
                    if (upperCaseLrcFile.exists()) rawLrc = try { upperCaseLrcFile.readText(Charsets.UTF_8) } catch (_: Exception) { null }
                }
            }
        }
        // 策略2: 按文件名查询 MusicStore 已索引外部 LRC
        if (rawLrc == null) {
            // Uses the audio file's base name, or the title when the song has no path.
            val lookupName = song.filePath?.let { File(it).nameWithoutExtension } ?: song.title
            MusicStore.findLrcContentUri(requireContext(), lookupName)?.let { uri ->
                rawLrc = try {
                    requireContext().contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                } catch (_: Exception) { null }
            }
        }
        // 解析
        lrcLines = if (rawLrc != null && rawLrc!!.contains("[")) {
            LrcParser.parse(rawLrc!!)
        } else {
            emptyList()
        }

        // 显示
        val lyricsText = carLyricsText ?: return
        if (lrcLines.isEmpty()) {
            lyricsText.text = "暂无歌词"
            lyricsText.gravity = Gravity.CENTER
        } else {
            lyricsText.gravity = Gravity.CENTER_HORIZONTAL
            renderCarLyrics()
        }
    }

    /** 渲染歌词文本，当前行高亮 */
    private fun renderCarLyrics() {
        val lyricsText = carLyricsText ?: return
        if (lrcLines.isEmpty()) return
        val sb = SpannableStringBuilder()
        lrcLines.forEachIndexed { i, line ->
            val text = if (line.text.isEmpty()) "\n" else "${line.text}\n"
            val start = sb.length
            sb.append(text)
            // The current line gets the primary color at 1.25x size; all other lines get the
            // secondary color.
            if (i == currentLrcIndex) {
                sb.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorPrimary)), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(RelativeSizeSpan(1.25f), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                sb.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.text_secondary)), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        lyricsText.text = sb
    }

    /** 平滑滚动到当前歌词行（一行在屏幕中央） */
    private fun scrollCarLyrics() {
        val lyricsText = carLyricsText ?: return
        val scroll = carLyricsScroll ?: return
        if (currentLrcIndex < 0 || currentLrcIndex >= lrcLines.size) return
        val layout = lyricsText.layout ?: return
        val totalLines = lrcLines.size
        if (totalLines <= 0) return
        // Estimates line height as layout height divided by the number of entries, assuming equal
        // heights. For example, 2000 px over 40 entries gives 50 px; index 10 in a 600 px view
        // targets 10*50 - 300 + 50 = 250.
        val lineHeight = layout.height.toFloat() / totalLines
        val targetScroll = (currentLrcIndex * lineHeight - scroll.height / 2 + lineHeight).toInt()
            .coerceAtLeast(0)
        scroll.smoothScrollTo(0, targetScroll)
    }

    private fun formatTime(ms: Int): String {
        // Splits milliseconds into minutes and seconds, e.g. 215000 gives "03:35".
        val sec = (ms / 1000) % 60
        val min = (ms / 1000 / 60) % 60
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec)
    }

    private fun startRotationAnimation() {
        val prefs = AppPreferences(requireContext())
        if (!prefs.cdRotateMode) {
            stopRotationAnimation()
            binding.ivAlbumArt.rotation = 0f
            return
        }
        // Cancels any existing animator so two never drive the rotation at once.
        rotationAnimator?.cancel()
        rotationAnimator = ObjectAnimator.ofFloat(binding.ivAlbumArt, "rotation", 0f, 360f).apply {
            duration = rotationDurationForSpeed(service?.playbackSpeed ?: 1.0f)
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
        }
        // Created but only started while playing; otherwise the poll starts it when playback
        // begins.
        if (service?.isPlaying() == true) rotationAnimator?.start()
    }

    /** 随播放速度调整旋转时长，从当前角度平滑过渡 */
    private fun applyRotationSpeed(speed: Float) {
        val prefs = AppPreferences(requireContext())
        // Does nothing in rounded mode or before an animator exists.
        if (!prefs.cdRotateMode || rotationAnimator == null) return
        // 记录当前旋转角度，平滑过渡
        val currentAngle = binding.ivAlbumArt.rotation % 360f
        rotationAnimator?.cancel()
        rotationAnimator = ObjectAnimator.ofFloat(binding.ivAlbumArt, "rotation", currentAngle, currentAngle + 360f).apply {
            duration = rotationDurationForSpeed(speed)
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
        }
        if (service?.isPlaying() == true) rotationAnimator?.start()
    }

    /** 根据播放速度计算旋转时长：1x→8000ms, 1.5x→5333ms, 2x→4000ms */
    private fun rotationDurationForSpeed(speed: Float): Long {
        // Treats speeds at or below 0.01 as 1x to avoid dividing by zero; 1.5 gives 8000/1.5 =
        // 5333 ms.
        val effectiveSpeed = if (speed > 0.01f) speed else 1.0f
        return (8000L / effectiveSpeed).toLong().coerceAtLeast(1L)
    }

    private fun stopRotationAnimation() {
        rotationAnimator?.cancel()
        // Nulling lets the poll's `rotationAnimator?.run` skip all animator work.
        rotationAnimator = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the poll before `_binding` is cleared, since each tick dereferences `binding`.
        handler.removeCallbacks(progressRunnable)
        stopRotationAnimation()
        carLyricsScroll = null
        carLyricsText = null
        _binding = null
    }
}
