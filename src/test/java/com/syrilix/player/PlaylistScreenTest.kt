/* The playlist screen as a user opens it from the library: show, play, rename, delete, cover, song menu. */
package com.syrilix.player

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syrilix.player.stubs.Host
import com.syrilix.player.stubs.MediaStoreProvider
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistScreenTest {

    /**
     * Read on each use, so it always gives the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sample = System.getProperty("music.dir")
    private lateinit var activity: MusicActivity

    @get:Rule
    val temp = TemporaryFolder()

    @After
    fun restoreMusicDir() {
        System.setProperty("music.dir", sample)
    }

    /** Songs 晨光序曲 and 林间小路 of the folder 晨光, as the media store lists them. */
    private lateinit var ids: List<Long>

    /** Saves playlist 7 "晨间" with the folder 晨光's songs, launches and taps its row. */
    private fun open(): View {
        // The media-store stub must be registered before scanning, or scanMusic has nothing to
        // list.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStoreProvider.AUTHORITY)
        // Only songs whose file sits directly in a folder named 晨光 are kept. The !! means every
        // scanned song must have a file path.
        ids = MusicStore.scanMusic(app).filter { File(it.filePath!!).parentFile!!.name == "晨光" }.map { it.id }
        // Playlist id 7 is saved with no cover, so the screen starts with the default image.
        MusicStore.savePlaylist(app, Playlist(7, "晨间", null, ids))
        activity = Host.launch().get()
        // Row 1 is the saved playlist. After deleting it, one row still remains.
        rows(R.id.rv_playlists)[1].performClick()
        idle()
        // The cast fails the test if the tap did not open the playlist screen.
        return (screen() as PlaylistFragment).requireView()
    }

    /**
     * Runs the main looper, then ends the screens' slide animations: the host never draws the
     * window, so they never end by themselves and the screen a slide hides keeps its view.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        ReflectionHelpers.callInstanceMethod<Unit>(activity.supportFragmentManager, "endAnimatingAwayFragments")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The rows a list shows on a 1080 × 2400 window. */
    private fun rows(id: Int): List<View> {
        // Pending work and slide animations are settled first, so the rows reflect the latest
        // state.
        idle()
        return Host.rows(activity, id, 1080, 2400)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(item: Int) {
        dialog().listView.performItemClick(null, item, item.toLong())
        idle()
    }

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun rename(name: String) {
        // The dialog's text field is found by searching its whole view tree. The test fails on the
        // !! if there is none.
        editText(dialog().window!!.decorView)!!.setText(name)
        confirm()
    }

    /**
     * This is a depth-first search that returns the first EditText found, or null if the tree has
     * none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    private fun isDefaultCover(view: ImageView) =
        shadowOf((view.drawable as BitmapDrawable).bitmap).description.contains("ic_default_album")

    /** Long-presses song row [row] and picks [item] of its menu. */
    private fun menu(row: Int, item: Int) {
        rows(R.id.rv_songs)[row].performLongClick()
        idle()
        pick(item)
    }

    @Test
    fun showsPlaylistAndPlaysFromTappedSong() {
        val view = open()
        assertEquals("晨间", text(view, R.id.tv_playlist_name))
        // The count label shows the number of songs followed by 首歌曲.
        assertEquals("2 首歌曲", text(view, R.id.tv_song_count))
        // A playlist with a null cover path shows the default image.
        assertTrue(isDefaultCover(view.findViewById(R.id.iv_cover)))
        val songs = rows(R.id.rv_songs)
        assertEquals(listOf("晨光序曲", "林间小路"), songs.map { text(it, R.id.tv_song_name) })
        // Tapping the second row opens the player and starts that song.
        songs[1].performClick()
        idle()
        assertTrue(screen() is PlayerFragment)
        assertEquals("林间小路", Host.service.getCurrentSong()?.title)
        // The whole playlist becomes the queue, in playlist order.
        assertEquals(ids, Host.service.getQueue().map { it.id })
    }

    @Test
    fun renamesThroughEditButtonOrLongPressButNotToBlank() {
        val view = open()
        view.findViewById<View>(R.id.iv_edit_playlist).performClick()
        idle()
        rename("夜曲")
        assertEquals("夜曲", text(view, R.id.tv_playlist_name))
        view.findViewById<View>(R.id.tv_playlist_name).performLongClick()
        idle()
        // A name of only spaces is rejected, so the earlier name stays.
        rename("  ")
        assertEquals("夜曲", text(view, R.id.tv_playlist_name))
        activity.onBackPressed()
        // Going back shows that the library's playlist row was renamed too.
        assertEquals("夜曲", text(rows(R.id.rv_playlists)[1], R.id.tv_playlist_name))
    }

    @Test
    fun deletesAfterConfirmAndReturnsToLibrary() {
        open().findViewById<View>(R.id.iv_delete_playlist).performClick()
        idle()
        // Deletion happens only after the confirm button. The app then returns to the library.
        confirm()
        assertTrue(MusicStore.loadPlaylists(app).isEmpty())
        assertTrue(screen() is LocalMusicFragment)
        assertEquals(1, rows(R.id.rv_playlists).size)
    }

    @Test
    fun coverIsPickedCopiedShownAndRemoved() {
        val cover = open().findViewById<ImageView>(R.id.iv_cover)
        cover.performClick()
        idle()
        // With no cover, the cover menu has a single item, the picker.
        assertEquals(1, dialog().listView.count)
        pick(0)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker asks the system for content with ACTION_GET_CONTENT. The result is then fed
        // back as though a file had been chosen.
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        // Album 2 is 晨光, whose folder holds cover.png.
        val art = Uri.parse("content://media/external/audio/albumart/2")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(art))
        idle()
        val first = File(MusicStore.loadPlaylists(app)[0].coverPath!!)
        // The chosen image is copied into the app's covers folder, and that copy's path is stored
        // on the playlist.
        assertEquals(File(app.filesDir, "covers"), first.parentFile)
        assertArrayEquals(File(sample, "晨光/cover.png").readBytes(), first.readBytes())
        // Glide decodes the copy off the main thread.
        for (i in 0 until 100) if (isDefaultCover(cover)) Thread.sleep(20).also { idle() }
        assertFalse(isDefaultCover(cover))
        // A second pick shows the new image and drops the first copy.
        val shown = (cover.drawable as BitmapDrawable).bitmap
        // The second image is a separate file with the same bytes. The check below therefore
        // compares bitmap identity, not pixels.
        val image = File(sample, "晨光/cover.png").copyTo(temp.newFile("second.png"), true)
        cover.performClick()
        idle()
        pick(0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
        val file = File(MusicStore.loadPlaylists(app)[0].coverPath!!)
        // Choosing a new cover deletes the earlier copy.
        assertFalse(first.exists())
        assertArrayEquals(image.readBytes(), file.readBytes())
        for (i in 0 until 100) if (isDefaultCover(cover)) Thread.sleep(20).also { idle() }
        assertFalse(isDefaultCover(cover) || (cover.drawable as BitmapDrawable).bitmap === shown)
        cover.performClick()
        idle()
        // Once a cover is set, the menu has a second item, and item 1 removes the cover.
        pick(1)
        assertFalse(file.exists())
        assertNull(MusicStore.loadPlaylists(app)[0].coverPath)
        // Removing the cover deletes the file, clears coverPath and brings back the default image.
        assertTrue(isDefaultCover(cover))
    }

    @Test
    fun songMenuRemovesFromListPlaysNextAndDeletesLocally() {
        // Deleting removes the file, so this test runs on a copy of the sample folder.
        val copy = temp.newFolder("music")
        File(sample).copyRecursively(copy)
        System.setProperty("music.dir", copy.path)
        val view = open()
        // Midnight Coast is queued first, so play next has a current song to insert after.
        Host.service.setQueue(MusicStore.scanMusic(app).take(1), 0)
        idle()

        // Item 0 is play next. 林间小路 is placed right after the current song and a toast confirms
        // it.
        menu(1, 0)
        assertEquals(app.getString(R.string.added_to_queue_next), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Midnight Coast", "林间小路"), Host.service.getQueue().map { it.title })

        // Item 1 removes the song from this playlist only; its file must still exist.
        menu(0, 1)
        assertEquals(ids.drop(1), MusicStore.loadPlaylists(app)[0].songIds)
        assertEquals("1 首歌曲", text(view, R.id.tv_song_count))
        assertTrue(File(copy, "晨光/晨光序曲.wav").exists())

        // Item 2 deletes the file after confirmation and removes the song from the playlist as
        // well.
        menu(0, 2)
        confirm()
        assertFalse(File(copy, "晨光/林间小路.wav").exists())
        assertEquals(emptyList<Long>(), MusicStore.loadPlaylists(app)[0].songIds)
        assertEquals("0 首歌曲", text(view, R.id.tv_song_count))
    }

    @Test
    fun songMenuMovesToAnotherPlaylist() {
        val view = open()
        // Saved after open(), so only the store knows this playlist when the move menu reads the
        // list.
        MusicStore.savePlaylist(app, Playlist(8, "夜跑", null, emptyList()))
        menu(0, 3)
        // Item 1 of the playlist chooser is 夜跑. The first song then leaves 晨间 and is added to 夜跑.
        pick(1)
        assertEquals("已移动到歌单「夜跑」", ShadowToast.getTextOfLatestToast())
        // loadPlaylists returns 晨间 first and 夜跑 second.
        assertEquals(listOf(ids.drop(1), ids.take(1)), MusicStore.loadPlaylists(app).map { it.songIds })
        assertEquals(listOf("林间小路"), rows(R.id.rv_songs).map { text(it, R.id.tv_song_name) })
        assertEquals("1 首歌曲", text(view, R.id.tv_song_count))
    }
}
