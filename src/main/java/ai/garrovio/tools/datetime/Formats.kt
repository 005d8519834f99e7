package ai.garrovio.tools.datetime

/**
 * Sets fill to 90% before growing, which saves memory at the cost of more collisions.
 */
private const val DEFAULT_HASH_SET_FORMAT_LOAD_FACTOR = 0.9F

const val NO_TIMEZONE = "No timezone"

/**
 * Default patterns of the parsers in DateTimeParsers.
 */
object Formats {
    const val defaultDateFormat = "yyyy-MM-dd"
    const val defaultTimeFormat = "HH:mm:ss"
    const val defaultDateTimeFormat = "yyyy-MM-dd HH:mm:ss"
}
