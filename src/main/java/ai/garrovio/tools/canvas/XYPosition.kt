package ai.garrovio.tools.canvas

/**
 * A point in canvas units, equal by value, e.g. (96, 96).
 */
data class XYPosition(
    val x: Int,
    val y: Int,
)
