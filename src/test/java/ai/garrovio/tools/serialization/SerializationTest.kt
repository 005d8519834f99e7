/*
 * Checks the decoding helpers that skip undecodable input. For lists and sequences they skip bad
 * lines, and for a single string they return null. Also checks that stringContent yields text only
 * for JSON primitives.
 */
package ai.garrovio.tools.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SerializationTest {
    @Serializable
    data class Item(val n: Int)

    @Test
    fun `bad lines are logged and dropped`() {
        /**
         * The middle entry is not JSON, so both decoders must skip it and keep the other two in
         * their order.
         */
        val lines = listOf("""{"n":1}""", "oops", """{"n":2}""")
        assertEquals(listOf(Item(1), Item(2)), lines.safeDecode(Json, Item.serializer()))
        assertEquals(listOf(Item(1), Item(2)), lines.asSequence().safeDecode(Json, Item.serializer()).toList())
        assertNull("oops".safeDecode(Json, Item.serializer()))
        /**
         * Here the nullable serializer decodes the text to a null value, which is not a failure.
         */
        assertNull("null".safeNullableDecode(Json, Item.serializer().nullable))
    }

    @Test
    fun `string content of primitives only`() {
        assertEquals("x", JsonPrimitive("x").stringContent())
        // JsonNull is a primitive whose content is the text "null", so the result is that string,
        // not Kotlin null.
        assertEquals("null", JsonNull.stringContent())
        // Objects and a null receiver both give null.
        assertNull(JsonObject(emptyMap()).stringContent())
        assertNull(null.stringContent())
    }
}
