/*
 * Applies the equalizer preset picked in the spinner. Entry 0 means custom, so preset indices are
 * shifted by one. After the service applies a preset, each band's level is read back from eq to
 * move the seek bars and labels. The preset index and the levels are then saved.
 */
package com.syrilix.player

import android.media.audiofx.Equalizer
import android.view.View
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class EqualizerPresetListener internal constructor(
    private val suppressPresetListener: AtomicReference<Boolean?>,
    private val settingsFragment: SettingsFragment,
    private val service: MusicService,
    private val bandCount: Int,
    private val eq: Equalizer,
    private val bandSeekBars: List<SeekBar>,
    private val minLevel: Int,
    private val bandValueViews: List<TextView>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // True only while EqualizerBandListener resets the spinner; null or false let the
        // selection through.
        if (suppressPresetListener.get() == true) return
        // Custom keeps the current band levels and only records -1.
        if (position == 0) {
            settingsFragment.prefs.eqPreset = -1
            return
        }
        // E.g. position 3 selects preset 2.
        val preset = (position - 1).toShort()
        service.setEqualizerPreset(preset)
        settingsFragment.prefs.eqPreset = preset.toInt()
        for (band in 0 until bandCount) {
            val level = eq.getBandLevel(band.toShort())
            // This calls the band listeners with fromUser false, so they refresh labels without
            // resetting the preset.
            bandSeekBars[band].progress = level - minLevel
            bandValueViews[band].text = settingsFragment.formatBandLevel(level)
        }
        // Save band levels
        settingsFragment.prefs.eqBandLevels = (0 until bandCount).map { eq.getBandLevel(it.toShort()) }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
