/*
 * Converts LocalDateTime to and from one fixed pattern with exactly three fraction digits and a
 * literal Z. Text without milliseconds fails to parse.
 */
package ai.garrovio.tools.serializer

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val RFC_3339_FORMATTER: DateTimeFormatter by lazy {
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)
}

fun LocalDateTime.format(): String {
    return RFC_3339_FORMATTER.format(this)
}

fun String.parseLocalDateTime(): LocalDateTime {
    return LocalDateTime.parse(this, RFC_3339_FORMATTER)
}
