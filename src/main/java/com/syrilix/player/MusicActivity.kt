/*
 * Hosts every screen in one fragment container, binds to MusicService and keeps the bottom mini
 * player and window background in step with playback. Once storage or audio permission is granted,
 * either at start or through the request dialog, it starts and binds the service and shows the
 * local music list. The other show methods replace the container and push onto the back stack.
 * After connecting it registers a callback through which song changes refresh the mini player and
 * extracted dominant colors recolor the background, both posted to the UI thread. Fragments reach
 * the service through getService, which is null until the connection completes.
 */
package com.syrilix.player

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.syrilix.player.databinding.ActivityMusicBinding
import com.syrilix.player.theme.ThemeManager

/**
 * 主Activity
 * 管理Fragment切换、MiniPlayer显示、权限申请
 */
class MusicActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMusicBinding
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every caller must handle
     * null.
     */
    private var service: MusicService? = null
    /**
     * Set once bindService succeeds; onDestroy unbinds only when it is true.
     */
    private var bound = false
    private lateinit var themeManager: ThemeManager
    /**
     * Last color reported by the service, starting at black; it is re-applied on every song
     * change.
     */
    var currentDominantColor = Color.BLACK

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as MusicService.MusicBinder).getService()

            // Registers this activity as the service's callback target; updateMiniPlayer covers a
            // song that was already loaded before binding.
            service?.setCallback(musicCallback)
            updateMiniPlayer()
            // A queue screen restored with a recreated activity was filled before this connection.
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? PlayQueueFragment)?.refreshQueue()
        }

        // Android calls this when the service's process dies, not on a normal unbind.
        // The binding stays registered, so bound stays true for onDestroy's unbind.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private val musicCallback = object : MusicService.MusicCallback {
        override fun onPlaybackStateChanged(isPlaying: Boolean) {}

        // View work goes through runOnUiThread because this callback is not assumed to arrive on
        // the main thread. The previous dominant color stays applied until a new one is extracted.
        override fun onSongChanged(song: Song) {
            runOnUiThread {
                updateMiniPlayer()
                applyDominantColor(currentDominantColor)
            }
        }

        override fun onProgressChanged(progress: Int, duration: Int) {}

        override fun onSleepTimerTick(remainingSeconds: Int) {}

        override fun onDominantColorExtracted(color: Int) {
            // The field is written before posting, so a later onSongChanged reads the newest
            // color.
            currentDominantColor = color
            runOnUiThread { applyDominantColor(color) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate() 之前设置主题
        themeManager = ThemeManager(this)
        themeManager.applyTheme()
        // Service startup and the first fragment wait for permission; without it they run from
        // onRequestPermissionsResult instead.
        super.onCreate(savedInstanceState)
        binding = ActivityMusicBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (checkPermissions()) {
            initService()
            // A recreated activity keeps the screens the fragment manager restored.
            if (savedInstanceState == null) showLocalMusicFragment()
        } else {
            requestPermissions()
        }

        // MiniPlayer点击打开播放器
        binding.miniPlayerContainer.setOnClickListener {
            showPlayerFragment()
        }
    }

    private fun checkPermissions(): Boolean {
        // From API level TIRAMISU on, audio access needs READ_MEDIA_AUDIO; earlier levels need
        // READ_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_MEDIA_AUDIO),
                PERMISSION_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked because exactly one permission is requested; denial
            // shows a toast and closes the activity.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initService()
                showLocalMusicFragment()
            } else {
                Toast.makeText(this, "需要存储权限才能播放音乐", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun initService() {
        val intent = Intent(this, MusicService::class.java)
        // startService keeps the service running apart from this binding, so playback can outlive
        // the activity; bindService with BIND_AUTO_CREATE provides the direct handle.
        startService(intent)
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun showLocalMusicFragment() {
        // No back stack entry is added, so this list is the root screen from which Back finishes
        // the activity.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.fragment_container, LocalMusicFragment())
            .commit()
    }

    fun showPlayerFragment() {
        // Four animations: enter and exit for the forward move, then popEnter and popExit when
        // Back reverses it.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_container, PlayerFragment())
            .addToBackStack(null)
            .commit()
    }

    fun showSettingsFragment() {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_container, SettingsFragment())
            .addToBackStack(null)
            .commit()
    }

    fun showStatusBarLyricFragment() {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_container, StatusBarLyricFragment())
            .addToBackStack(null)
            .commit()
    }

    fun showPlaylistFragment(playlistId: Long) {
        val fragment = PlaylistFragment().apply {
            // The id travels in the arguments Bundle under "playlist_id", which the framework
            // keeps across fragment recreation.
            arguments = Bundle().apply {
                putLong("playlist_id", playlistId)
            }
        }
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun showPlayQueueFragment() {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_container, PlayQueueFragment())
            .addToBackStack(null)
            .commit()
    }

    fun showLyricsFragment() {
        // Uses fades in both directions instead of the sliding transition the other pushed screens
        // use.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.fragment_container, LyricsFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun updateMiniPlayer() {
        // The bar is hidden when no song is loaded or the service is not yet connected; Glide
        // shows the default cover as a placeholder while the art loads.
        val song = service?.getCurrentSong()
        if (song != null) {
            binding.miniPlayerContainer.visibility = View.VISIBLE
            binding.miniPlayerBar.tvMiniSongName.text = song.title
            if (song.albumArtPath != null) {
                Glide.with(this)
                    .load(song.albumArtPath)
                    .placeholder(R.drawable.ic_default_album)
                    .into(binding.miniPlayerBar.ivMiniAlbumArt)
            } else {
                binding.miniPlayerBar.ivMiniAlbumArt.setImageResource(R.drawable.ic_default_album)
            }
        } else {
            binding.miniPlayerContainer.visibility = View.GONE
        }
    }

    fun getService() = service

    /**
     * With the background effect on, the RGB is kept and alpha is fixed at (255*0.7).toInt() =
     * 178, so 0xFF3366CC becomes 0xB23366CC. Otherwise the themed dark background is restored.
     */
    fun applyDominantColor(color: Int) {
        val prefs = AppPreferences(this)
        if (prefs.backgroundEffect) {
            val darkened = Color.argb(
                (255 * 0.7f).toInt(),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            )
            binding.root.background = ColorDrawable(darkened)
        } else {
            binding.root.background = null
            binding.root.setBackgroundColor(
                ContextCompat.getColor(this, R.color.background_dark)
            )
        }
    }

    override fun onBackPressed() {
        // When there are back stack entries, Back pops to the previous fragment; at the root it
        // finishes the activity.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (bound) {
            // Detaching the callback before unbinding stops the still-running service from calling
            // into a destroyed activity.
            service?.setCallback(null)
            unbindService(serviceConnection)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Links the permission request to its result in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE = 100
    }
}
