/*
 * Turns a serialized status-code range, either one code like "404" or "200..299", into an
 * inclusive IntRange when the object is built, so that `code in range` checks both bounds.
 */
package ai.garrovio.tools.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class StatusCodeRange(val range: String) {
    @Transient
    private val decodedCodeRange: IntRange = try {
        if(range.contains("..")) {
            val parts = range.split("..")
            IntRange(parts[0].toInt(), parts[1].toInt())
        } else {
            range.toInt().let { IntRange(it, it) }
        }
    } catch (e: Exception) {
        // Text that does not parse, such as "2xx", makes construction throw IllegalStateException.
        error("Invalid range: $range, error: ${e.message}")
    }

    operator fun contains(value: Int) = decodedCodeRange.last >= value && decodedCodeRange.first <= value
}
