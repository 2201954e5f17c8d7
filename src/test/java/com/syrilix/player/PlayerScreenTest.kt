/*
 * Drives the player screen and its neighbours the way a user does, through Robolectric. It covers
 * the controls, the background colour, car-mode and full-screen lyrics, the play queue and the
 * mini player. Each test launches the app through Host, usually taps a library row, and then
 * checks views on the activity together with state on the shared Host.service. The main looper
 * runs only when idle is called, so every tap or service call must be followed by idle before its
 * effects can be asserted. Settings are changed mid-test through prefs, and the next screen
 * refresh picks them up.
 */
package com.syrilix.player

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrilix.player.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    /**
     * Kept so that recreate() can rebuild the same activity, as a rotation would.
     */
    private lateinit var controller: ActivityController<MusicActivity>
    private lateinit var activity: MusicActivity
    /**
     * Built on the application context, so the writes the tests make here change the settings the
     * running app reads.
     */
    private val prefs = AppPreferences(RuntimeEnvironment.getApplication())

    /** Launches the app and taps library row [row] (by title: Midnight Coast, Neon Highway, 晨光序曲, 林间小路). */
    private fun playFromLibrary(row: Int, frames: Boolean = false) {
        // Each call starts a fresh activity and replaces both controller and activity.
        launch()
        if (frames) {
            // Animations run as the clock moves (the host turns them off).
            ReflectionHelpers.callStaticMethod<Unit>(ValueAnimator::class.java, "setDurationScale",
                ClassParameter.from(Float::class.javaPrimitiveType, 1f))
            // With the choreographer paused, frames arrive only when idle moves the clock, so the
            // endless album-art rotation cannot keep the looper busy forever.
            ShadowChoreographer.setPaused(true)
        }
        // Index 0 to 3 picks the song by the order listed in the doc comment; idle then lets the
        // service start it and the player screen open.
        rows(R.id.rv_songs)[row].performClick()
        idle()
    }

    private fun launch() {
        controller = Host.launch()
        activity = controller.get()
    }

    /** Recreates the activity, as a rotation does; the new one binds to the service again. */
    private fun recreate() {
        // The activity field must be replaced, because views looked up afterwards have to come
        // from the new instance.
        activity = controller.recreate().get()
        idle()
    }

    /**
     * By default this runs 20 ms of main-looper time, which is enough for posted work but shorter
     * than the player's 500 ms refresh.
     */
    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The !! makes a test fail at once if no screen is in the container.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** Taps the view and lets the player's 500 ms refresh run. */
    private fun tap(id: Int) {
        view<View>(id).performClick()
        idle(500)
    }

    /**
     * This is the drawable resource id the ImageView was last set from, so icons compare as
     * R.drawable ids.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /**
     * Views are only measured and laid out here at a fixed 1080 × 1920 size, so a touch at given
     * coordinates can find a target view.
     */
    private fun layout() {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
    }

    /** A finger tap in the middle of the screen. */
    private fun touchCenter() {
        layout()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The point 540, 960 is the centre of the 1080 × 1920 layout. Both events use time 0
            // and are sent straight to the decor view.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 540f, 960f, 0))
        }
        idle()
    }

    private fun rows(id: Int): List<View> = Host.rows(activity, id, 1080, 1920)

    /** The lyric line shown highlighted (enlarged). */
    private fun highlighted(id: Int): String {
        val text = view<TextView>(id).text as Spanned
        // single() fails the test unless exactly one span is enlarged. The highlighted line is the
        // text that span covers, trimmed of the line's padding.
        val span = text.getSpans(0, text.length, RelativeSizeSpan::class.java).single()
        return text.substring(text.getSpanStart(span), text.getSpanEnd(span)).trim()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Lists every entry of the latest dialog's adapter as a string, in order.
     */
    private fun dialogItems() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun pick(item: Int) {
        // No row view is passed; the list's item-click listener receives the position and id.
        dialog().listView.performItemClick(null, item, item.toLong())
        idle()
    }

    /**
     * The cast fails unless the background is a plain colour.
     */
    private fun background(view: View) = (view.background as ColorDrawable).color

    @Test
    fun playerShowsTheSongAndItsControlsWork() {
        // Frames are needed here so that the album-art rotation can be measured.
        playFromLibrary(0, frames = true)
        val service = Host.service
        assertEquals("Midnight Coast", text(R.id.tv_song_title))
        assertEquals("The Coasters Club", text(R.id.tv_artist))
        // The first sample song lasts 8 seconds.
        assertEquals("00:08", text(R.id.tv_total_time))
        assertEquals(R.drawable.ic_pause, icon(R.id.iv_play_pause))
        val art = view<View>(R.id.iv_album_art)
        // Returns how many degrees the art turned over one second of clock; 0 means it is standing
        // still.
        fun turn(): Float = art.rotation.also { idle(1000) }.let { art.rotation - it }
        // Lets the first frames run so that rotation has started before it is measured.
        idle()
        assertTrue(turn() > 0f)
        tap(R.id.iv_play_pause)
        assertFalse(service.isPlaying())
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause))
        // While paused, the art does not turn at all.
        assertEquals(0f, turn())
        tap(R.id.iv_play_pause)
        assertTrue(service.isPlaying())
        assertTrue(turn() > 0f)
        val seekBar = view<SeekBar>(R.id.seek_bar)
        // Calls the listener as a user drag would (fromUser = true), moving to 6000 ms. The 500 ms
        // idle lets the refresh show 00:06.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 6000, true)
        idle(500)
        assertEquals("00:06", text(R.id.tv_current_time))
        // Previous from the first song wraps to the last library song, and next wraps back again.
        tap(R.id.iv_previous)
        assertEquals("林间小路", text(R.id.tv_song_title))
        tap(R.id.iv_next)
        assertEquals("Midnight Coast", text(R.id.tv_song_title))
        // Four taps cycle playMode through 1, 2, 3 and back to 0. Each pair records the mode and
        // the icon it shows.
        val icons = (1..4).map { tap(R.id.iv_play_mode); service.playMode to icon(R.id.iv_play_mode) }
        assertEquals(listOf(1 to R.drawable.ic_repeat, 2 to R.drawable.ic_repeat_one,
            3 to R.drawable.ic_shuffle, 0 to R.drawable.ic_repeat), icons)
        tap(R.id.iv_play_mode)
        tap(R.id.iv_play_mode)
        // The two taps leave mode 2, shown with ic_repeat_one. After 8000 ms the 8-second song has
        // ended, yet the same title is still playing.
        idle(8000)
        assertEquals("Midnight Coast", text(R.id.tv_song_title))
        assertTrue(service.isPlaying())
        tap(R.id.tv_playback_speed)
        // The speed list has six entries, so pick(4) selects 1.5x. The choice applies only after
        // the positive button is pressed.
        assertEquals(listOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"), dialogItems())
        pick(4)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1.5x", text(R.id.tv_playback_speed))
        assertEquals(1.5f, service.playbackSpeed)
        // With rotation turned off, the next song change must leave the art at 0 degrees.
        prefs.cdRotateMode = false
        tap(R.id.iv_previous)
        assertEquals(0f, view<View>(R.id.iv_album_art).rotation)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backgroundTakesTheArtColourOrThePlainDarkOnes() {
        playFromLibrary(0)
        val root = view<View>(R.id.root_layout)
        // With no art, the root uses this colour at alpha 0xB2 (178) and the screen view uses it
        // at 0x80 (128). These alphas are checked again below with art.
        assertEquals(0xB21BA1E2.toInt(), background(root))
        assertEquals(0x801BA1E2.toInt(), background(screen().requireView()))
        // A song whose album art is green.
        val art = File(activity.cacheDir, "art.png")
        // This builds a 16 × 16 opaque bitmap of one colour and stores it as a PNG in the cache
        // folder.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, art.outputStream())
        val songs = Host.service.getQueue().toList()
        // Replaces the queue with a copy of the second song that points at this art, plus the
        // third song, and plays index 0. The 500 ms idle lets the player refresh.
        Host.service.setQueue(listOf(songs[1].copy(albumArtPath = Uri.fromFile(art).toString()), songs[2]), 0)
        idle(500)
        val colour = background(root)
        assertEquals(178, Color.alpha(colour))
        // Each channel may differ from 0x2E, 0x7D, 0x32 by up to 8, since the colour taken from
        // the art need not match exactly.
        assertTrue(listOf(Color.red(colour) - 0x2E, Color.green(colour) - 0x7D, Color.blue(colour) - 0x32).all { it in -8..8 })
        // The screen view uses the same RGB as the root, but at alpha 128.
        assertEquals(Color.argb(128, Color.red(colour), Color.green(colour), Color.blue(colour)), background(screen().requireView()))
        // With the effect off, the next song gets the plain resource colours instead of art
        // colours.
        prefs.backgroundEffect = false
        tap(R.id.iv_next)
        assertEquals(ContextCompat.getColor(activity, R.color.background_dark), background(root))
        assertEquals(ContextCompat.getColor(activity, R.color.player_bg), background(screen().requireView()))
    }

    @Test
    fun carModeShowsTheLyricsFollowingPlayback() {
        prefs.carMode = true
        playFromLibrary(0)
        // At 2 s into the first song, this line is the one enlarged. After a further 1.5 s (3.5 s
        // in total) the next line is.
        idle(2000)
        assertEquals("Salt wind through the open door", highlighted(R.id.tv_car_lyrics))
        idle(1500)
        assertEquals("Radio hums a song we know", highlighted(R.id.tv_car_lyrics))
        tap(R.id.iv_next)
        // The next song has no lyrics, so only the plain no-lyrics text is shown.
        assertEquals("暂无歌词", text(R.id.tv_car_lyrics))
    }

    @Test
    fun lyricsScreenShowsTheSongsLyricsOrTheHint() {
        playFromLibrary(0)
        // At 3.1 s the second lyric line is current when the lyrics screen opens.
        idle(3100)
        tap(R.id.iv_album_art)
        assertTrue(screen() is LyricsFragment)
        assertEquals("Radio hums a song we know", highlighted(R.id.tv_lyrics))
        // Changing song while the lyrics screen is open must replace the lines with the hint text.
        Host.service.next()
        idle(300)
        assertTrue(text(R.id.tv_lyrics).startsWith("暂无歌词\n\n提示"))
        // A tap anywhere on the lyrics screen returns to the player.
        touchCenter()
        assertTrue(screen() is PlayerFragment)
        tap(R.id.iv_next)
        tap(R.id.iv_album_art)
        assertTrue(text(R.id.tv_lyrics).startsWith("暂无歌词\n\n提示"))
        // Without a file beside it, the lyrics the media store indexes under the song's name.
        activity.onBackPressed()
        idle()
        val song = Host.service.getQueue()[0]
        // With filePath null, index 0 is this changed copy of the first queue song.
        Host.service.setQueue(listOf(song.copy(filePath = null)), 0)
        idle()
        tap(R.id.iv_album_art)
        assertTrue(text(R.id.tv_lyrics).startsWith("Headlights on the empty road"))
    }

    @Test
    fun playQueueMarksTheCurrentSongPlaysATapAndEditsByLongPress() {
        playFromLibrary(0)
        val service = Host.service
        tap(R.id.iv_playlist)
        // Only the playing row shows the indicator.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            rows(R.id.rv_queue).map { it.findViewById<View>(R.id.view_indicator).visibility })
        rows(R.id.rv_queue)[2].performClick()
        idle()
        assertEquals("晨光序曲", service.getCurrentSong()!!.title)
        assertEquals(View.VISIBLE, rows(R.id.rv_queue)[2].findViewById<View>(R.id.view_indicator).visibility)
        // A long press on the current song offers only the play-next item.
        rows(R.id.rv_queue)[2].performLongClick()
        assertEquals(listOf(activity.getString(R.string.play_next)), dialogItems())
        rows(R.id.rv_queue)[0].performLongClick()
        // Play next moves Midnight Coast to just after the current song. Order: Neon Highway,
        // 晨光序曲, Midnight Coast, 林间小路.
        pick(0)
        assertEquals(listOf("Neon Highway", "晨光序曲", "Midnight Coast", "林间小路"),
            rows(R.id.rv_queue).map { it.findViewById<TextView>(R.id.tv_song_name).text.toString() })
        rows(R.id.rv_queue)[3].performLongClick()
        assertEquals(activity.getString(R.string.remove_from_queue), dialogItems()[1])
        // Item 1 removes the last row, leaving 3, and the current song stays unchanged.
        pick(1)
        assertEquals(3, rows(R.id.rv_queue).size)
        assertEquals("晨光序曲", service.getCurrentSong()!!.title)
        // After recreation the queue screen is restored, and the indicator has followed 晨光序曲 to
        // row 1.
        recreate()
        assertTrue(screen() is PlayQueueFragment)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE),
            rows(R.id.rv_queue).map { it.findViewById<View>(R.id.view_indicator).visibility })
    }

    @Test
    fun miniPlayerShowsTheSongAndOpensThePlayer() {
        launch()
        val bar = view<View>(R.id.mini_player_container)
        // The mini player is hidden until a song starts.
        assertEquals(View.GONE, bar.visibility)
        rows(R.id.rv_songs)[1].performClick()
        idle()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Neon Highway", text(R.id.tv_mini_song_name))
        // Back leaves the player for the library, where the mini player is the way to return.
        activity.onBackPressed()
        idle()
        assertTrue(screen() is LocalMusicFragment)
        tap(R.id.mini_player_container)
        assertTrue(screen() is PlayerFragment)
        // The speed is set on the service directly. After recreation the rebound player must read
        // it back and show 1.5x.
        Host.service.playbackSpeed = 1.5f
        recreate()
        assertTrue(screen() is PlayerFragment)
        assertEquals("1.5x", text(R.id.tv_playback_speed))
        // From Neon Highway, next goes to the third library song.
        tap(R.id.iv_next)
        assertEquals("晨光序曲", text(R.id.tv_song_title))
    }
}
