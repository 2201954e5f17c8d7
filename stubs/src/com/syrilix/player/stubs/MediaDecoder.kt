/*
 * Stand-in for the device's decoder. Under Robolectric MediaPlayer is ShadowMediaPlayer, which
 * needs a MediaInfo for each data source; this gives every source the real length of its WAV file
 * (no preparation delay). A content URI is resolved to its file through the media store's _data
 * column; any other source is taken as a file path.
 */
package com.syrilix.player.stubs

import android.content.Context
import android.net.Uri
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileNotFoundException

object MediaDecoder {

    fun install(context: Context) {
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            // DataSource keeps the URI or path it was made from only in this private field.
            val location = ReflectionHelpers.getField<String>(source, "dataSource")
            ShadowMediaPlayer.MediaInfo(Wav.read(file(context, location)).durationMs.toInt(), 0)
        }
    }

    /** A missing row or file fails as setDataSource does on a device. */
    private fun file(context: Context, location: String): File {
        if (!location.startsWith("content://")) return File(location)
        context.contentResolver.query(Uri.parse(location), arrayOf("_data"), null, null, null)!!.use {
            if (!it.moveToFirst()) throw FileNotFoundException(location)
            return File(it.getString(0))
        }
    }
}
