/*
 * Handles one equalizer band's seek bar. Every progress change updates that band's label. Only
 * user drags apply the level through the service and mark the preset as custom. While the shared
 * suppress flag is set, the preset spinner is reset to entry 0, so EqualizerPresetListener ignores
 * that selection. The levels of all bands are then read back from eq and saved.
 */
package com.syrilix.player

import android.media.audiofx.Equalizer
import android.widget.SeekBar
import android.widget.TextView
import com.syrilix.player.databinding.DialogEqualizerBinding
import java.util.concurrent.atomic.AtomicReference

class EqualizerBandListener internal constructor(
    private val minLevel: Int,
    private val bandValueViews: List<TextView>,
    private val band: Int,
    private val settingsFragment: SettingsFragment,
    private val service: MusicService,
    private val suppressPresetListener: AtomicReference<Boolean?>,
    private val dialogBinding: DialogEqualizerBinding,
    private val bandCount: Int,
    private val eq: Equalizer
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is an offset from minLevel; e.g. minLevel -1500 and progress 1500 give level 0.
        val level = (minLevel + progress).toShort()
        bandValueViews[band].text = settingsFragment.formatBandLevel(level)
        if (fromUser) {
            service.setEqualizerBandLevel(band.toShort(), level)
            // A manual band change means no preset applies; -1 is the custom value.
            settingsFragment.prefs.eqPreset = -1
            // Select the first spinner entry without triggering the preset listener
            suppressPresetListener.set(true)
            dialogBinding.spinnerPreset.setSelection(0)
            // Cleared right after, so later spinner choices by the user are handled again.
            suppressPresetListener.set(false)
            // Save band levels
            settingsFragment.prefs.eqBandLevels = (0 until bandCount).map { eq.getBandLevel(it.toShort()) }
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
