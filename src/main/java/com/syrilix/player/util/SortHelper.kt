/*
 * Sorts a song list by a SortOption. Title, artist and album compare ignoring case; the sort is
 * stable, so songs that compare equal keep their previous order.
 */
package com.syrilix.player.util

import com.syrilix.player.Song

object SortHelper {

    fun sortSongs(songs: List<Song>, option: SortOption): List<Song> = when (option) {
        SortOption.NAME_ASC -> songs.sortedBy { it.title.lowercase() }
        SortOption.NAME_DESC -> songs.sortedByDescending { it.title.lowercase() }
        SortOption.ARTIST_ASC -> songs.sortedBy { it.artist.lowercase() }
        SortOption.ALBUM_ASC -> songs.sortedBy { it.album.lowercase() }
        SortOption.DURATION_ASC -> songs.sortedBy { it.duration }
        SortOption.DURATION_DESC -> songs.sortedByDescending { it.duration }
    }
}
