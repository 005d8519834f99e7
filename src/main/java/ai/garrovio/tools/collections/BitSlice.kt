package ai.garrovio.tools.collections

import java.util.concurrent.atomic.AtomicInteger

/**
 * A null previous slice means the next slice starts at bit 0.
 */
fun BitSlice?.nextSliceLow(): Int = if (this != null) this.highBit + 1 else 0

fun <T> BitSlice.TypedBitSlice<T>.get(host: AtomicInteger): T = this.get(host.get())
