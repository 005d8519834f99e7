package ai.garrovio.tools.datetime

import korlibs.time.Date
import korlibs.time.DateFormat
import korlibs.time.DateTimeTz
import korlibs.time.Time
import korlibs.time.TimeFormat
import korlibs.time.parse
import korlibs.time.parseTime

val defaultDateFormat = DateFormat(Formats.defaultDateFormat)
val defaultTimeFormat = TimeFormat(Formats.defaultTimeFormat)
val defaultDateTimeFormat = DateFormat(Formats.defaultDateTimeFormat)

/**
 * Returns null when the expression can't be parsed or doesn't match the
 * default date-time format exactly.
 */
fun parseDateTime(expression: String): DateTimeTz? = runCatching {
    // Parse errors become null, and the text must format back exactly, so input that only parses
    // loosely is rejected.
    defaultDateTimeFormat.parse(expression).let { parsed ->
        parsed.takeIf { it.format(defaultDateTimeFormat) == expression }
    }
}.getOrNull()

/**
 * Returns null when the expression can't be parsed or doesn't match the
 * default date format exactly.
 */
fun parseDate(expression: String): Date? = runCatching {
    // Only the date is kept from the parsed result.
    defaultDateFormat.parse(expression).let { parsed ->
        parsed.takeIf { it.format(defaultDateFormat) == expression }
    }?.local?.date
}.getOrNull()

/**
 * Returns null when the expression can't be parsed or doesn't match the
 * default time format exactly.
 */
fun parseTime(expression: String): Time? = runCatching {
    defaultTimeFormat.parseTime(expression).let { parsed ->
        parsed.takeIf { it.format(defaultTimeFormat) == expression }
    }
}.getOrNull()
