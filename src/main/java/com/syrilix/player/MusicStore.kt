/*
 * The app's access to its data. Songs and .lrc files come from the device's media store; playlists
 * are kept in one JSON file in the app's private files folder, an array in creation order, read
 * afresh on every call and rewritten whole on every change, so they survive a restart.
 */
package com.syrilix.player

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object MusicStore {

    private const val PLAYLISTS_FILE = "playlists.json"
    private val ALBUM_ART_URI: Uri = Uri.parse("content://media/external/audio/albumart")

    /**
     * Music rows only, ordered by title. albumArtPath is the album-art content URI of the song's
     * album, dataPath the row's content URI and filePath the file's absolute path.
     */
    fun scanMusic(context: Context): List<Song> {
        val baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
        )
        val cursor = context.contentResolver.query(
            baseUri,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            "${MediaStore.Audio.Media.TITLE} ASC"
        ) ?: return emptyList()
        val songs = mutableListOf<Song>()
        cursor.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val dataCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                val albumId = c.getLong(albumIdCol)
                songs.add(
                    Song(
                        id = id,
                        title = c.getString(titleCol),
                        artist = c.getString(artistCol),
                        album = c.getString(albumCol),
                        albumArtPath =
                            ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString(),
                        duration = c.getLong(durationCol),
                        dataPath = ContentUris.withAppendedId(baseUri, id).toString(),
                        filePath = c.getString(dataCol)
                    )
                )
            }
        }
        return songs
    }

    /** Empty when no playlist was ever saved. */
    fun loadPlaylists(context: Context): List<Playlist> {
        val file = playlistsFile(context)
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            val ids = obj.getJSONArray("songIds")
            Playlist(
                obj.getLong("id"),
                obj.getString("name"),
                if (obj.isNull("coverPath")) null else obj.getString("coverPath"),
                (0 until ids.length()).map { ids.getLong(it) }
            )
        }
    }

    /** Replaces the playlist with the same id in place, or appends it as the newest. */
    fun savePlaylist(context: Context, playlist: Playlist) {
        val playlists = loadPlaylists(context).toMutableList()
        val index = playlists.indexOfFirst { it.id == playlist.id }
        if (index >= 0) playlists[index] = playlist else playlists.add(playlist)
        writePlaylists(context, playlists)
    }

    fun deletePlaylist(context: Context, playlistId: Long) {
        writePlaylists(context, loadPlaylists(context).filter { it.id != playlistId })
    }

    /** Does nothing when the song is already in the playlist. */
    fun addSongToPlaylist(context: Context, playlistId: Long, songId: Long) {
        writePlaylists(context, loadPlaylists(context).map {
            if (it.id == playlistId && songId !in it.songIds) {
                it.copy(songIds = it.songIds + songId)
            } else {
                it
            }
        })
    }

    fun removeSongFromPlaylist(context: Context, playlistId: Long, songId: Long) {
        writePlaylists(context, loadPlaylists(context).map {
            if (it.id == playlistId) it.copy(songIds = it.songIds - songId) else it
        })
    }

    /** The content URI of the media store's file named "<baseName>.lrc", or null when none is. */
    fun findLrcContentUri(context: Context, baseName: String): Uri? {
        val filesUri = MediaStore.Files.getContentUri("external")
        val cursor = context.contentResolver.query(
            filesUri,
            arrayOf(BaseColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            arrayOf("$baseName.lrc"),
            null
        ) ?: return null
        return cursor.use { c ->
            if (c.moveToFirst()) ContentUris.withAppendedId(filesUri, c.getLong(0)) else null
        }
    }

    private fun playlistsFile(context: Context) = File(context.filesDir, PLAYLISTS_FILE)

    /** A null coverPath is left out of the object (JSONObject.put with null drops the key). */
    private fun writePlaylists(context: Context, playlists: List<Playlist>) {
        val array = JSONArray()
        for (playlist in playlists) {
            val obj = JSONObject()
            obj.put("id", playlist.id)
            obj.put("name", playlist.name)
            obj.put("coverPath", playlist.coverPath)
            obj.put("songIds", JSONArray(playlist.songIds))
            array.put(obj)
        }
        playlistsFile(context).writeText(array.toString())
    }
}
