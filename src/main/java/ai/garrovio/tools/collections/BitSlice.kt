package ai.garrovio.tools.collections

import java.util.concurrent.atomic.AtomicInteger

/**
 * A run of [bits] bits of an Int, starting at [lowBit]; [highBit] is its last bit.
 */
open class BitSlice(
    val lowBit: Int,
    val bits: Int,
) {
    val highBit: Int get() = lowBit + bits - 1

    /**
     * Reads the bits of this slice out of a host value and turns them into a [T] with [convert].
     */
    class TypedBitSlice<T>(
        lowBit: Int,
        bits: Int,
        private val convert: (Int) -> T,
    ) : BitSlice(lowBit, bits) {
        fun get(host: Int): T = convert((host ushr lowBit) and (-1 ushr (Int.SIZE_BITS - bits)))
    }
}

/**
 * A null previous slice means the next slice starts at bit 0.
 */
fun BitSlice?.nextSliceLow(): Int = if (this != null) this.highBit + 1 else 0

fun <T> BitSlice.TypedBitSlice<T>.get(host: AtomicInteger): T = this.get(host.get())
