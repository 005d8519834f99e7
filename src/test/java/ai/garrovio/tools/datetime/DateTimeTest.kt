/*
 * Tests parsing with the default date, time and date-time formats, and expects null for any text
 * that does not match those formats exactly.
 */
package ai.garrovio.tools.datetime

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DateTimeTest {
    @Test
    fun `default formats parse`() {
        // Formatting the parsed value with the default format must give back the input text.
        assertEquals("2024-01-15 10:30:05", parseDateTime("2024-01-15 10:30:05")!!.format(defaultDateTimeFormat))
        val date = parseDate("2024-01-15")!!
        // month1 counts months from 1, so January is 1.
        assertEquals(listOf(2024, 1, 15), listOf(date.year, date.month1, date.day))
        assertEquals("10:30:05", parseTime("10:30:05")!!.format(defaultTimeFormat))
    }

    @Test
    fun `text that does not format back the same gives null`() {
        // "2024-1-15" lacks the zero padding, so it does not format back the same and parsing
        // gives null.
        assertNull(parseDateTime("2024-1-15 10:30:05"))
        assertNull(parseDate("2024-1-15"))
        assertNull(parseTime("garbage"))
    }
}
