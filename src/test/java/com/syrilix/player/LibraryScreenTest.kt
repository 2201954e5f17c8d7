/*
 * The library screen as a user drives it on a copy of the sample folder,
 * then the rules under it: sort orders, playlist persistence, hide and restore, the batch label.
 */
package com.syrilix.player

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syrilix.player.stubs.Host
import com.syrilix.player.util.SortHelper
import com.syrilix.player.util.SortOption
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Each test launches MusicActivity through start() on its own copy of the sample folder. The 360dp
 * by 1000dp qualifier fixes the display size that rows() lays the lists out at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class LibraryScreenTest {

    /**
     * Gives each test a new folder that is removed afterwards, so deleting files in one test
     * leaves the sample unchanged for the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read once per test instance: the folder named by the music.dir property, or stubs/sample
     * when it is unset.
     */
    private val sample = System.getProperty("music.dir", "stubs/sample")
    private lateinit var music: File
    private lateinit var activity: MusicActivity
    /**
     * The sample's titles in the order the library shows them by default; expectations are derived
     * from it by removing or reversing.
     */
    private val all = listOf("Midnight Coast", "Neon Highway", "晨光序曲", "林间小路")

    /**
     * Must run before start(), because it points music.dir at the copy; the art bytes and deleted
     * files checked below are both found under music.
     */
    @Before fun copySample() {
        music = tmp.newFolder()
        File(sample).copyRecursively(music)
        System.setProperty("music.dir", music.path)
    }

    /**
     * Puts the property back to the source folder, so the next test copies the sample again rather
     * than this test's altered copy.
     */
    @After fun restoreSample() {
        System.setProperty("music.dir", sample)
    }

    @Test fun listsSongsWithArtAndPlaylistsBehindAddRow() {
        start()
        MusicStore.savePlaylist(app(), Playlist(1, "晨跑", null, ids("晨光序曲", "林间小路")))
        // Relaunching makes the playlist saved after the first launch appear in the list.
        start()
        assertEquals(all, titles())
        assertEquals(listOf("The Coasters Club", "The Coasters Club", "林夏", "林夏"),
            rows(R.id.rv_songs).map { text(it, R.id.tv_artist_name) })
        // The first playlist row is the add row; every later row joins its non-blank texts, so a
        // playlist reads as its name and then its song count.
        assertEquals(listOf("新建歌单", "晨跑 2 首"),
            rows(R.id.rv_playlists).map { texts(it).joinToString(" ") })
        // The album art path is a content uri string; opening it through the resolver must return
        // exactly the bytes of cover.png in the copied album folder.
        val art = MusicStore.scanMusic(activity).first { it.album == "晨光" }.albumArtPath!!
        assertArrayEquals(File(music, "晨光/cover.png").readBytes(),
            activity.contentResolver.openInputStream(Uri.parse(art))!!.use { it.readBytes() })
        // A row rebound to a playlist without a cover while its last cover still loads.
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_playlists).adapter as PlaylistAdapter
        val playlist = MusicStore.loadPlaylists(app())[0]
        adapter.updatePlaylists(listOf(playlist.copy(coverPath = File(music, "晨光/cover.png").path)))
        // Laying out the list binds row 1 to the playlist with a cover, which starts that cover's
        // load before the rebind.
        Host.rows(activity, R.id.rv_playlists, 1080, 2400)
        adapter.updatePlaylists(listOf(playlist))
        val cover = Host.rows(activity, R.id.rv_playlists, 1080, 2400)[1].findViewById<ImageView>(R.id.iv_cover)
        // Gives the earlier load up to fifty short rounds to finish; the assertion holds only if a
        // late result does not replace the default image.
        repeat(50) { Thread.sleep(20); Host.idle() }
        assertTrue(shadowOf((cover.drawable as BitmapDrawable).bitmap).description.contains("ic_default_album"))
    }

    /**
     * Each query matches a different field: "NEON" a title, "COASTERS" an artist, "晨光" one title
     * and another song's album, and "night drive" neither title. An empty query brings back every
     * song.
     */
    @Test fun searchIgnoresCaseOverTitleArtistAlbum() {
        start()
        search("NEON")
        assertEquals(listOf("Neon Highway"), titles())
        search("COASTERS")
        assertEquals(listOf("Midnight Coast", "Neon Highway"), titles())
        search("晨光")
        assertEquals(listOf("晨光序曲", "林间小路"), titles())
        search("night drive")
        assertEquals(listOf("Midnight Coast", "Neon Highway"), titles())
        search("")
        assertEquals(all, titles())
    }

    /**
     * Only the two search hits go into the queue, with the tapped song current, so playback
     * follows the visible list rather than the library.
     */
    @Test fun tapPlaysVisibleListFromSong() {
        start()
        search("林夏")
        row("林间小路").performClick(); Host.idle()
        assertTrue(screen() is PlayerFragment)
        assertEquals(listOf("晨光序曲", "林间小路"), Host.service.getQueue().map { it.title })
        assertEquals("林间小路", Host.service.getCurrentSong()!!.title)
        assertTrue(Host.service.isPlaying())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mini_player_container).visibility)
        assertEquals("林间小路", text(activity.window.decorView, R.id.tv_mini_song_name))
    }

    /**
     * With nothing playing, play-next opens the player with the whole library queued. After going
     * back, the playing song is refused with a toast, while another song is placed right after the
     * current index.
     */
    @Test fun rowMenuPlayNext() {
        start()
        menu("Neon Highway", "下一首播放")
        assertTrue(screen() is PlayerFragment)
        assertEquals(all, Host.service.getQueue().map { it.title })
        assertEquals("Neon Highway", Host.service.getCurrentSong()!!.title)
        activity.onBackPressed(); Host.idle()
        menu("Neon Highway", "下一首播放")
        assertEquals("该歌曲正在播放", ShadowToast.getTextOfLatestToast())
        menu("林间小路", "下一首播放")
        assertEquals("已添加到下一首播放", ShadowToast.getTextOfLatestToast())
        assertEquals("林间小路", Host.service.getQueue()[Host.service.getCurrentIndex() + 1].title)
    }

    /**
     * Hiding survives the relaunch, so it is persisted. Deleting from the device asks for
     * confirmation and then removes the wav from the copied folder. Moving a song already in the
     * playlist only toasts; otherwise its id is appended at the end.
     */
    @Test fun rowMenuHideDeleteAndMove() {
        start()
        MusicStore.savePlaylist(app(), Playlist(1, "晨跑", null, ids("林间小路")))
        menu("Midnight Coast", "从列表里删除")
        start()
        assertEquals(all - "Midnight Coast", titles())
        menu("晨光序曲", "在本地中删除")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已删除「晨光序曲」", ShadowToast.getTextOfLatestToast())
        assertFalse(File(music, "晨光/晨光序曲.wav").exists())
        assertEquals(listOf("Neon Highway", "林间小路"), titles())
        menu("林间小路", "移动到歌单"); pick("晨跑")
        assertEquals("该歌曲已在歌单「晨跑」中", ShadowToast.getTextOfLatestToast())
        menu("Neon Highway", "移动到歌单"); pick("晨跑")
        assertEquals(ids("林间小路", "Neon Highway"), MusicStore.loadPlaylists(app())[0].songIds)
        assertEquals("晨跑 2 首", texts(rows(R.id.rv_playlists)[1]).joinToString(" "))
    }

    /**
     * Without any playlist the add button only toasts. Adding the same song a second time toasts
     * and leaves a single id in the playlist.
     */
    @Test fun addButtonAddsToChosenPlaylist() {
        start()
        addButton("Neon Highway")
        assertEquals("暂无歌单，请先创建一个歌单", ShadowToast.getTextOfLatestToast())
        MusicStore.savePlaylist(app(), Playlist(1, "晨跑", null, emptyList()))
        addButton("Neon Highway"); pick("晨跑")
        assertEquals("已添加到歌单「晨跑」", ShadowToast.getTextOfLatestToast())
        assertEquals("晨跑 1 首", texts(rows(R.id.rv_playlists)[1]).joinToString(" "))
        addButton("Neon Highway"); pick("晨跑")
        assertEquals("该歌曲已在歌单「晨跑」中", ShadowToast.getTextOfLatestToast())
        assertEquals(ids("Neon Highway"), MusicStore.loadPlaylists(app())[0].songIds)
    }

    /**
     * A name of only spaces creates nothing, leaving just the add row; a real name adds a row with
     * zero songs and is saved.
     */
    @Test fun newPlaylistNeedsName() {
        start()
        newPlaylist("  ")
        assertEquals(1, rows(R.id.rv_playlists).size)
        newPlaylist("夜跑")
        assertEquals("夜跑 0 首", texts(rows(R.id.rv_playlists)[1]).joinToString(" "))
        assertEquals(listOf("夜跑"), MusicStore.loadPlaylists(app()).map { it.name })
    }

    /**
     * With the search leaving no rows, batch mode is refused and the toolbar stays GONE.
     */
    @Test fun batchNeedsSongsAndSelection() {
        start()
        search("zzz")
        tap(R.id.iv_batch)
        assertEquals("暂无歌曲", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view(R.id.batch_toolbar).visibility)
        search("")
        tap(R.id.iv_batch)
        for (id in listOf(R.id.tv_batch_play_next, R.id.tv_batch_add_playlist, R.id.tv_batch_hide,
                R.id.tv_batch_delete)) {
            // Cleared before each tap, so the assertion can only see the toast from that tap.
            ShadowToast.reset()
            tap(id)
            assertEquals("请先选择歌曲", ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * Of the two selected songs one is already in the playlist, so only one is added and the toast
     * counts 1. With nothing playing, play-next queues exactly the selection.
     */
    @Test fun batchPlayNextAndAddActOnSelection() {
        start()
        MusicStore.savePlaylist(app(), Playlist(1, "晨跑", null, ids("林间小路")))
        select("Neon Highway", "林间小路")
        tap(R.id.tv_batch_add_playlist); pick("晨跑")
        assertEquals("已添加 1 首到歌单「晨跑」", ShadowToast.getTextOfLatestToast())
        assertEquals("晨跑 2 首", texts(rows(R.id.rv_playlists)[1]).joinToString(" "))
        assertEquals(ids("林间小路", "Neon Highway"), MusicStore.loadPlaylists(app())[0].songIds)
        select("Neon Highway", "林间小路")
        tap(R.id.tv_batch_play_next)
        assertTrue(screen() is PlayerFragment)
        assertEquals(listOf("Neon Highway", "林间小路"), Host.service.getQueue().map { it.title })
    }

    /**
     * The negative button leaves both songs listed. The positive one deletes their files, empties
     * the list and closes the toolbar.
     */
    @Test fun batchHideAndDeleteActOnSelection() {
        start()
        select("Midnight Coast", "晨光序曲")
        tap(R.id.tv_batch_hide)
        assertEquals(listOf("Neon Highway", "林间小路"), titles())
        select("Neon Highway", "林间小路")
        tap(R.id.tv_batch_delete)
        button(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, titles().size)
        tap(R.id.tv_batch_delete)
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已删除 2 首歌曲", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), titles())
        assertFalse(File(music, "Night Drive/Neon Highway.wav").exists())
        assertEquals(View.GONE, view(R.id.batch_toolbar).visibility)
    }

    /**
     * Shortest first gives 林间小路, Midnight Coast, 晨光序曲, Neon Highway. Search results keep the
     * chosen Z-A order, and hiding a song keeps it too. The restore entry names the hidden count;
     * once nothing is hidden the dialog has six items, as many as SortOption has values.
     */
    @Test fun sortDialogOrdersAndRestoresHidden() {
        start()
        sort("时长 短-长")
        assertEquals(listOf("林间小路", "Midnight Coast", "晨光序曲", "Neon Highway"), titles())
        sort("名称 Z-A")
        assertEquals(all.reversed(), titles())
        search("COASTERS")
        assertEquals(listOf("Neon Highway", "Midnight Coast"), titles())
        search("")
        menu("Neon Highway", "从列表里删除")
        assertEquals((all - "Neon Highway").reversed(), titles())
        sort("恢复已隐藏的歌曲（1 首）")
        assertEquals(all.reversed(), titles())
        tap(R.id.tv_playlist_header)
        assertEquals(6, dialog().listView.adapter.count)
    }

    /**
     * Case is ignored. "C" sorts after "b" by title, and artists x, y, Z give ids 3, 2, 1. A
     * case-sensitive compare would put "Z" before "x". The last checks require NAME_ASC first and
     * one expectation for every option.
     */
    @Test fun sortOrders() {
        fun song(id: Long, title: String, artist: String, album: String, duration: Long) =
            Song(id, title, artist, album, null, duration, "")
        val songs =
            listOf(song(1, "b", "Z", "x", 300), song(2, "C", "y", "Z", 100), song(3, "a", "x", "Y", 200))
        val expected = mapOf(
            SortOption.NAME_ASC to listOf(3L, 1L, 2L), SortOption.NAME_DESC to listOf(2L, 1L, 3L),
            SortOption.ARTIST_ASC to listOf(3L, 2L, 1L), SortOption.ALBUM_ASC to listOf(1L, 3L, 2L),
            SortOption.DURATION_ASC to listOf(2L, 3L, 1L), SortOption.DURATION_DESC to listOf(1L, 3L, 2L)
        )
        assertEquals(SortOption.NAME_ASC, SortOption.values()[0])
        assertEquals(expected.keys, SortOption.values().toSet())
        expected.forEach { (option, ids) ->
            assertEquals(option.name, ids, SortHelper.sortSongs(songs, option).map { it.id })
        }
    }

    /**
     * Saving id 5 again replaces B with B2 in place, before A, so the order is that of first
     * saving. Adding 7 twice keeps one entry; removing the absent 99 and deleting 9 leave A's
     * songs as 7 and 3. Saving with a null cover clears it.
     */
    @Test fun playlistsPersistInOrder() {
        val c = app()
        MusicStore.savePlaylist(c, Playlist(5, "B", null, emptyList()))
        MusicStore.savePlaylist(c, Playlist(2, "A", null, emptyList()))
        MusicStore.savePlaylist(c, Playlist(9, "C", null, emptyList()))
        MusicStore.savePlaylist(c, Playlist(5, "B2", "/covers/b.jpg", emptyList()))
        MusicStore.addSongToPlaylist(c, 2, 7)
        MusicStore.addSongToPlaylist(c, 2, 3)
        MusicStore.addSongToPlaylist(c, 2, 7)
        MusicStore.removeSongFromPlaylist(c, 2, 99)
        MusicStore.deletePlaylist(c, 9)
        assertEquals(
            listOf(Playlist(5, "B2", "/covers/b.jpg", emptyList()), Playlist(2, "A", null, listOf(7L, 3L))),
            MusicStore.loadPlaylists(c)
        )
        MusicStore.removeSongFromPlaylist(c, 2, 7)
        MusicStore.savePlaylist(c, Playlist(5, "B2", null, emptyList()))
        assertEquals(listOf(Playlist(5, "B2", null, emptyList()), Playlist(2, "A", null, listOf(3L))),
            MusicStore.loadPlaylists(c))
    }

    /**
     * The menu hides one song and select-all then selects the three still shown, so all four ids
     * end up hidden. Restoring under a search lists only the search hits but empties the whole
     * hidden set.
     */
    @Test fun hiddenSongsAddUpAndRestoreUnderSearch() {
        start()
        menu("Midnight Coast", "从列表里删除")
        select("Neon Highway")
        tap(R.id.tv_select_all)
        tap(R.id.tv_batch_hide)
        assertEquals(ids(*all.toTypedArray()).toSet(), AppPreferences(app()).hiddenSongIds)
        search("night drive")
        sort("恢复已隐藏的歌曲（4 首）")
        assertEquals(listOf("Midnight Coast", "Neon Highway"), titles())
        assertEquals(emptySet<Long>(), AppPreferences(app()).hiddenSongIds)
    }

    /**
     * The toggle reads 取消全选 only while every visible row is selected. Tapping a selected row
     * deselects it. A selection made under a search persists when the search is cleared. Leaving
     * and re-entering batch mode starts again from zero.
     */
    @Test fun batchLabelFollowsSelection() {
        start()
        search("林夏")
        tap(R.id.iv_batch)
        assertEquals("已选择 0 首 全选", label())
        tap(R.id.tv_select_all)
        assertEquals("已选择 2 首 取消全选", label())
        row("晨光序曲").performClick(); Host.idle()
        assertEquals("已选择 1 首 全选", label())
        tap(R.id.tv_select_all)
        assertEquals("已选择 2 首 取消全选", label())
        tap(R.id.tv_select_all)
        assertEquals("已选择 0 首 全选", label())
        row("晨光序曲").performClick(); Host.idle()
        search("")
        assertEquals("已选择 1 首 全选", label())
        tap(R.id.iv_batch_exit)
        tap(R.id.iv_batch)
        assertEquals("已选择 0 首 全选", label())
    }

    private fun app() = RuntimeEnvironment.getApplication()

    /** The media store's ids of the songs with these titles. */
    private fun ids(vararg titles: String) = MusicStore.scanMusic(app()).let { songs ->
        titles.map { title -> songs.first { it.title == title }.id }
    }

    /**
     * Launches a new MusicActivity and replaces the field, so a second call shows whatever has
     * been saved since the previous launch.
     */
    private fun start() {
        activity = Host.launch().get()
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun view(id: Int) = activity.findViewById<View>(id)

    /**
     * Every action helper idles through Host before returning, so the assertions that follow see
     * the result.
     */
    private fun tap(id: Int) {
        view(id).performClick(); Host.idle()
    }

    private fun search(query: String) {
        activity.findViewById<EditText>(R.id.et_search).setText(query); Host.idle()
    }

    /** The rows a list shows, laid out on the window as the screen draws them. */
    private fun rows(id: Int): List<View> {
        // Idles first so pending list updates are laid out before the rows are read.
        Host.idle()
        val size = activity.resources.displayMetrics
        return Host.rows(activity, id, size.widthPixels, size.heightPixels)
    }

    private fun titles() = rows(R.id.rv_songs).map { text(it, R.id.tv_song_name) }

    /**
     * Throws NoSuchElementException when no visible row has that title.
     */
    private fun row(title: String) = rows(R.id.rv_songs).first { text(it, R.id.tv_song_name) == title }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Depth-first over the row, dropping blank texts, so a view with no text adds nothing to the
     * joined label.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text.toString().ifBlank { null })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Both views are looked up from the whole window, since the count and the toggle sit outside
     * the song list.
     */
    private fun label() = text(activity.window.decorView, R.id.tv_selected_count) + " " +
        text(activity.window.decorView, R.id.tv_select_all)

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Clicks the latest dialog's list item with that text. */
    private fun pick(item: String) {
        val list = dialog().listView
        // Matches on each adapter item's toString and takes the first hit; throws when no item has
        // that text.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(null, index, index.toLong()); Host.idle()
    }

    private fun button(which: Int) {
        dialog().getButton(which).performClick(); Host.idle()
    }

    /**
     * The long press opens the row's menu dialog, and the item is then picked from it.
     */
    private fun menu(title: String, item: String) {
        row(title).performLongClick(); Host.idle()
        pick(item)
    }

    private fun addButton(title: String) {
        row(title).findViewById<View>(R.id.iv_add_to_playlist).performClick(); Host.idle()
    }

    /**
     * Tapping the playlist header opens the sort dialog, which also carries the restore entry
     * while songs are hidden.
     */
    private fun sort(item: String) {
        tap(R.id.tv_playlist_header)
        pick(item)
    }

    private fun newPlaylist(name: String) {
        // Row 0 of the playlist list is the add row; the name goes into the first EditText found
        // in the dialog's view tree.
        rows(R.id.rv_playlists)[0].performClick(); Host.idle()
        find(dialog().window!!.decorView)!!.setText(name)
        button(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Searches depth-first and returns the first EditText, or null when the tree holds none.
     */
    private fun find(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)
        ?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Enters batch mode and taps the rows with those titles. */
    private fun select(vararg titles: String) {
        // Tapping the batch icon enters batch mode, so rows tapped afterwards are selected instead
        // of played.
        tap(R.id.iv_batch)
        titles.forEach { row(it).performClick(); Host.idle() }
    }
}
