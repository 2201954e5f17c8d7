/*
 * Holds a playlist's id, name, optional cover path and ordered song ids.
 */
package com.syrilix.player

data class Playlist(
    val id: Long,
    val name: String,
    val coverPath: String?,
    val songIds: List<Long>
)
