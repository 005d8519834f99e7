/*
 * Checks that the format and parse helpers and LocalDateTimeSerializer agree on one text form.
 * That form has millisecond precision and a trailing Z, and input without the fraction is
 * rejected.
 */
package ai.garrovio.tools.serializer

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SerializerTest {
    @Test
    fun `local date time round trips with millis and Z`() {
        // 123_000_000 nanoseconds is 123 ms, which appears as ".123" in the text.
        val time = LocalDateTime.of(2024, 1, 15, 10, 30, 0, 123_000_000)
        assertEquals("2024-01-15T10:30:00.123Z", time.format())
        assertEquals(time, "2024-01-15T10:30:00.123Z".parseLocalDateTime())
        val json = Json.encodeToString(LocalDateTimeSerializer, time)
        // The serializer writes a JSON string, so the quotes are part of the output.
        assertEquals("\"2024-01-15T10:30:00.123Z\"", json)
        assertEquals(time, Json.decodeFromString(LocalDateTimeSerializer, json))
    }

    @Test
    fun `unreadable input is a serialization error`() {
        // This is the same time without ".123", and the failure must surface as
        // SerializationException.
        assertFailsWith<SerializationException> { Json.decodeFromString(LocalDateTimeSerializer, "\"2024-01-15T10:30:00Z\"") }
    }
}
