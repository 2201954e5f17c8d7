/*
 * The settings screen: one list of SettingItem rows shown through SettingsAdapter. Switch rows
 * store their value in AppPreferences at once; the other rows open the status bar lyric screen or
 * the folder browser, or show a dialog that acts on the bound MusicService (output device,
 * equalizer, sleep timer). Whenever a value changes the whole row list is rebuilt into a new
 * adapter; while a sleep timer runs a main-thread runnable rebuilds it once a second so the row
 * counts down. Clearing the cache measures and deletes Glide's disk cache and the app's cache
 * folder on an IO coroutine, then reports through ClearMemoryCacheAndReport or
 * ClearCacheDoneToast on the main thread.
 */
package com.syrilix.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syrilix.player.databinding.DialogEqualizerBinding
import com.syrilix.player.databinding.DialogSleepTimerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

class SettingsFragment : Fragment() {

    val prefs: AppPreferences by lazy { AppPreferences(requireContext()) }

    private val handler = Handler(Looper.getMainLooper())
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Rebuilds the rows once a second; refresh reposts it only while a sleep timer is active.
     */
    private val timerTick = Runnable { refresh() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_settings).layoutManager =
            LinearLayoutManager(requireContext())
        refresh()
    }

    /**
     * Swaps in a new adapter over the current rows (keeping the scroll position) and schedules the
     * next countdown tick while a sleep timer runs. Does nothing once the view is gone.
     */
    private fun refresh() {
        val rvSettings = view?.findViewById<RecyclerView>(R.id.rv_settings) ?: return
        rvSettings.swapAdapter(SettingsAdapter(buildItems()), false)
        handler.removeCallbacks(timerTick)
        if (service()?.isSleepTimerActive() == true) {
            handler.postDelayed(timerTick, 1000)
        }
    }

    private fun service(): MusicService? = (requireActivity() as MusicActivity).getService()

    private fun toast(text: String) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }

    private fun buildItems(): List<SettingItem> {
        val service = service()
        val deviceId = prefs.audioOutputDeviceId
        val deviceName = service?.getAvailableOutputDevices()
            ?.firstOrNull { it.first == deviceId }?.second ?: DEFAULT_DEVICE
        val sleepSummary = if (service?.isSleepTimerActive() == true) {
            val remaining = service.getSleepTimerRemainingSeconds()
            String.format(Locale.US, "%02d:%02d", remaining / 60, remaining % 60)
        } else {
            "关闭"
        }
        return listOf(
            SettingItem(getString(R.string.background_effect), "", SettingType.SWITCH, prefs.backgroundEffect) {
                prefs.backgroundEffect = !prefs.backgroundEffect
                // Recolours the activity background at once instead of at the next song change.
                val activity = requireActivity() as MusicActivity
                activity.applyDominantColor(activity.currentDominantColor)
                refresh()
            },
            SettingItem(getString(R.string.cd_rotate_mode), "", SettingType.SWITCH, prefs.cdRotateMode) {
                prefs.cdRotateMode = !prefs.cdRotateMode
                refresh()
            },
            SettingItem(getString(R.string.default_player), "", SettingType.SWITCH, prefs.defaultPlayer) {
                prefs.defaultPlayer = !prefs.defaultPlayer
                refresh()
            },
            SettingItem("车机模式", "", SettingType.SWITCH, prefs.carMode) {
                prefs.carMode = !prefs.carMode
                refresh()
            },
            SettingItem(getString(R.string.status_bar_lyric), "", SettingType.SUBMENU) {
                (requireActivity() as MusicActivity).showStatusBarLyricFragment()
            },
            SettingItem("音频输出设备", deviceName, SettingType.VALUE) { showOutputDeviceDialog() },
            SettingItem(getString(R.string.equalizer), "", SettingType.ACTION) { showEqualizerDialog() },
            SettingItem(getString(R.string.sleep_timer), sleepSummary, SettingType.VALUE) { showSleepTimerDialog() },
            SettingItem(
                "累计收听时长",
                formatListeningTime(service?.getTotalPlaybackTime() ?: 0L),
                SettingType.VALUE
            ),
            SettingItem(getString(R.string.folder_browser), "", SettingType.SUBMENU) {
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.fragment_container, FolderBrowserFragment())
                    .addToBackStack(null)
                    .commit()
            },
            SettingItem("清理缓存", "", SettingType.ACTION) { clearCache() }
        )
    }

    private fun showOutputDeviceDialog() {
        val service = service()
        if (service == null) {
            toast(NO_SERVICE)
            return
        }
        val devices = listOf(Pair(-1, DEFAULT_DEVICE)) + service.getAvailableOutputDevices()
        AlertDialog.Builder(requireContext())
            .setTitle("音频输出设备")
            .setItems(devices.map { it.second }.toTypedArray()) { _, which ->
                prefs.audioOutputDeviceId = devices[which].first
                service.applyPreferredOutputDevice()
                refresh()
            }
            .show()
    }

    private fun showEqualizerDialog() {
        val service = service()
        if (service == null || service.getEqualizerNumberOfBands().toInt() == 0) {
            toast("请先播放一首歌曲")
            return
        }
        val eq = service.getEqualizer()!!
        val range = service.getEqualizerBandLevelRange()!!
        val minLevel = range[0].toInt()
        val maxLevel = range[1].toInt()
        val bandCount = service.getEqualizerNumberOfBands().toInt()
        val context = requireContext()
        val dialogBinding = DialogEqualizerBinding.inflate(layoutInflater)
        val suppressPresetListener = AtomicReference<Boolean?>(false)

        val presetNames = listOf("自定义") + (0 until eq.numberOfPresets.toInt()).map {
            service.getEqualizerPresetName(it.toShort()) ?: ""
        }
        dialogBinding.spinnerPreset.adapter =
            ArrayAdapter(context, android.R.layout.simple_spinner_item, presetNames).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

        val bandSeekBars = mutableListOf<SeekBar>()
        val bandValueViews = mutableListOf<TextView>()
        for (band in 0 until bandCount) {
            val level = eq.getBandLevel(band.toShort())
            val freqView = TextView(context).apply {
                text = formatFrequency(service.getEqualizerCenterFreq(band.toShort()))
            }
            val seekBar = SeekBar(context).apply {
                max = maxLevel - minLevel
                progress = level - minLevel
            }
            val valueView = TextView(context).apply { text = formatBandLevel(level) }
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(freqView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(seekBar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f))
            row.addView(valueView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            dialogBinding.llBandsContainer.addView(row)
            bandSeekBars.add(seekBar)
            bandValueViews.add(valueView)
        }
        for (band in 0 until bandCount) {
            bandSeekBars[band].setOnSeekBarChangeListener(
                EqualizerBandListener(
                    minLevel, bandValueViews, band, this, service,
                    suppressPresetListener, dialogBinding, bandCount, eq
                )
            )
        }

        // setSelection(position, false) lays the spinner out at once, so the selection is taken
        // before the listener exists and opening the dialog stores nothing.
        val preset = prefs.eqPreset
        suppressPresetListener.set(true)
        dialogBinding.spinnerPreset.setSelection(if (preset >= 0) preset + 1 else 0, false)
        suppressPresetListener.set(false)
        dialogBinding.spinnerPreset.onItemSelectedListener = EqualizerPresetListener(
            suppressPresetListener, this, service, bandCount, eq, bandSeekBars, minLevel, bandValueViews
        )

        AlertDialog.Builder(context)
            .setTitle(R.string.equalizer)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.confirm, null)
            .show()
    }

    private fun showSleepTimerDialog() {
        val service = service()
        if (service == null) {
            toast(NO_SERVICE)
            return
        }
        val dialogBinding = DialogSleepTimerBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.sleep_timer)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Nothing starts checked, so every option, "off" included, reports a change.
        dialogBinding.rgTimerOptions.clearCheck()
        dialogBinding.rgTimerOptions.setOnCheckedChangeListener { _, checkedId ->
            val minutes = when (checkedId) {
                R.id.rb_timer_15 -> 15
                R.id.rb_timer_30 -> 30
                R.id.rb_timer_45 -> 45
                R.id.rb_timer_60 -> 60
                else -> 0
            }
            if (minutes == 0) {
                service.stopSleepTimer()
                toast(getString(R.string.sleep_timer_cancelled))
            } else {
                service.startSleepTimer(minutes)
                toast(getString(R.string.sleep_timer_set, minutes))
            }
            dialog.dismiss()
            refresh()
        }
        dialog.show()
    }

    private fun clearCache() {
        val context = requireContext().applicationContext
        ioScope.launch {
            try {
                val cacheDir = context.cacheDir
                val glideDir = Glide.getPhotoCacheDir(context)
                var size = folderSize(cacheDir)
                // Glide's folder normally lies inside cacheDir and is then already counted.
                if (glideDir != null && !glideDir.startsWith(cacheDir)) {
                    size += folderSize(glideDir)
                }
                Glide.get(context).clearDiskCache()
                cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                withContext(Dispatchers.Main, ClearMemoryCacheAndReport(this@SettingsFragment, size))
            } catch (e: Exception) {
                withContext(Dispatchers.Main, ClearCacheDoneToast(this@SettingsFragment))
            }
        }
    }

    private fun folderSize(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Millibels as decibels with a sign and one decimal, e.g. 300 → "+3.0 dB". */
    fun formatBandLevel(level: Short): String =
        String.format(Locale.US, "%+.1f dB", level / 100f)

    fun formatCacheSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024f)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
    }

    /** Centre frequencies come in milliHertz. */
    private fun formatFrequency(milliHertz: Int): String {
        val hertz = milliHertz / 1000
        return if (hertz >= 1000) String.format(Locale.US, "%.1f kHz", hertz / 1000f) else "$hertz Hz"
    }

    private fun formatListeningTime(millis: Long): String {
        val seconds = millis / 1000
        return "${seconds / 3600} 小时 ${seconds % 3600 / 60} 分 ${seconds % 60} 秒"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(timerTick)
    }

    override fun onDestroy() {
        super.onDestroy()
        ioScope.cancel()
    }

    companion object {
        private const val DEFAULT_DEVICE = "系统默认"
        private const val NO_SERVICE = "播放服务未连接"
    }
}
