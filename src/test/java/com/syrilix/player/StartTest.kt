/*
 * Robolectric checks of app start on a 360×760dp screen, where Host.launch sets up the media
 * store, binds the service, launches MusicActivity and answers its permission request. If
 * permission is allowed, the song list must show four titles in this order, and LocalMusicFragment
 * must fill the container. If it is denied, a toast must show and the activity must finish.
 */
package com.syrilix.player

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrilix.player.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class StartTest {

    @Test
    fun allowedPermissionShowsTheLibrary() {
        val activity = Host.launch().get()
        val songs = activity.findViewById<RecyclerView>(R.id.rv_songs)
        // Only rows the RecyclerView has laid out are its children, so all four songs must fit the
        // screen height.
        val titles = (0 until songs.childCount).map {
            songs.getChildAt(it).findViewById<TextView>(R.id.tv_song_name).text.toString()
        }
        assertEquals(listOf("Midnight Coast", "Neon Highway", "晨光序曲", "林间小路"), titles)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is LocalMusicFragment)
    }

    @Test
    fun deniedPermissionShowsToastAndCloses() {
        val activity = Host.launch(grant = false).get()
        assertEquals("需要存储权限才能播放音乐", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
