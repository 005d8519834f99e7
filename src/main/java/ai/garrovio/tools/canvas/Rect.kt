package ai.garrovio.tools.canvas

/**
 * Top-left corner plus width and height in canvas units, e.g. (10, 20) 48x48.
 */
data class Rect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
