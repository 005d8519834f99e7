/*
 * Tests the collection helpers. Longs are packed big-endian into byte arrays at an offset, with a
 * bounds check on the offset. The file also covers a ceiling base-2 logarithm, typed bit slices
 * stacked inside one AtomicInteger, and small mappers and finders over arrays, lists and maps.
 */
package ai.garrovio.tools.collections

import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class CollectionsTest {
    @Test
    fun `longs round trip big-endian`() {
        val bytes = ByteArray(10)
        // At offset 1, putLong writes bytes 1..8 of a 10-byte array, and parseLong at the same
        // offset reads them back.
        bytes.putLong(-2L, 1)
        assertEquals(-2L, bytes.parseLong(1))
        // Big-endian order puts the last byte lowest: 1 * 256 + 2 = 258.
        assertEquals(258L, byteArrayOf(0, 0, 0, 0, 0, 0, 1, 2).parseLong(0))
        // The byte -128 is read as the unsigned value 128, not sign-extended.
        assertEquals(128L, byteArrayOf(0, 0, 0, 0, 0, 0, 0, -128).parseLong(0))
        // Offset 1 in an 8-byte array leaves only 7 bytes, so both the read and the write throw.
        assertFailsWith<IllegalArgumentException> { ByteArray(8).parseLong(1) }
        assertFailsWith<IllegalArgumentException> { ByteArray(8).putLong(1L, 1) }
    }

    @Test
    fun `log2ceil rounds up`() {
        // Worked values: 5 gives 3 because 2^3 = 8 is the first power of two at or above 5, 8
        // stays at 3, 9 gives 4, and 0 and 1 both give 0.
        assertEquals(listOf(0, 0, 3, 3, 4), listOf(0, 1, 5, 8, 9).map { log2ceil(it) })
    }

    @Test
    fun `bit slices read their own bits as their type`() {
        // null.nextSliceLow() starts the first slice at bit 0. The flag takes bit 0, count takes
        // bits 1..4, and the next free bit is then 5.
        val flag = BitSlice.TypedBitSlice(null.nextSliceLow(), 1) { it == 1 }
        val count = BitSlice.TypedBitSlice(flag.nextSliceLow(), 4) { it }
        // Bit 0 is set, 9 sits in bits 1..4, and bit 5 belongs to no slice, so count must read 9
        // without picking up bit 5.
        val host = AtomicInteger(1 or (9 shl 1) or (1 shl 5))
        assertEquals(true, flag.get(host))
        assertEquals(9, count.get(host))
        assertEquals(5, count.nextSliceLow())
    }

    @Test
    fun `collection helpers`() {
        val array = arrayOf(1, 2, 1)
        // remove drops only the first match, so [1, 2, 1] becomes [2, 1]. A value that is not
        // present returns the very same array.
        assertContentEquals(arrayOf(2, 1), array.remove(1))
        assertSame(array, array.remove(5))
        assertEquals(arrayListOf(1, 2), sequenceOf(1, 2).toArrayList())
        // Expected capacities: 12 gives 17, 2 gives 3, -1 stays -1, and 1 shl 30 is capped at
        // Int.MAX_VALUE.
        assertEquals(listOf(17, 3, -1, Int.MAX_VALUE), listOf(12, 2, -1, 1 shl 30).map { fixedInitialCapacity(it) })
        assertContentEquals(arrayOf("1", "2"), listOf(1, 2).mapToTypedArray { "$it" })
        assertContentEquals(arrayOf("0:a", "1:b"), listOf("a", "b").mapToTypedArrayIndexed { i, s -> "$i:$s" })
        assertContentEquals(arrayOf(2, 4), arrayOf(1, 2).mapToTypedArray { it * 2 })
        assertContentEquals(arrayOf("k=v"), mapOf("k" to "v").mapToTypedArray { k, v -> "$k=$v" })
        // findIs returns the first element of the given type. Given a mapper, findIs returns the
        // original element whose mapping is non-null ("2"), findAndMapIs returns the mapped value
        // (2), and findAndMapIs returns null when no element maps.
        assertEquals(1, listOf<Any>("a", 1, 2).findIs<Any, Int>())
        assertEquals("2", listOf("x", "2").findIs<String, Int> { it.toIntOrNull() })
        assertEquals(2, listOf("x", "2").findAndMapIs<String, Int> { it.toIntOrNull() })
        assertNull(listOf("x").findAndMapIs<String, Int> { it.toIntOrNull() })
    }
}
