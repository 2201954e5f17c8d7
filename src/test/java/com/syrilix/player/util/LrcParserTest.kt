/*
 * Checks that LrcParser parses timed lyric lines and finds the line for a playback position.
 */
package com.syrilix.player.util

import org.junit.Assert.assertEquals
import org.junit.Test

class LrcParserTest {

    @Test
    fun parsesTimedLinesInTimeOrder() {
        val lines = LrcParser.parse(
            """
            [ar:Someone]
            [ti:Song]
            no time here
            [00:05.500]three digits
            [01:02.03]two digits
            [00:01.00][00:10.25]twice
            [00:07.00]
            """.trimIndent()
        )
        // The expected list drops tag and untimed lines. A line with two stamps gives one entry
        // per stamp. Two fraction digits count as hundredths (01:02.03 is 62030) and three count
        // as milliseconds (00:05.500 is 5500).
        assertEquals(
            listOf(
                LrcLine(1000, "twice"), LrcLine(5500, "three digits"), LrcLine(7000, ""),
                LrcLine(10250, "twice"), LrcLine(62030, "two digits")
            ),
            lines
        )
    }

    @Test
    fun findsTheLastLineAtOrBeforeThePosition() {
        val lines = listOf(LrcLine(500, "a"), LrcLine(1800, "b"), LrcLine(3000, "c"))
        // 499 falls before the first line and gives -1. 99999 falls past the end and keeps the
        // last index, 2.
        assertEquals(
            listOf(-1, 0, 0, 1, 2),
            listOf(499, 500, 1799, 1800, 99999).map { LrcParser.findCurrentLineIndex(lines, it) }
        )
    }
}
