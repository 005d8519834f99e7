/*
 * Packs Longs into big-endian 8-byte runs of a ByteArray and back, and finds the least
 * power-of-two exponent that reaches an Int.
 */
package ai.garrovio.tools.collections

fun ByteArray.parseLong(offset: Int): Long {
    require(offset + 8 <= this.size) { "Can't parse long: 8 bytes needed. Offset: $offset, size: ${this.size}" }

    var res = 0L

    for (idx in offset..(offset + 7)) {
        res = res shl 8
        // Masking with 0xFF keeps a negative byte from sign-extending into the higher bits.
        res = res or (this[idx].toLong() and 0xFF)
    }

    return res
}

fun ByteArray.putLong(value: Long, offset: Int) {
    require(offset + 8 <= this.size) { "Can't put long: 8 bytes needed. Offset: $offset, size: ${this.size}" }

    for (offsetLow in 0..7) {
        val offsetHigh = 7 - offsetLow
        this[offset + offsetLow] = (value ushr (offsetHigh * 8)).toByte()
    }
}

fun log2ceil(value: Int): Int {
    for (bits in 0 until Int.SIZE_BITS - 1) {
        // For 5, 8 = 1 shl 3 is the first power to reach it, so the result is 3; values up to 1
        // give 0.
        if (1 shl bits >= value) {
            return bits
        }
    }

    return Int.SIZE_BITS - 1
}
