/*
 * Reads the two things the stand-ins take from a WAV file: the tags of its RIFF LIST/INFO chunk
 * (INAM title, IART artist, IPRD album; zero-terminated UTF-8) and its length in ms, the data
 * chunk's size over the fmt chunk's byte rate. The media store indexes with it and the decoder
 * reports the same length.
 */
package com.syrilix.player.stubs

import java.io.File
import java.io.RandomAccessFile

object Wav {

    /** A tag is null when the file lacks it or leaves it empty. */
    class Info(val title: String?, val artist: String?, val album: String?, val durationMs: Long)

    fun read(file: File): Info = RandomAccessFile(file, "r").use { f ->
        val tags = HashMap<String, String>()
        var byteRate = 0L
        var dataSize = 0L
        // Chunks follow the 12-byte RIFF/WAVE header; each is padded to an even size.
        var pos = 12L
        while (pos + 8 <= f.length()) {
            f.seek(pos)
            val id = fourCC(f)
            val size = le32(f)
            when (id) {
                "fmt " -> { f.skipBytes(8); byteRate = le32(f) }
                "data" -> dataSize = size
                "LIST" -> if (fourCC(f) == "INFO") {
                    var p = pos + 12
                    while (p + 8 <= pos + 8 + size) {
                        f.seek(p)
                        val tag = fourCC(f)
                        val length = le32(f)
                        val bytes = ByteArray(length.toInt())
                        f.readFully(bytes)
                        tags[tag] = String(bytes, Charsets.UTF_8).substringBefore('\u0000')
                        p += 8 + length + length % 2
                    }
                }
            }
            pos += 8 + size + size % 2
        }
        Info(
            tags["INAM"]?.ifEmpty { null },
            tags["IART"]?.ifEmpty { null },
            tags["IPRD"]?.ifEmpty { null },
            if (byteRate > 0) dataSize * 1000 / byteRate else 0
        )
    }

    private fun fourCC(f: RandomAccessFile): String {
        val bytes = ByteArray(4)
        f.readFully(bytes)
        return String(bytes, Charsets.US_ASCII)
    }

    private fun le32(f: RandomAccessFile): Long = Integer.reverseBytes(f.readInt()).toLong() and 0xFFFFFFFFL
}
