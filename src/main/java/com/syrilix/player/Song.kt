/*
 * Immutable record of one audio track's metadata and storage locations, compared by value.
 */
package com.syrilix.player

data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtPath: String?,
    val duration: Long,
    val dataPath: String,
    val filePath: String? = null
)
