/*
 * The orders the library list can be sorted in, in the order the sort dialog lists them, each with
 * the Chinese label the dialog shows.
 */
package com.syrilix.player.util

enum class SortOption(val displayName: String) {
    NAME_ASC("名称 A-Z"),
    NAME_DESC("名称 Z-A"),
    ARTIST_ASC("歌手"),
    ALBUM_ASC("专辑"),
    DURATION_ASC("时长 短-长"),
    DURATION_DESC("时长 长-短")
}
