/*
 * Copies an array minus the first element equal to elt, or returns the array itself if none
 * matches.
 */
package ai.garrovio.tools.collections

inline fun <reified T : Any?> Array<T>.remove(elt: T): Array<T> {
    val idx = indexOf(elt)

    if (idx == -1) {
        return this
    }

    return Array(size - 1) {
        if (it < idx) this[it] else this[it + 1]
    }
}
