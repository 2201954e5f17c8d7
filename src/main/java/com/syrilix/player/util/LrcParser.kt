/*
 * Parses LRC lyric text into timed lines and finds the line that belongs to a playback position.
 * Each "[mm:ss.xx]" or "[mm:ss.xxx]" tag at the start of a line gives one LrcLine with the text
 * after the tags, so a line with several tags yields several entries. Metadata tags such as
 * "[ar:...]" and lines without a time tag yield none. The result is ordered by time.
 */
package com.syrilix.player.util

object LrcParser {

    private val TIME_TAG = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    fun parse(content: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>()
        for (raw in content.lines()) {
            var rest = raw.trim()
            val times = mutableListOf<Long>()
            while (true) {
                val match = TIME_TAG.matchAt(rest, 0) ?: break
                val (min, sec, fraction) = match.destructured
                // Two digits are hundredths and three are thousandths, so both ".50" and ".500"
                // give 500 ms.
                val fractionMs = if (fraction.isEmpty()) 0 else fraction.padEnd(3, '0').toInt()
                times.add(min.toLong() * 60_000 + sec.toLong() * 1000 + fractionMs)
                rest = rest.substring(match.value.length)
            }
            val text = rest.trim()
            times.forEach { lines.add(LrcLine(it, text)) }
        }
        return lines.sortedBy { it.timeMs }
    }

    /**
     * Returns the index of the last line whose time is at or before positionMs, or -1 when the
     * position is before the first line.
     */
    fun findCurrentLineIndex(lines: List<LrcLine>, positionMs: Int): Int {
        return lines.indexOfLast { it.timeMs <= positionMs }
    }
}
