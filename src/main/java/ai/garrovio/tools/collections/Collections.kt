/*
 * Converts sequences, lists, arrays and maps into ArrayLists or typed arrays, finds the first
 * element whose transform yields a reified type, and derives an initial capacity from an expected
 * size.
 */
package ai.garrovio.tools.collections

private const val INT_MAX_POWER_OF_TWO = 1 shl (Int.SIZE_BITS - 2)

fun <T> Sequence<T>.toArrayList(size: Int = 1024): ArrayList<T> = toCollection(ArrayList(size))

/**
 * Negative sizes pass through unchanged, 0 to 2 gain one, and larger sizes are divided by 0.75
 * plus one (12 gives 17); from 2^30 up the result is Int.MAX_VALUE.
 */
fun fixedInitialCapacity(expectedSize: Int): Int =
    if (expectedSize < 0 ) {
        expectedSize
    } else if (expectedSize < 3) {
        expectedSize + 1
    } else if (expectedSize < INT_MAX_POWER_OF_TWO) {
        (expectedSize / 0.75f + 1.0f).toInt()
    } else {
        Int.MAX_VALUE
    }

inline fun <T: Any?, reified R> List<T>.mapToTypedArray(crossinline map: (T) -> R): Array<R> = this.mapIndexed { _, element ->
    map(element)
}.toTypedArray()

inline fun <T: Any?, reified R> List<T>.mapToTypedArrayIndexed(crossinline map: (Int, T) -> R): Array<R> = this.mapIndexed { idx, element ->
    map(idx, element)
}.toTypedArray()

inline fun <T: Any?, reified R> Array<T>.mapToTypedArray(crossinline map: (T) -> R): Array<R> = this.mapIndexed { _, element ->
    map(element)
}.toTypedArray()

inline fun <K: Any?, V: Any?, reified T: Any?> Map<K, V>.mapToTypedArray(crossinline transform: (K, V) -> T): Array<T> = this.map {
    transform(it.key, it.value)
}.toTypedArray()

/**
 * Returns the element rather than its transformed value; with the default transform it tests the
 * element itself.
 */
inline fun <I: Any?, reified T: Any?> Iterable<I>.findIs(transform: (I) -> Any? = { it }): I? = this.find { transform(it) is T }

inline fun <I: Any?, reified T: Any?> Iterable<I>.findAndMapIs(transform: (I) -> Any?): T? = this.firstNotNullOfOrNull { transform(it) as? T }
