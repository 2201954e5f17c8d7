/* The settings screen, the status bar lyric screen and the folder browser, used as a user does. */
package com.syrilix.player

import android.animation.ValueAnimator
import android.app.Notification
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.syrilix.player.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Optional

/**
 * The PresetEqualizer shadow is registered for this class, so every Equalizer the app creates uses
 * its presets and range.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.syrilix.player"], shadows = [PresetEqualizer::class])
class SettingsScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new AppPreferences is created on each read, so assertions see the stored values.
     */
    private val prefs get() = AppPreferences(app)
    private lateinit var activity: MusicActivity

    /** Launches the app and plays the first [songs] of the library, if any. */
    private fun launch(songs: Int) {
        activity = Host.launch().get()
        // The first songs of the library scan are queued, starting from index 0.
        if (songs > 0) Host.service.setQueue(MusicStore.scanMusic(app).take(songs), 0)
        idle()
    }

    private fun openSettings() {
        activity.findViewById<View>(R.id.iv_settings).performClick()
        idle()
    }

    private fun settings(songs: Int = 0) {
        launch(songs)
        openSettings()
    }

    /**
     * Runs the main looper [ms] on, then ends the screens' slide animations: the host never draws
     * the window, so they never end by themselves and the screen a slide hides keeps its view.
     */
    private fun idle(ms: Long = 0) {
        // Moves the main looper's clock forward by ms. The following idle() runs anything the
        // animation end posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ReflectionHelpers.callInstanceMethod<Unit>(activity.supportFragmentManager, "endAnimatingAwayFragments")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** The rows a list shows on a 1080 × 2400 window. */
    private fun rows(id: Int): List<View> {
        idle()
        return Host.rows(activity, id, 1080, 2400)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Picks a settings row by its visible title. first() fails the test if no row has that title.
     */
    private fun row(title: String) = rows(R.id.rv_settings).first { text(it, R.id.tv_setting_title) == title }

    private fun tap(title: String) {
        row(title).performClick()
        idle()
    }

    /**
     * The row's value text, for example a device name or the remaining timer.
     */
    private fun value(title: String) = text(row(title), R.id.tv_setting_value)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun back() {
        activity.onBackPressed()
        idle()
    }

    @Test
    fun switchesChangeBackgroundArtLayoutAndDefaultPlayer() {
        settings(songs = 1)
        // Each tap flips one switch. The expected values show that the first two started on and
        // the last two off.
        for (title in listOf("背景效果", "CD 旋转模式", "默认播放器", "车机模式")) tap(title)
        assertEquals(listOf(false, false, true, true),
            listOf(prefs.backgroundEffect, prefs.cdRotateMode, prefs.defaultPlayer, prefs.carMode))
        assertEquals(listOf(false, false, true, true), listOf("背景效果", "CD 旋转模式", "默认播放器", "车机模式")
            .map { row(it).findViewById<SwitchCompat>(R.id.switch_setting).isChecked })
        val dark = ContextCompat.getColor(app, R.color.background_dark)
        // With the background effect off, the root takes the plain dark colour at once, before any
        // song changes.
        assertEquals(dark, (activity.findViewById<View>(R.id.root_layout).background as ColorDrawable).color)

        back()
        // Animations on (the host turns them off), so a turning CD would turn; frames then come
        // only as the clock moves, so that endless animation cannot keep the looper busy.
        ReflectionHelpers.callStaticMethod<Unit>(ValueAnimator::class.java, "setDurationScale", ClassParameter.from(Float::class.java, 1f))
        ShadowChoreographer.setPaused(true)
        rows(R.id.rv_songs)[0].performClick()
        idle(100)
        val player = screen().requireView()
        // Car mode swaps in the layout that has the car lyrics view.
        assertTrue(player.findViewById<View>(R.id.scroll_car_lyrics) != null)
        assertEquals(ContextCompat.getColor(app, R.color.player_bg), (player.background as ColorDrawable).color)
        // Still art: over the first seconds of playback it never turns.
        assertEquals(List(8) { 0f }, List(8) { idle(500).let { player.findViewById<View>(R.id.iv_album_art).rotation } })
    }

    @Test
    fun statusBarLyricScreenShowsAndStoresEachValue() {
        // Stored before launch, so the screen's first display shows them.
        prefs.statusBarLyricXOffset = 30
        prefs.statusBarLyricSize = 20
        settings()
        tap("状态栏歌词")
        assertTrue(screen() is StatusBarLyricFragment)
        val ids = listOf(R.id.seek_x_offset, R.id.seek_y_offset, R.id.seek_text_size, R.id.seek_text_alpha)
        fun shown(): List<Any> {
            val view = screen().requireView()
            return listOf(view.findViewById<SwitchCompat>(R.id.switch_status_bar_lyric).isChecked) +
                ids.map { view.findViewById<SeekBar>(it).progress } +
                view.findViewById<Button>(R.id.btn_color_picker).currentTextColor
        }
        // The expected values are: switch off, x 30, y 0, size 20 shown as progress 12, alpha 255,
        // and colour -1 (white).
        assertEquals(listOf(false, 30, 0, 12, 255, -1), shown())

        val view = screen().requireView()
        view.findViewById<View>(R.id.switch_status_bar_lyric).performClick()
        val moved = listOf(50, 60, 2, 100)
        // Setting progress from code still updates the stored values. Progress 2 on the size bar
        // is stored as size 10, since the bar is offset by 8, as 20 → 12 above shows.
        ids.forEachIndexed { i, id -> view.findViewById<SeekBar>(id).progress = moved[i] }
        view.findViewById<View>(R.id.btn_color_picker).performClick()
        idle()
        // The colour list's item 1 is stored as accent_green.
        dialog().listView.performItemClick(null, 1, 1)
        idle()
        val green = ContextCompat.getColor(app, R.color.accent_green)
        assertEquals(listOf(true, 50, 60, 10, 100, green), with(prefs) {
            listOf(statusBarLyricEnabled, statusBarLyricXOffset, statusBarLyricYOffset,
                statusBarLyricSize, statusBarLyricAlpha, statusBarLyricColor)
        })
        back()
        tap("状态栏歌词")
        // After reopening, the screen shows the stored values again.
        assertEquals(listOf<Any>(true) + moved + green, shown())
    }

    @Test
    fun chosenOutputDeviceIsStoredAppliedAndShown() {
        var player: MediaPlayer? = null
        // Captures each MediaPlayer the app creates, so its preferred output device can be
        // checked.
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setOutputDevices(listOf(device(11, "耳机"), device(12, "蓝牙音箱")))
        settings(songs = 1)
        assertEquals("系统默认", value("音频输出设备"))
        tap("音频输出设备")
        assertEquals(listOf("系统默认", "耳机", "蓝牙音箱"),
            (0 until 3).map { dialog().listView.adapter.getItem(it).toString() })
        // Item 2 is the device with id 12, so 12 is stored and set on the player.
        dialog().listView.performItemClick(null, 2, 2)
        idle()
        assertEquals(12, prefs.audioOutputDeviceId)
        assertEquals(12, player!!.preferredDevice?.id)
        assertEquals("蓝牙音箱", value("音频输出设备"))
        tap("音频输出设备")
        // Choosing the system default stores -1 and clears the player's preferred device.
        dialog().listView.performItemClick(null, 0, 0)
        idle()
        assertEquals(-1, prefs.audioOutputDeviceId)
        assertEquals(null, player!!.preferredDevice)
        assertEquals("系统默认", value("音频输出设备"))
    }

    /** An output (sink) device as the audio manager lists it. */
    private fun device(id: Int, name: String): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        // The builder gives no way to set a name, role or id, so these are written into the
        // device's port fields by reflection.
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(port, "mName", name)
        ReflectionHelpers.setField(port, "mRole", 2) // AudioPort.ROLE_SINK
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id)
        return device
    }

    @Test
    fun equalizerPresetsAndBandsAreStoredAndKeptForTheNextSong() {
        settings()
        tap("均衡器")
        // Without a current song the equalizer does not open; a toast asks for one first.
        assertEquals("请先播放一首歌曲", ShadowToast.getTextOfLatestToast())
        Host.service.setQueue(MusicStore.scanMusic(app).take(2), 0)
        idle()
        tap("均衡器")
        fun spinner() = dialog().findViewById<Spinner>(R.id.spinner_preset)!!
        fun band(i: Int, child: Int) = (dialog().findViewById<ViewGroup>(R.id.ll_bands_container)!!.getChildAt(i) as ViewGroup).getChildAt(child)
        // Child 1 of each band row is its seek bar and child 2 its dB label.
        fun bars() = (0 until 5).map { (band(it, 1) as SeekBar).progress }
        fun values() = (0 until 5).map { (band(it, 2) as TextView).text.toString() }
        // Spinner position 0 is custom, and the shadow's presets follow from 1.
        assertEquals(listOf("自定义", "Rock", "Jazz"), (0 until 3).map { spinner().getItemAtPosition(it) })

        spinner().setSelection(1)
        idle()
        // Rock sets every band to 300. The bar shows 300 − (−1500) = 1800, because progress counts
        // from the range minimum.
        assertEquals(List(5) { 1800 }, bars())
        assertEquals(List(5) { "+3.0 dB" }, values())
        // Stored preset index is spinner position − 1, so Rock is 0.
        assertEquals(0, prefs.eqPreset)

        // One step right raises band 2 from 1800 to 1950, which is 450, shown as +4.5 dB.
        band(2, 1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        idle()
        assertEquals("+4.5 dB", values()[2])
        assertEquals(0, spinner().selectedItemPosition)
        // Moving any band by hand switches to custom (-1) and stores all five levels.
        assertEquals(-1, prefs.eqPreset)
        assertEquals(listOf<Short>(300, 300, 450, 300, 300), prefs.eqBandLevels)

        Host.service.next()
        idle()
        tap("均衡器")
        // A new song reapplies the stored custom levels, not the preset.
        assertEquals(listOf(1800, 1800, 1950, 1800, 1800), bars())
        assertEquals(0, spinner().selectedItemPosition)
    }

    @Test
    fun sleepTimerCountsDownThenPausesAndOffCancelsIt() {
        settings(songs = 4)
        tap("睡眠定时")
        dialog().findViewById<View>(R.id.rb_timer_15)!!.performClick()
        idle()
        // The 15-minute option takes effect as soon as it is clicked, with no confirm button.
        assertEquals("已设置 15 分钟后停止播放", ShadowToast.getTextOfLatestToast())
        // After 5 minutes, 10:00 remains. The service notification shows the same time.
        idle(5 * 60_000)
        assertEquals("10:00", value("睡眠定时"))
        val extras = shadowOf(Host.service).lastForegroundNotification.extras
        assertEquals("Sleep timer: 10m 0s", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertTrue(Host.service.isPlaying())
        // Two extra seconds past the end let the timer fire and pause playback. The row then shows
        // off again.
        idle(10 * 60_000 + 2000)
        assertFalse(Host.service.isPlaying())
        assertEquals("关闭", value("睡眠定时"))

        Host.service.play()
        tap("睡眠定时")
        dialog().findViewById<View>(R.id.rb_timer_15)!!.performClick()
        idle()
        tap("睡眠定时")
        // Turning the timer off cancels the 15 minutes just set, so playback continues past the
        // time it would have ended.
        dialog().findViewById<View>(R.id.rb_timer_off)!!.performClick()
        idle()
        assertEquals("已取消睡眠定时", ShadowToast.getTextOfLatestToast())
        assertEquals("关闭", value("睡眠定时"))
        idle(16 * 60_000)
        assertTrue(Host.service.isPlaying())
    }

    @Test
    fun listeningTimeShowsTheAccumulatedTime() {
        launch(songs = 4)
        // 65 s of playback reads as 0 hours, 1 minute and 5 seconds.
        idle(65_000)
        openSettings()
        assertEquals("0 小时 1 分 5 秒", value("累计收听时长"))
    }

    @Test
    fun folderBrowserGroupsSongsByFolderAndPlaysOne() {
        settings()
        tap("文件夹浏览")
        val folders = rows(R.id.rv_folders)
        // Each row joins the folder name and its song count. The folders are Night Drive and 晨光.
        assertEquals(listOf("Night Drive 2 首", "晨光 2 首"),
            folders.map { text(it, R.id.tv_folder_name) + " " + text(it, R.id.tv_folder_info) })
        // Tapping a folder queues its songs and plays the first one.
        folders[1].performClick()
        idle()
        assertTrue(screen() is PlayerFragment)
        assertEquals(listOf("晨光序曲", "林间小路"), Host.service.getQueue().map { it.title })
        assertEquals("晨光序曲", Host.service.getCurrentSong()?.title)
    }

    @Test
    fun clearCacheEmptiesTheCacheFolderAndGivesTheSize() {
        settings()
        // 1536 bytes, which the toast rounds to 1.5 KB.
        File(app.cacheDir, "art.tmp").writeBytes(ByteArray(1536))
        tap("清理缓存")
        // The cache is cleared off the main thread, so this polls for up to 100 × 20 ms until the
        // toast appears.
        for (i in 0 until 100) if (ShadowToast.getTextOfLatestToast() == null) Thread.sleep(20).also { idle() }
        assertEquals("缓存已清理 (1.5 KB)", ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.cacheDir.listFiles()!!.size)
    }
}

/** Robolectric's equalizer (5 bands) with a ±15 dB range and presets Rock and Jazz: every band +3 / -3 dB. */
@Implements(Equalizer::class)
class PresetEqualizer : ShadowEqualizer() {
    /**
     * Supplies the defaults this shadow adds: band level 0, a range of -1500 to 1500, two presets,
     * and their names.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // Reads the request from a duplicate in native order, so the caller's buffer keeps its
        // position and order. The int at offset 0 is the parameter.
        val key = parameter.duplicate().order(ByteOrder.nativeOrder())
        return when (key.getInt(0)) {
            Equalizer.PARAM_BAND_LEVEL -> bytes(AudioEffect.shortToByteArray(0))
            Equalizer.PARAM_LEVEL_RANGE -> bytes(AudioEffect.shortToByteArray(-1500) + AudioEffect.shortToByteArray(1500))
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> bytes(AudioEffect.shortToByteArray(2))
            // For a preset name, the int at offset 4 is the preset index. The name is returned
            // with a trailing zero byte.
            Equalizer.PARAM_GET_PRESET_NAME -> bytes(listOf("Rock", "Jazz")[key.getInt(4)].toByteArray() + 0)
            else -> super.getDefaultParameter(parameter)
        }
    }

    private fun bytes(value: ByteArray) = Optional.of(ByteBuffer.wrap(value))

    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        // Setting the current preset also writes the preset's level into each of the 5 bands: +300
        // for preset 0, −300 for any other.
        if (AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
            val level = AudioEffect.shortToByteArray(if (AudioEffect.byteArrayToShort(value) == 0.toShort()) 300 else -300)
            for (band in 0 until 5) {
                // Each band key is 8 bytes, the band-level parameter followed by the band number,
                // and the value is 2 bytes.
                val key = AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL) + AudioEffect.intToByteArray(band)
                super.native_setParameter(8, key, 2, level)
            }
        }
        // The original call is still passed on, so the preset itself is stored as well.
        return super.native_setParameter(psize, param, vsize, value)
    }
}
