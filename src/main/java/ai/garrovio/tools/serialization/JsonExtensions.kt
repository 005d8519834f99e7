/*
 * Returns the text of a JSON primitive, and null when the input is null, an object or an array.
 */
package ai.garrovio.tools.serialization

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

fun JsonElement?.stringContent(): String? {
    if (this !is JsonPrimitive) return null
    return this.content
}
