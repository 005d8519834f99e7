/*
 * Four integers: a width, a height and x/y transform amounts.
 */
package ai.garrovio.tools.canvas

data class ResizeDiff(
    val width: Int,
    val height: Int,
    val transformX: Int,
    val transformY: Int,
)
