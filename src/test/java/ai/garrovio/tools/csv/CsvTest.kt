/*
 * Tests parseCSVList on single-quoted values: a doubled quote inside stands for one quote, a space
 * after a comma is allowed, and an unclosed last value is dropped.
 */
package ai.garrovio.tools.csv

import kotlin.test.Test
import kotlin.test.assertEquals

class CsvTest {
    @Test
    fun `quoted values with doubled quotes`() {
        assertEquals(listOf("a", "it's"), parseCSVList("'a','it''s'"))
        assertEquals(listOf("a", ""), parseCSVList("'a', ''"))
        assertEquals(listOf("a"), parseCSVList("'a','unclosed"))
    }
}
