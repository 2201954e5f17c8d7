/*
 * Drives MusicService under Robolectric with the media-store provider and decoder from the stubs
 * package registered first. Before each test it creates the service and queues every scanned song
 * from index 0. The create listener keeps the shadow of the newest MediaPlayer, so tests read the
 * volume and state of whichever player the service made last. Simulated time moves only through
 * idle(), which runs the main looper forward. Song ends, the repeat filter and the listening-time
 * total all depend on that clock.
 */
package com.syrilix.player

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.syrilix.player.MusicService.Companion.PLAY_MODE_REPEAT_ALL
import com.syrilix.player.MusicService.Companion.PLAY_MODE_REPEAT_ONE
import com.syrilix.player.MusicService.Companion.PLAY_MODE_SHUFFLE
import com.syrilix.player.stubs.MediaDecoder
import com.syrilix.player.stubs.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.syrilix.player"])
class MusicServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<MusicService>
    private lateinit var service: MusicService
    private lateinit var songs: List<Song>
    /**
     * Null until the service creates its first player, then replaced by each later player it
     * creates, so it always refers to the most recent one.
     */
    private var player: ShadowMediaPlayer? = null

    /** The sample's songs by title: Midnight Coast, Neon Highway, 晨光序曲, 林间小路; the first plays. */
    @Before
    fun playFirstSong() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStoreProvider.AUTHORITY)
        MediaDecoder.install(app)
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        controller = Robolectric.buildService(MusicService::class.java).create()
        service = controller.get()
        songs = MusicStore.scanMusic(app)
        service.setQueue(songs, 0)
        idle()
    }

    /**
     * With the default 0 only tasks already due run; a larger value moves the looper clock forward
     * by that many milliseconds and runs what falls due on the way.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun title() = service.getCurrentSong()!!.title

    private fun titles() = service.getQueue().map { it.title }

    /**
     * Delivers the action straight to onStartCommand with start id 1, bypassing any
     * started-service dispatch, then idles so the posted work runs.
     */
    private fun send(action: String) {
        service.onStartCommand(Intent(action), 0, 1)
        idle()
    }

    /**
     * Read afresh on each call, because the service posts a new foreground notification when the
     * state changes, e.g. the middle action turning from Pause to Play.
     */
    private fun notification(): Notification = shadowOf(service).lastForegroundNotification

    @Test
    fun notificationShowsTheSongAndPreviousPlayPauseNext() {
        val extras = notification().extras
        assertEquals("Midnight Coast", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("The Coasters Club", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Previous", "Pause", "Next"), notification().actions.map { it.title.toString() })
        // Each button is a media-button broadcast: MediaButtonReceiver hands it to the service,
        // which passes it to its media session.
        press(1)
        assertFalse(service.isPlaying())
        assertEquals("Play", notification().actions[1].title.toString())
        press(1)
        assertTrue(service.isPlaying())
        press(2)
        assertEquals("Neon Highway", title())
        press(0)
        assertEquals("Midnight Coast", title())
    }

    /**
     * Robolectric only records the started-service intent that the broadcast leads to, so the test
     * takes it with nextStartedService and delivers it to onStartCommand itself.
     */
    private fun press(action: Int) {
        notification().actions[action].actionIntent.send()
        idle()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        idle()
    }

    /**
     * The second ACTION_NEXT arrives with the clock unmoved and is dropped, so only one skip
     * happens; after idle(400) the next one is accepted.
     */
    @Test
    fun actionIntentsDrivePlaybackAndRepeatsWithin400msAreDropped() {
        send("ACTION_PAUSE")
        assertFalse(service.isPlaying())
        send("ACTION_PLAY_PAUSE")
        assertTrue(service.isPlaying())
        send("ACTION_NEXT")
        send("ACTION_NEXT")
        assertEquals("Neon Highway", title())
        idle(400)
        send("ACTION_NEXT")
        assertEquals("晨光序曲", title())
        send("ACTION_PREV")
        assertEquals("Neon Highway", title())
        send("ACTION_STOP")
        assertFalse(service.isPlaying())
        send("ACTION_PLAY")
        assertTrue(service.isPlaying())
    }

    /**
     * Ducking lowers the left volume to 0.2 while the player stays STARTED, and gain restores 1. A
     * transient loss pauses and gain resumes, but after a permanent loss a later gain leaves the
     * player PAUSED until play() is called.
     */
    @Test
    fun focusLossPausesOrDucksUntilGainAndBecomingNoisyPauses() {
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, player!!.leftVolume)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player!!.leftVolume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(ShadowMediaPlayer.State.PAUSED, player!!.state)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(service.isPlaying())
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(ShadowMediaPlayer.State.PAUSED, player!!.state)
        service.play()
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        assertFalse(service.isPlaying())
        assertEquals(ShadowMediaPlayer.State.PAUSED, player!!.state)
    }

    /**
     * idle(8100) carries the clock past the end of Midnight Coast, so the default mode moves on to
     * Neon Highway. Under repeat-all the last index 3 wraps to index 0, and repeat-one restarts
     * the same song with progress below 1000. Four shuffle ends must cover all four titles.
     */
    @Test
    fun endOfSongFollowsThePlayMode() {
        idle(8100)
        assertEquals("Neon Highway", title())
        service.playMode = PLAY_MODE_REPEAT_ALL
        service.setQueue(songs, 3)
        idle(7600)
        assertEquals("Midnight Coast", title())
        service.playMode = PLAY_MODE_REPEAT_ONE
        idle(8100)
        assertEquals("Midnight Coast", title())
        assertTrue(service.isPlaying() && service.getProgress() < 1000)
        service.playMode = PLAY_MODE_SHUFFLE
        val played = (1..4).map { idle(8600); title() }
        assertEquals(songs.map { it.title }.toSet(), played.toSet())
    }

    /**
     * 3000 ms before the pause plus 2000 ms after it make 5000; the 5000 ms paused are not
     * counted. A freshly created service reads the same total after the first is destroyed, so the
     * figure is stored outside the instance.
     */
    @Test
    fun listeningTimeAddsUpAcrossPausesAndSurvivesARestart() {
        idle(3000)
        service.pause()
        idle(5000)
        service.play()
        idle(2000)
        assertEquals(5000L, service.getTotalPlaybackTime())
        controller.destroy()
        val restarted = Robolectric.buildService(MusicService::class.java).create().get()
        assertEquals(5000L, restarted.getTotalPlaybackTime())
    }

    /**
     * previous() from index 0 wraps to the last song and next() from the last wraps to the first,
     * while repeat-one keeps next() on the same song. In shuffle, four nexts visit four distinct
     * songs and end back on the start; previous() then returns to order[2], walking back through
     * the shuffle history.
     */
    @Test
    fun nextAndPreviousWrapPerMode() {
        service.previous()
        assertEquals("林间小路", title())
        service.next()
        assertEquals("Midnight Coast", title())
        service.playMode = PLAY_MODE_REPEAT_ONE
        service.next()
        assertEquals("Midnight Coast", title())
        service.playMode = PLAY_MODE_SHUFFLE
        val order = (1..4).map { service.next(); title() }
        assertEquals(4, order.toSet().size)
        assertEquals("Midnight Coast", order.last())
        service.previous()
        assertEquals(order[2], title())
    }

    /**
     * Starting at 晨光序曲, moveToNextPlay(0) moves Midnight Coast behind it. Removing index 1, the
     * current song, is refused, while removing index 0 succeeds. playNext skips the current song
     * and inserts Neon Highway and 林间小路 after it, moving 林间小路 up, so it returns 2 and the current
     * index becomes 0.
     */
    @Test
    fun queueEditsKeepTheCurrentSong() {
        service.setQueue(songs, 2)
        service.moveToNextPlay(0)
        assertEquals(listOf("Neon Highway", "晨光序曲", "Midnight Coast", "林间小路"), titles())
        assertFalse(service.removeFromQueue(1))
        assertTrue(service.removeFromQueue(0))
        assertEquals(2, service.playNext(listOf(songs[1], songs[3], songs[2])))
        assertEquals(listOf("晨光序曲", "Neon Highway", "林间小路", "Midnight Coast"), titles())
        assertEquals(0, service.getCurrentIndex())
        assertEquals("晨光序曲", title())
    }

    /**
     * A song whose path cannot be opened is passed over in favour of the next one. With every path
     * missing nothing plays, and the test passes only if pause() and seekTo() throw nothing once
     * the player emulates invalid-state errors.
     */
    @Test
    fun songsThatFailToOpenAreSkippedAndReleased() {
        val missing = songs.map { it.copy(dataPath = "/missing/${it.id}.wav") }
        service.setQueue(listOf(missing[0], songs[1]), 0)
        idle()
        assertEquals("Neon Highway", title())
        // As on a device, the player throws once released.
        player!!.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        service.setQueue(missing, 0)
        idle()
        assertFalse(service.isPlaying())
        service.pause()
        service.seekTo(1000)
    }
}
