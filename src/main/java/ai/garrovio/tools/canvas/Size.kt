/*
 * Immutable width/height pair, used by DEFAULT_NODE_SIZE.
 */
package ai.garrovio.tools.canvas

data class Size(
    val width: Int,
    val height: Int,
)
