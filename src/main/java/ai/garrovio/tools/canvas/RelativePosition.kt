/*
 * Result of relativePositionOf: Outside, or one of nine grid areas.
 */
package ai.garrovio.tools.canvas

enum class RelativePosition {
    Outside,
    Area1,
    Area2,
    Area3,
    Area4,
    Area5,
    Area6,
    Area7,
    Area8,
    Area9,
}
