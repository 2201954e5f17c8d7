/*
 * One timed line of an LRC lyric file: the time it starts, in milliseconds, and its text.
 */
package com.syrilix.player.util

data class LrcLine(val timeMs: Long, val text: String)
