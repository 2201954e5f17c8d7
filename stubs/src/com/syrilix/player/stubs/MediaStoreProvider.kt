/*
 * Stand-in for the device's media store (authority "media"). On creation it indexes the folder
 * named by the system property music.dir, recursively, into an in-memory SQLite database: every
 * .wav file is an "audio" row (title, artist and album from its INFO tags, else the file name and
 * <unknown>; _id from the file's path, so ids stay across restarts; one album_id per album name
 * within a folder; duration from its header; _data the absolute path; is_music 1) and every .lrc
 * file a "files" row. query passes the app's projection,
 * selection, arguments and sort order to SQLite unchanged; delete of an item removes the row and
 * the file; openFile serves a row's file, and for an album-art URI the cover.png or cover.jpg in
 * that album's folder.
 */
package com.syrilix.player.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.CRC32

class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    private val uris = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, "*/audio/media", AUDIO)
        addURI(AUTHORITY, "*/audio/media/#", AUDIO_ITEM)
        addURI(AUTHORITY, "*/audio/albumart/#", ALBUM_ART)
        addURI(AUTHORITY, "*/file", FILES)
        addURI(AUTHORITY, "*/file/#", FILES_ITEM)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
                "album_id INTEGER, duration INTEGER, _data TEXT, is_music INTEGER)"
        )
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT)")
        val albumIds = HashMap<Pair<String?, String>, Long>()
        val root = File(System.getProperty("music.dir", "stubs/sample")).absoluteFile
        for (file in root.walkTopDown().filter { it.isFile }.sortedBy { it.path }) {
            when (file.extension.lowercase()) {
                "wav" -> {
                    val wav = Wav.read(file)
                    val album = wav.album ?: UNKNOWN
                    db.insert("audio", null, ContentValues().apply {
                        put("_id", idOf(file))
                        put("title", wav.title ?: file.nameWithoutExtension)
                        put("artist", wav.artist ?: UNKNOWN)
                        put("album", album)
                        put("album_id", albumIds.getOrPut(file.parent to album) { albumIds.size + 1L })
                        put("duration", wav.durationMs)
                        put("_data", file.path)
                        put("is_music", 1)
                    })
                }
                "lrc" -> db.insert("files", null, ContentValues().apply {
                    put("_id", idOf(file))
                    put("_display_name", file.name)
                    put("_data", file.path)
                })
            }
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = when (uris.match(uri)) {
        AUDIO -> db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
        FILES -> db.query("files", projection, selection, selectionArgs, null, null, sortOrder)
        AUDIO_ITEM, FILES_ITEM -> db.query(
            table(uri),
            projection,
            "_id = ?" + (selection?.let { " AND ($it)" } ?: ""),
            arrayOf(uri.lastPathSegment!!) + selectionArgs.orEmpty(),
            null,
            null,
            sortOrder
        )
        // Tables this stand-in does not keep, like the image thumbnails Glide looks up, have no rows.
        else -> null
    }

    /** For an item URI: removes the row and its file; returns the number of rows removed. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = table(uri)
        val id = uri.lastPathSegment!!
        val path = data(table, "_id = ?", id) ?: return 0
        val count = db.delete(table, "_id = ?", arrayOf(id))
        File(path).delete()
        return count
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = if (uris.match(uri) == ALBUM_ART) {
            data("audio", "album_id = ?", uri.lastPathSegment!!)?.let { File(it).parentFile }
                ?.let { folder -> COVERS.map { File(folder, it) }.firstOrNull { it.isFile } }
        } else {
            data(table(uri), "_id = ?", uri.lastPathSegment!!)?.let { File(it) }
        } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException()

    /** A row's id follows its file's path, so it stays the same across restarts, as on a device. */
    private fun idOf(file: File): Long = CRC32().apply { update(file.path.toByteArray()) }.value

    /** The table of an item URI (audio or file row). */
    private fun table(uri: Uri): String = when (uris.match(uri)) {
        AUDIO_ITEM -> "audio"
        FILES_ITEM -> "files"
        else -> throw IllegalArgumentException("Unsupported URI: $uri")
    }

    /** The _data of the first row of table matching where (one argument), or null. */
    private fun data(table: String, where: String, arg: String): String? =
        db.query(table, arrayOf("_data"), where, arrayOf(arg), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    companion object {
        const val AUTHORITY = "media"
        private const val UNKNOWN = "<unknown>"
        private val COVERS = listOf("cover.png", "cover.jpg")
        private const val AUDIO = 1
        private const val AUDIO_ITEM = 2
        private const val ALBUM_ART = 3
        private const val FILES = 4
        private const val FILES_ITEM = 5
    }
}
