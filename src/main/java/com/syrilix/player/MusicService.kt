/*
 * Runs an Android service, both bound and started, that owns one MediaPlayer, plays songs from an
 * in-memory queue and mirrors its state to a MediaSessionCompat, a foreground notification and one
 * MusicCallback. Control comes from bound clients, notification and headset buttons, audio focus
 * changes and the becoming-noisy broadcast, and all of it ends up in play, pause, next, previous
 * and playSong. playSong swaps in a new player and prepares it asynchronously. Only the prepared
 * listener starts audio, attaches the equalizer and pushes song, state, metadata, notification and
 * progress updates. Queue edits, shuffle order, the sleep timer and listening-time totals all
 * share currentIndex and isPlaying.
 */
package com.syrilix.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import androidx.palette.graphics.Palette
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The service implements the completion and focus listeners itself, so this one instance is passed
 * to every MediaPlayer and to every audio focus request. onCompletion ignores players other than
 * the current one.
 */
class MusicService : Service(), MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    // ============================================================
    // Binder
    // ============================================================
    private val binder = MusicBinder()

    /**
     * onBind returns this binder. A client in the same process casts the IBinder to MusicBinder
     * and calls getService, then calls this service's public methods directly.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicService = this@MusicService
    }

    /**
     * Every bind receives the same binder instance.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    // ============================================================
    // Callback interface
    // ============================================================
    interface MusicCallback {
        /**
         * Fires from the prepared listener once the new song has actually started, not when
         * playSong is called.
         */
        fun onSongChanged(song: Song)
        fun onPlaybackStateChanged(isPlaying: Boolean)
        /**
         * Both values are milliseconds from MediaPlayer and arrive about once per second while
         * progress updates run. Both are 0 when there is no player or it cannot report.
         */
        fun onProgressChanged(progress: Int, duration: Int)
        /**
         * Receives the remaining whole seconds on each timer tick, and 0 whenever stopSleepTimer
         * runs.
         */
        fun onSleepTimerTick(remainingSeconds: Int)
        /**
         * Receives an ARGB int: the dominant color of the album art, or a fixed fallback constant
         * when there is no usable art.
         */
        fun onDominantColorExtracted(color: Int)
    }

    /**
     * Holds a single listener. Setting a new one replaces the old one, and null detaches it. Every
     * notify site uses a safe call, so with no listener the calls are skipped.
     */
    private var callback: MusicCallback? = null

    fun setCallback(callback: MusicCallback?) {
        this.callback = callback
    }

    // ============================================================
    // Core player components
    // ============================================================
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created per player in initEqualizer and released whenever playSong replaces the player. It
     * is null from a song switch until the new player has prepared.
     */
    private var equalizer: Equalizer? = null
    /**
     * Created once in onCreate. Its token ties the notification's MediaStyle to this session.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Looked up in onCreate and used for focus requests and output-device lists. Every use is a
     * safe call.
     */
    private var audioManager: AudioManager? = null

    // ============================================================
    // Queue & playback state
    // ============================================================
    private var queue = mutableListOf<Song>()
    /**
     * Index into queue of the song that is loaded or loading. Queue edits shift it so that it
     * keeps pointing at the same song.
     */
    private var currentIndex = 0
    /**
     * Records what this service last commanded, not the live player state. It becomes true after a
     * successful start and false on pause or on an error from the current player.
     */
    private var isPlaying = false
    /** Set when a transient focus loss paused playback, so that regaining focus resumes it. */
    private var resumeOnFocusGain = false
    /** Songs in a row that failed to open; playSong stops skipping once each song has failed. */
    private var failedLoads = 0

    // Duplication guard for media actions (notification taps)
    private var lastMediaActionTime = 0L
    /**
     * Together with lastMediaActionTime, this remembers the last accepted intent action, so
     * isDuplicated can drop the same action when it repeats within 400 ms.
     */
    private var lastMediaAction = ""

    // ============================================================
    // Play modes
    // ============================================================
    companion object {
        /**
         * Values for playMode. next treats any other value like sequential.
         */
        const val PLAY_MODE_SEQUENTIAL = 0
        const val PLAY_MODE_REPEAT_ALL = 1
        const val PLAY_MODE_REPEAT_ONE = 2
        const val PLAY_MODE_SHUFFLE = 3

        /**
         * createNotificationChannel and updateNotification share these ids. Because the
         * notification id never changes, each startForeground call replaces the existing
         * notification in place.
         */
        const val CHANNEL_ID = "music_playback_channel"
        const val NOTIFICATION_ID = 1001
        /**
         * Key under which the running listening total, in milliseconds, is stored in the
         * playback_stats preferences.
         */
        const val KEY_TOTAL_PLAYBACK_MS = "total_playback_ms"
    }

    /**
     * The setter draws a fresh random order every time shuffle is assigned, even if shuffle was
     * already set. Sequential and repeat-all behave the same in next: both wrap from the last song
     * to the first.
     */
    var playMode = PLAY_MODE_SEQUENTIAL
        set(value) {
            field = value
            if (value == PLAY_MODE_SHUFFLE) {
                shuffleIndices()
            }
        }

    // Shuffle order (shuffled indices into queue)
    private var shuffledIndices = mutableListOf<Int>()
    /**
     * Position of the current song within shuffledIndices. next and previous step this value, then
     * map it back to currentIndex. Example: with order [2,0,1] and currentIndex 0 this is 1, so
     * next moves to position 2 and plays queue index 1.
     */
    private var currentShuffleIndex = 0

    // ============================================================
    // Listening time tracking
    // ============================================================
    private var songStartTimeMs = 0L

    /**
     * Lazy, so the preferences file is opened on first use, once the service has a usable context.
     */
    private val playbackPrefs: SharedPreferences by lazy {
        getSharedPreferences("playback_stats", Context.MODE_PRIVATE)
    }

    // ============================================================
    // Audio focus management
    // ============================================================
    private var audioFocusRequest: AudioFocusRequest? = null

    // ============================================================
    // Sleep timer
    // ============================================================
    private var sleepTimerJob: Job? = null
    /**
     * Set before the timer coroutine launches and cleared only by stopSleepTimer.
     */
    private var isSleepTimerActive = false
    /**
     * Wall-clock deadline from System.currentTimeMillis, in milliseconds. It is 0 when no timer is
     * set.
     */
    private var sleepTimerEndTime = 0L

    // ============================================================
    // Coroutine scope for timers
    // ============================================================
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The progress loop is posted here on the main looper, and the sleep timer runs on the Main
     * dispatcher, so both tick on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ============================================================
    // Playback speed
    // ============================================================
    var playbackSpeed = 1.0f
        set(value) {
            // The speed is always stored. It is applied right away only while playing, because
            // play and the prepared listener re-apply it on every start.
            field = value
            if (isPlaying) applyPlaybackSpeed()
        }

    // ============================================================
    // Lifecycle
    // ============================================================
    override fun onCreate() {
        super.onCreate()
        // Must be set before any playback. requestAudioFocus reports a denial while this is null.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        createNotificationChannel()
        // The session must exist before any notification, because MediaStyle needs its token.
        initMediaSession()
        // Register receiver for headphone unplug (AUDIO_BECOMING_NOISY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Receivers registered at runtime on API 33+ must declare their export state.
            // NOT_EXPORTED limits delivery to the system and this app. The receiver property is
            // declared below, but it is initialized at construction, before onCreate runs.
            registerReceiver(
                becomingNoisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                becomingNoisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            )
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when output is about to fall back to the speaker, for
     * example when headphones are unplugged. The isPlaying check avoids a redundant pause,
     * notification rebuild and time write.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent?.action && isPlaying) {
                pause() // Pause music when headphones are unplugged
            }
        }
    }

    /**
     * Builds the session once and points media-button broadcasts for this package at it. Each
     * transport callback maps onto the service's own control methods, so session and notification
     * buttons behave like direct calls.
     */
    private fun initMediaSession() {
        mediaSession = MediaSessionCompat(this, "SyriLixSession").apply {
            // Uses request code 0 with the update-current and, where available, immutable flags
            // from notificationPendingIntentFlags.
            setMediaButtonReceiver(
                PendingIntent.getBroadcast(
                    this@MusicService, 0,
                    Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(packageName),
                    notificationPendingIntentFlags()
                )
            )
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    play()
                }

                override fun onPause() {
                    pause()
                }

                override fun onSkipToNext() {
                    next()
                }

                override fun onSkipToPrevious() {
                    previous()
                }

                // Stop keeps the player and the queue. It only pauses and leaves the foreground
                // state, removing the notification.
                override fun onStop() {
                    pause()
                    stopForeground(true)
                }

                override fun onSeekTo(pos: Long) {
                    // Session positions are Long milliseconds, narrowed to Int for
                    // MediaPlayer.seekTo.
                    seekTo(pos.toInt())
                }
            })
            // The session must be active to receive media button events.
            isActive = true
        }
    }

    /**
     * Publishes playing or paused with the current position in milliseconds and a rate of 1.0. The
     * action mask advertises every transport control that the session callback implements.
     */
    private fun updateMediaSessionPlaybackState() {
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val mediaActions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SEEK_TO
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(mediaActions)
            .setState(state, getProgress().toLong(), 1.0f)
        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    /**
     * Sets title, artist, album and duration. Album art is added only when the URI opens and
     * decodes; any failure leaves the metadata without art instead of aborting.
     */
    private fun updateMediaSessionMetadata(song: Song) {
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration)
        // Add album art bitmap if available
        song.albumArtPath?.let { uriStr ->
            try {
                val uri = Uri.parse(uriStr)
                val inputStream = contentResolver.openInputStream(uri)
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()
                if (bitmap != null) {
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                }
            } catch (_: Exception) {}
        }
        mediaSession?.setMetadata(metadataBuilder.build())
    }

    /**
     * Custom actions first pass the 400 ms duplicate guard. Play and pause are also skipped when
     * the service is already in that state, and STOP only pauses. Unknown actions fall through and
     * do nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                "ACTION_PLAY" -> { if (!isDuplicated(it.action!!) && !isPlaying) play() }
                "ACTION_PAUSE" -> { if (!isDuplicated(it.action!!) && isPlaying) pause() }
                "ACTION_NEXT" -> { if (!isDuplicated(it.action!!)) next() }
                "ACTION_PREV" -> { if (!isDuplicated(it.action!!)) previous() }
                "ACTION_STOP" -> { if (!isDuplicated(it.action!!)) pause() }
                "ACTION_PLAY_PAUSE" -> {
                    if (!isDuplicated(it.action!!)) {
                        if (isPlaying) pause() else play()
                    }
                }
                // Media button intents bypass the duplicate guard. MediaButtonReceiver turns the
                // key event into calls on the session callback above.
                Intent.ACTION_MEDIA_BUTTON -> { mediaSession?.let { ms -> MediaButtonReceiver.handleIntent(ms, it) } }
            }
        }
        // Sticky, so the system recreates the service after killing it and calls this method with
        // a null intent, which the let above ignores. The recreated service starts with an empty
        // queue.
        return START_STICKY
    }

    /**
     * Returns true when the same action arrives within 400 ms of the last accepted one. A rejected
     * call does not move the timestamp. Example: PLAY at 0 is accepted, PLAY at 300 is rejected,
     * and PLAY at 600 is accepted because it is measured from 0. A different action is always
     * accepted and resets the window.
     */
    private fun isDuplicated(action: String): Boolean {
        val now = System.currentTimeMillis()
        if (action == lastMediaAction && now - lastMediaActionTime < 400) return true
        lastMediaAction = action
        lastMediaActionTime = now
        return false
    }

    // ============================================================
    // Playback control
    // ============================================================
    fun setQueue(songs: List<Song>, startIndex: Int) {
        queue.clear()
        queue.addAll(songs)
        // Clamps the start index: 5 with three songs becomes 2, and a negative value becomes 0. An
        // empty list gives a max of 0 through coerceAtLeast, because coerceIn(0, -1) would throw.
        currentIndex = startIndex.coerceIn(0, (songs.size - 1).coerceAtLeast(0))
        // The order is rebuilt after currentIndex is set, so currentShuffleIndex finds the
        // starting song.
        shuffleIndices()
        // An empty list clears the queue but does not stop or release the current player.
        if (queue.isNotEmpty()) {
            playSong(queue[currentIndex])
        }
    }

    /**
     * Resumes the existing player instead of loading anything. A freshly loaded song is started by
     * playSong's prepared listener.
     */
    fun play() {
        if (queue.isEmpty()) return
        // A denied focus request changes nothing, so the service stays paused.
        if (!requestAudioFocus()) return // Respect audio focus (other apps, calls)
        // start can throw when the player is in an invalid state. Returning early leaves isPlaying
        // and the listeners unchanged.
        try { mediaPlayer?.start() } catch (_: Exception) { return }
        applyPlaybackSpeed()
        isPlaying = true
        // Opens a timing span only if none is open. pause closes the span, so resuming starts a
        // fresh one, and repeated play calls do not reset a running span.
        if (songStartTimeMs == 0L) songStartTimeMs = System.currentTimeMillis()
        callback?.onPlaybackStateChanged(true)
        updateNotification()
        updateMediaSessionPlaybackState()
        startProgressUpdates()
    }

    /**
     * Closes the open listening span before notifying anyone, so the total is persisted at every
     * pause.
     */
    fun pause() {
        mediaPlayer?.pause()
        isPlaying = false
        resumeOnFocusGain = false
        accumulatePlaybackTime()
        callback?.onPlaybackStateChanged(false)
        updateNotification()
        updateMediaSessionPlaybackState()
        // Removes the pending progress tick, so progress callbacks stop until playback starts
        // again.
        stopProgressUpdates()
    }

    /**
     * Picks the next index according to the play mode, then always reloads through playSong. In
     * repeat-one the same song is therefore loaded again from the start.
     */
    fun next() {
        if (queue.isEmpty()) return
        when (playMode) {
            PLAY_MODE_SEQUENTIAL -> {
                // Wraps using the queue size: from index 4 of 5, next goes to 0.
                currentIndex = (currentIndex + 1) % queue.size
            }
            PLAY_MODE_REPEAT_ALL -> {
                currentIndex = (currentIndex + 1) % queue.size
            }
            PLAY_MODE_REPEAT_ONE -> {
                // Stay on same song
            }
            PLAY_MODE_SHUFFLE -> {
                // Steps through the existing random order and wraps. The order is kept, so the
                // same sequence repeats on the next lap.
                currentShuffleIndex = (currentShuffleIndex + 1) % shuffledIndices.size
                currentIndex = shuffledIndices[currentShuffleIndex]
            }
            else -> {
                currentIndex = (currentIndex + 1) % queue.size
            }
        }
        playSong(queue[currentIndex])
    }

    /**
     * Always moves back one song, whatever the position within the current song, and wraps from
     * the first song to the last. Repeat-one moves back as well.
     */
    fun previous() {
        if (queue.isEmpty()) return
        when (playMode) {
            PLAY_MODE_SHUFFLE -> {
                // Example: from shuffle position 0 in an order of four, this goes to position 3.
                currentShuffleIndex = if (currentShuffleIndex > 0) currentShuffleIndex - 1 else shuffledIndices.size - 1
                currentIndex = shuffledIndices[currentShuffleIndex]
            }
            else -> {
                currentIndex = if (currentIndex > 0) currentIndex - 1 else queue.size - 1
            }
        }
        playSong(queue[currentIndex])
    }

    /**
     * Position is in milliseconds. The call does nothing when there is no player.
     */
    fun seekTo(position: Int) {
        mediaPlayer?.seekTo(position)
    }

    /**
     * PlaybackParams need API 23. Failures are swallowed, so the previous speed stays in effect.
     */
    private fun applyPlaybackSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer?.playbackParams = PlaybackParams().setSpeed(playbackSpeed)
            } catch (_: Exception) {}
        }
    }

    // ============================================================
    // State getters
    // ============================================================
    fun getCurrentSong(): Song? {
        // Bounds are checked because currentIndex can point past an emptied queue. Out of range
        // yields null instead of throwing.
        return if (queue.isNotEmpty() && currentIndex in queue.indices) {
            queue[currentIndex]
        } else null
    }

    fun isPlaying(): Boolean = isPlaying

    fun getProgress(): Int {
        // currentPosition can throw in invalid player states. A throw and a missing player both
        // read as 0.
        return try { mediaPlayer?.currentPosition ?: 0 } catch (_: Exception) { 0 }
    }

    fun getDuration(): Int {
        return try { mediaPlayer?.duration ?: 0 } catch (_: Exception) { 0 }
    }

    /**
     * Returns the live mutable list typed as List, so later queue edits show through to the
     * caller.
     */
    fun getQueue(): List<Song> = queue

    fun getCurrentIndex(): Int = currentIndex

    // ============================================================
    // Queue manipulation
    // ============================================================
    /**
     * Play a song at a specific index in the queue.
     */
    fun playAt(index: Int) {
        // Out-of-range indexes are ignored. The shuffle position is not updated to the chosen
        // song.
        if (index in queue.indices) {
            currentIndex = index
            playSong(queue[index])
        }
    }

    /**
     * Add songs to play after the currently playing song.
     * If the songs are already in the queue, they are moved to be next.
     */
    fun playNext(songsToAdd: List<Song>): Int {
        if (songsToAdd.isEmpty()) return 0
        // With an empty queue the songs simply become the queue without starting playback. The
        // returned count includes any duplicates inside songsToAdd.
        if (queue.isEmpty()) {
            queue.addAll(songsToAdd)
            shuffleIndices()
            return songsToAdd.size
        }
        var movedCount = 0
        for (song in songsToAdd) {
            // Matching is by id, so a song that is already queued is moved instead of duplicated.
            val existingIdx = queue.indexOfFirst { it.id == song.id }
            // The playing song is never moved and is not counted.
            if (existingIdx == currentIndex) continue // skip current song
            if (existingIdx >= 0) {
                queue.removeAt(existingIdx)
                // Removing an entry before the current song shifts the current song down one
                // place. Decrementing keeps currentIndex on it.
                if (existingIdx < currentIndex) currentIndex--
            }
            // Each song is inserted after the ones already moved, so the songs follow the current
            // one in the order given. Example: queue [C, X] with C current and adding A then B
            // gives [C, A, B, X].
            val insertPos = (currentIndex + 1 + movedCount).coerceAtMost(queue.size)
            queue.add(insertPos, song)
            movedCount++
        }
        // Any move invalidates positions in the random order, so a new order is drawn.
        if (movedCount > 0) shuffleIndices()
        return movedCount
    }

    /**
     * Add songs to the end of the queue.
     * Skips duplicates based on song ID.
     */
    fun addToQueue(songsToAdd: List<Song>): Int {
        // Filters against the queue as it was before this call, so repeated ids within songsToAdd
        // are all added.
        val newSongs = songsToAdd.filter { song -> queue.none { it.id == song.id } }
        if (newSongs.isEmpty()) return 0
        queue.addAll(newSongs)
        shuffleIndices()
        return newSongs.size
    }

    /**
     * Move a song in the queue to be the next song to play.
     */
    fun moveToNextPlay(position: Int) {
        // Ignores out-of-range positions and the playing song itself.
        if (position !in queue.indices || position == currentIndex) return
        val song = queue.removeAt(position)
        // Example: with current at 3, moving position 1 removes it and current becomes 2. The song
        // is then inserted at 3, directly after the current song.
        if (position < currentIndex) currentIndex--
        queue.add(currentIndex + 1, song)
        shuffleIndices()
    }

    /**
     * Remove a song from the queue by position.
     * Cannot remove the currently playing song.
     */
    fun removeFromQueue(position: Int): Boolean {
        // The playing song cannot be removed, and an out-of-range position returns false without
        // changes.
        if (position !in queue.indices || position == currentIndex) return false
        queue.removeAt(position)
        // Removing an earlier entry shifts the current song down, so the index follows it.
        // Removing a later entry needs no adjustment.
        if (position < currentIndex) currentIndex--
        shuffleIndices()
        return true
    }

    // ============================================================
    // Audio session / Equalizer
    // ============================================================
    fun getAudioSessionId(): Int {
        // 0 means there is no player. initEqualizer attaches only to positive ids.
        return mediaPlayer?.audioSessionId ?: 0
    }

    /**
     * Initialize the Equalizer on the current MediaPlayer's audio session.
     * Restores saved EQ preferences automatically.
     */
    fun initEqualizer() {
        try {
            val mp = mediaPlayer ?: return
            val sessionId = mp.audioSessionId
            // Only a positive session id gets an effect. Otherwise the previous equalizer field is
            // left untouched.
            if (sessionId > 0) {
                // Any earlier effect is released before a new one is created, because each
                // Equalizer holds a native audio effect.
                equalizer?.release()
                // Priority 0 on the player's own session, enabled immediately so the saved
                // settings applied next are audible at once.
                equalizer = Equalizer(0, sessionId).apply {
                    setEnabled(true)
                }
                // Apply saved preferences
                applyStoredEqualizerSettings()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A saved preset of 0 or more takes priority. A negative value means custom band levels. Those
     * are applied only when their count matches this device's band count, so levels saved for a
     * different band layout are skipped. Any failure leaves the equalizer at its defaults.
     */
    private fun applyStoredEqualizerSettings() {
        val eqInstance = equalizer ?: return
        try {
            val prefs = AppPreferences(this)
            val savedPreset = prefs.eqPreset
            if (savedPreset >= 0) {
                eqInstance.usePreset(savedPreset.toShort())
            } else {
                val savedLevels = prefs.eqBandLevels
                if (savedLevels.size == eqInstance.numberOfBands.toInt()) {
                    for (i in savedLevels.indices) {
                        eqInstance.setBandLevel(i.toShort(), savedLevels[i])
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Return available audio output devices (speaker, headphones, BT, etc.)
     * as list of (deviceId, displayName) pairs.
     * Returns empty list on SDK < 23.
     */
    fun getAvailableOutputDevices(): List<Pair<Int, String>> {
        // Below API 23, on a missing audio manager, and on any failure, the result is an empty
        // list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return emptyList()
        return try {
            val am = audioManager ?: return emptyList()
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Each output's id is paired with its productName. Entries with a blank name are
            // dropped.
            devices?.map { Pair(it.id, it.productName.toString()) }?.filter { it.second.isNotBlank() } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Apply the saved preferred audio output device to the current MediaPlayer.
     * Routes audio to the saved device ID from preferences.
     */
    fun applyPreferredOutputDevice() {
        applyPreferredOutputDevice(mediaPlayer)
    }

    /**
     * A saved id of 0 or less means there is no preference, so the player's preferred device is
     * cleared. The id is matched against the outputs connected now, so a device that has gone away
     * is skipped and routing stays at the default.
     */
    private fun applyPreferredOutputDevice(mp: MediaPlayer?) {
        if (mp == null) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val prefs = AppPreferences(this)
        val deviceId = prefs.audioOutputDeviceId
        if (deviceId <= 0) { mp.setPreferredDevice(null); return }
        try {
            val am = audioManager ?: return
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val target = devices?.firstOrNull { it.id == deviceId }
            if (target != null) {
                mp.setPreferredDevice(target)
            }
        } catch (_: Exception) {}
    }

    /**
     * These forwarders act on the current equalizer, which exists only after a player has
     * prepared. Before that, setters do nothing and getters return 0 or null.
     */
    fun setEqualizerBandLevel(band: Short, level: Short) {
        try {
            equalizer?.setBandLevel(band, level)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getEqualizerNumberOfBands(): Short {
        // Returns 0 bands before any equalizer exists, which tells a caller the effect is not
        // ready yet.
        return equalizer?.numberOfBands ?: 0
    }

    fun getEqualizerBandLevelRange(): ShortArray? {
        return equalizer?.bandLevelRange
    }

    fun getEqualizerCenterFreq(band: Short): Int {
        return equalizer?.getCenterFreq(band) ?: 0
    }

    fun getEqualizerPresetName(preset: Short): String? {
        return try {
            equalizer?.getPresetName(preset)
        } catch (_: Exception) { null }
    }

    /**
     * Changes made through these setters are not saved here. Each song change recreates the effect
     * from the values AppPreferences holds.
     */
    fun setEqualizerPreset(preset: Short) {
        try {
            equalizer?.usePreset(preset)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Exposes the live effect. It is released and replaced on every song change, so callers must
     * fetch it again after a switch.
     */
    fun getEqualizer(): Equalizer? = equalizer

    // ============================================================
    // Sleep timer
    // ============================================================
    fun startSleepTimer(minutes: Int) {
        // Cancels any running timer first, so calling this again restarts the countdown from the
        // new length.
        stopSleepTimer()
        // Multiplying by 1000L makes the product a Long: 30 minutes gives a deadline 1,800,000 ms
        // from now.
        sleepTimerEndTime = System.currentTimeMillis() + minutes * 60 * 1000L
        isSleepTimerActive = true
        // Runs on Main. Each loop reports the whole seconds left, refreshes the notification
        // subtext, then waits one second.
        sleepTimerJob = serviceScope.launch {
            while (isActive && System.currentTimeMillis() < sleepTimerEndTime) {
                // Integer division floors, so 90.9 s left is reported as 90.
                val remaining = ((sleepTimerEndTime - System.currentTimeMillis()) / 1000).toInt()
                callback?.onSleepTimerTick(remaining)
                updateNotification()
                delay(1000)
            }
            // Checked again because cancellation also ends the loop. Only a real expiry pauses
            // playback.
            if (System.currentTimeMillis() >= sleepTimerEndTime) {
                // Timer expired - pause playback
                pause()
                // stopSleepTimer cancels this same job from inside it. Nothing suspends
                // afterwards, so the job simply completes.
                stopSleepTimer()
            }
        }
    }

    /**
     * Resets every timer field and sends a final tick of 0. This also runs at the start of each
     * startSleepTimer and in onDestroy, so listeners see 0 before any new countdown.
     */
    fun stopSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        isSleepTimerActive = false
        sleepTimerEndTime = 0L
        callback?.onSleepTimerTick(0)
        // With no current song, updateNotification returns without posting anything.
        updateNotification()
    }

    fun isSleepTimerActive(): Boolean = isSleepTimerActive

    /**
     * Computed from the deadline rather than from the last tick. Clamped to 0 for the moment after
     * the deadline passes but before the job handles expiry.
     */
    fun getSleepTimerRemainingSeconds(): Int {
        if (!isSleepTimerActive) return 0
        val remaining = ((sleepTimerEndTime - System.currentTimeMillis()) / 1000).toInt()
        return remaining.coerceAtLeast(0)
    }

    // ============================================================
    // Internal playback
    // ============================================================
    private fun playSong(song: Song) {
        // Accumulate listening time for previous song
        accumulatePlaybackTime()

        // A failed focus request leaves the old player untouched and loads nothing.
        // accumulatePlaybackTime above has already closed the previous song's span.
        if (!requestAudioFocus()) return // Can't get audio focus, skip

        // The old player and its equalizer are dropped before the new player is built. The
        // equalizer is recreated in the prepared listener.
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        try { equalizer?.release() } catch (_: Exception) {}
        equalizer = null

        val mp = MediaPlayer()
        try {
            val dataPath = song.dataPath

            if (dataPath.startsWith("content://")) {
                mp.setDataSource(this, Uri.parse(dataPath))
            } else {
                mp.setDataSource(dataPath)
            }

            // The service is the completion listener for every player. onCompletion filters out
            // players that are no longer current.
            mp.setOnCompletionListener(this)
            // The identity check matters because an error may come from a player that a later
            // playSong call has already replaced.
            mp.setOnErrorListener { errorMp, what, extra ->
                // Only handle errors from the current active MediaPlayer
                if (errorMp != mediaPlayer) {
                    try { errorMp.release() } catch (_: Exception) {}
                    return@setOnErrorListener true
                }
                isPlaying = false
                callback?.onPlaybackStateChanged(false)
                try { errorMp.release() } catch (_: Exception) {}
                // Clearing mediaPlayer turns later play, seek and progress calls into no-ops until
                // another song loads.
                mediaPlayer = null
                // With a single song, skipping would only reload the failing one, so playback
                // stays stopped.
                if (queue.size > 1) {
                    next()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                true
            }

            // prepareAsync returns at once. Everything that depends on the loaded file happens in
            // the prepared listener.
            mp.prepareAsync()
            mp.setOnPreparedListener { preparedMp ->
                // Guard: a stale player may finish preparing after it was replaced
                if (preparedMp != mediaPlayer) {
                    try { preparedMp.release() } catch (_: Exception) {}
                    return@setOnPreparedListener
                }
                // initEqualizer reads mediaPlayer, which equals preparedMp here, so the effect
                // attaches to the new session. Any failure returns before isPlaying or the
                // listeners change.
                try {
                    initEqualizer()
                    preparedMp.start()
                    applyPlaybackSpeed()
                    applyPreferredOutputDevice(preparedMp) // Route audio to saved output device
                } catch (_: Exception) {
                    return@setOnPreparedListener // Player in bad state, do not update UI
                }
                isPlaying = true
                // Timing starts when audio starts, so preparation time is not counted as
                // listening.
                songStartTimeMs = System.currentTimeMillis()

                callback?.onSongChanged(song)
                callback?.onPlaybackStateChanged(true)
                updateMediaSessionMetadata(song)
                updateNotification()
                updateMediaSessionPlaybackState()
                startProgressUpdates()

                // Extract dominant color
                extractDominantColor(song.albumArtPath)
            }

            // Published only after setup succeeds. The guards in both listeners compare against
            // this field.
            mediaPlayer = mp
            failedLoads = 0
        } catch (e: Exception) {
            e.printStackTrace()
            try { mp.release() } catch (_: Exception) {}
            // Skip to next song on error, until every song of the queue has failed in a row;
            // then playback stops, as after a player error.
            if (queue.size > 1 && ++failedLoads < queue.size) next() else {
                failedLoads = 0
                isPlaying = false
                callback?.onPlaybackStateChanged(false)
            }
        }
    }

    // ============================================================
    // MediaPlayer.OnCompletionListener
    // ============================================================
    override fun onCompletion(mp: MediaPlayer?) {
        // Ignores completions from replaced players. The finished song's span is closed before
        // anything reloads, so it is counted once.
        if (mp == null || mp != mediaPlayer) return
        accumulatePlaybackTime()
        when (playMode) {
            PLAY_MODE_REPEAT_ONE -> {
                // Repeat-one rewinds and resumes the same player instead of reloading it. Other
                // modes go through next, where sequential mode also wraps to the first song.
                seekTo(0)
                play()
            }
            else -> next()
        }
    }

    // ============================================================
    // Audio focus management
    // ============================================================
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Both permanent and transient loss pause, which also persists listening time and sets
            // isPlaying to false.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost audio focus permanently - pause
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Lost audio focus temporarily (phone call) - pause, to resume on gain if playing
                val wasPlaying = isPlaying
                pause()
                resumeOnFocusGain = wasPlaying
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Lost audio focus but can keep playing at low volume
                mediaPlayer?.setVolume(0.2f, 0.2f)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Regained focus - full volume, and resume playback that a transient loss paused
                mediaPlayer?.setVolume(1f, 1f)
                if (resumeOnFocusGain) play()
            }
        }
    }

    /**
     * On API 26+ a fresh AudioFocusRequest is built on every call, and the latest one is kept for
     * onDestroy to abandon. Older versions use the deprecated stream call with this service as the
     * listener. A null audioManager yields null, which is not equal to GRANTED and counts as
     * denied.
     */
    private fun requestAudioFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(this)
                .build()
            audioManager?.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    // ============================================================
    // Notification
    // ============================================================
    private fun createNotificationChannel() {
        // Channels exist from API 26. Low importance shows the notification without sound.
        // Creating a channel with an existing id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Music Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Music playback controls"
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
    }

    /**
     * Newer platforms require an explicit mutability flag, so immutable is added wherever the flag
     * exists. Update-current refreshes extras on an existing matching intent.
     */
    private fun notificationPendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
    }

    /** Get notification small icon (uses drawable on API 21+, fallback on older) */
    private fun getNotificationSmallIcon(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            R.drawable.ic_music_note
        else android.R.drawable.ic_media_play
    }

    /** Get notification action icon (uses drawable on API 21+, fallback on older) */
    private fun notificationActionIcon(isPlayAction: Boolean = false, isPrev: Boolean = false): Int {
        // Flags are checked in order, so isPrev wins over isPlayAction. With neither flag set, the
        // next icon is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            when {
                isPrev -> R.drawable.ic_prev
                isPlayAction -> R.drawable.ic_play
                else -> R.drawable.ic_next
            }
        } else {
            when {
                isPrev -> android.R.drawable.ic_media_previous
                isPlayAction -> android.R.drawable.ic_media_play
                else -> android.R.drawable.ic_media_next
            }
        }
    }

    /**
     * Rebuilds the whole notification from current state and reposts it on every call, including
     * once a second while a sleep timer runs. With no current song it posts nothing.
     */
    private fun updateNotification() {
        val song = getCurrentSong() ?: return

        // The compact view shows actions 0, 1 and 2: previous, play/pause and next, in the order
        // they are added below.
        val mediaStyle = NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)

        val builder = androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(song.title)
            .setContentText(song.artist)
            .setSmallIcon(getNotificationSmallIcon())
            .setOngoing(isPlaying)
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(mediaStyle)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 3, Intent(this, MusicActivity::class.java),
                    notificationPendingIntentFlags()
                )
            )

        // Show sleep timer info in subtext if active
        if (isSleepTimerActive) {
            val remaining = getSleepTimerRemainingSeconds()
            // Example: 125 seconds left is shown as 2m 5s.
            val mins = remaining / 60
            val secs = remaining % 60
            builder.setSubText("Sleep timer: ${mins}m ${secs}s")
        }

        // Set album art as large icon if available
        song.albumArtPath?.let { uri ->
            try {
                val artUri = Uri.parse(uri)
                // The art is decoded again on every rebuild. A missing or unreadable file just
                // leaves the notification without a large icon.
                val inputStream = contentResolver.openInputStream(artUri)
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                }
            } catch (_: Exception) {}
        }

        // Previous action
        builder.addAction(
            androidx.core.app.NotificationCompat.Action.Builder(
                notificationActionIcon(isPrev = true),
                "Previous",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            ).build()
        )

        // Play/Pause action
        builder.addAction(
            androidx.core.app.NotificationCompat.Action.Builder(
                notificationActionIcon(isPlayAction = !isPlaying),
                if (isPlaying) "Pause" else "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    if (isPlaying) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY
                )
            ).build()
        )

        // Next action
        builder.addAction(
            androidx.core.app.NotificationCompat.Action.Builder(
                notificationActionIcon(),
                "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
            ).build()
        )

        // startForeground with the same id both keeps the service in the foreground and replaces
        // the previous notification. It runs while paused too.
        startForeground(NOTIFICATION_ID, builder.build())
    }

    // ============================================================
    // Dominant color extraction
    // ============================================================
    private fun extractDominantColor(albumArtPath: String?) {
        // Every path reports exactly one color. It is the palette's dominant color, or the same
        // fallback constant when there is no path, the bitmap does not decode, or any step throws.
        if (albumArtPath == null) {
            callback?.onDominantColorExtracted(0xFF1BA1E2.toInt())
            return
        }
        try {
            val uri = Uri.parse(albumArtPath)
            val inputStream = contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            if (bitmap != null) {
                // generate() is the synchronous form, so the color is ready before the callback
                // fires.
                val palette = Palette.from(bitmap).generate()
                val dominantColor = palette.getDominantColor(0xFF1BA1E2.toInt())
                callback?.onDominantColorExtracted(dominantColor)
                // The bitmap is recycled once the palette is built, since nothing else holds it.
                bitmap.recycle()
            } else {
                callback?.onDominantColorExtracted(0xFF1BA1E2.toInt())
            }
        } catch (e: Exception) {
            callback?.onDominantColorExtracted(0xFF1BA1E2.toInt())
        }
    }

    // ============================================================
    // Shuffle helper
    // ============================================================
    private fun shuffleIndices() {
        // Rebuilds a full random permutation of 0 to size-1 on each call, so any queue edit
        // discards the previous order. Example: a queue of 4 with currentIndex 2 might give
        // [3,2,0,1] and currentShuffleIndex 1. An empty queue gives an empty list, and indexOf's
        // -1 is clamped to 0.
        shuffledIndices.clear()
        for (i in queue.indices) {
            shuffledIndices.add(i)
        }
        Collections.shuffle(shuffledIndices)
        // Set current shuffle index to where we are in the queue
        currentShuffleIndex = shuffledIndices.indexOf(currentIndex).coerceAtLeast(0)
    }

    // ============================================================
    // Progress updates
    // ============================================================
    private val progressRunnable = object : Runnable {
        // Reposts itself one second later. This forms a loop on the main looper that runs until
        // stopProgressUpdates removes it.
        override fun run() {
            val pos = getProgress()
            val dur = getDuration()
            callback?.onProgressChanged(pos, dur)
            handler.postDelayed(this, 1000)
        }
    }

    private fun startProgressUpdates() {
        handler.post(progressRunnable)
    }

    private fun stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable)
    }

    // ============================================================
    // Listening time tracking
    // ============================================================
    private fun accumulatePlaybackTime() {
        // A start time of 0 means no span is open, so repeated calls add nothing. Example: a span
        // started at 10,000 and closed at 70,000 adds 60,000 ms to the stored total.
        if (songStartTimeMs > 0) {
            val elapsed = System.currentTimeMillis() - songStartTimeMs
            val total = playbackPrefs.getLong(KEY_TOTAL_PLAYBACK_MS, 0)
            // apply writes to disk asynchronously but updates the in-memory value at once, so an
            // immediate getTotalPlaybackTime sees the new total.
            playbackPrefs.edit().putLong(KEY_TOTAL_PLAYBACK_MS, total + elapsed).apply()
            songStartTimeMs = 0
        }
    }

    /**
     * Adds the open span without closing it, so reading the total never changes the stored value.
     */
    fun getTotalPlaybackTime(): Long {
        val persisted = playbackPrefs.getLong(KEY_TOTAL_PLAYBACK_MS, 0)
        // Add current session time if playing
        return if (songStartTimeMs > 0) {
            persisted + (System.currentTimeMillis() - songStartTimeMs)
        } else {
            persisted
        }
    }

    // ============================================================
    // Cleanup
    // ============================================================
    override fun onDestroy() {
        // Closes the open span first, so this session's listening time is persisted.
        accumulatePlaybackTime()
        // unregisterReceiver throws if the receiver is not registered. The throw is ignored so the
        // rest of cleanup still runs.
        try { unregisterReceiver(becomingNoisyReceiver) } catch (_: Exception) {}
        mediaPlayer?.release()
        equalizer?.release()
        mediaSession?.release()
        stopProgressUpdates()
        stopSleepTimer()
        // Cancelling the scope ends any coroutine still attached to it.
        serviceScope.cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons focus using the last request built by requestAudioFocus, matching what was
            // registered on API 26+.
            audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        } else {
            audioManager?.abandonAudioFocus(this)
        }
        super.onDestroy()
    }
}
