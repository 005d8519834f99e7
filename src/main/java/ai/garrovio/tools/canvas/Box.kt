/*
 * Axis-aligned rectangle stored as start and end corners, with conversion to an origin-plus-size
 * Rect, edge-by-edge shifting, union and overlap tests.
 */
package ai.garrovio.tools.canvas

import kotlin.math.max
import kotlin.math.min

data class Box(
    val startX: Int,
    val startY: Int,
    val endX: Int,
    val endY: Int,
) {
    val start by lazy { XYPosition(startX, startY) }
    val end by lazy { XYPosition(endX, endY) }

    fun toRect() = Rect(startX, startY, endX - startX, endY - startY)

    /**
     * Adds each field of the argument to the matching edge, so the argument works as four separate
     * deltas rather than a rectangle.
     */
    fun move(box: Box) = Box(
        startX + box.startX,
        startY + box.startY,
        endX + box.endX,
        endY + box.endY,
    )

    fun getBounds(box: Box) = Box(
        min(startX, box.startX),
        min(startY, box.startY),
        max(endX, box.endX),
        max(endY, box.endY)
    )

    fun isContains(box: Box) =
        startX < box.startX && startY < box.startY && endX > box.endX && endY > box.endY

    /**
     * Touching edges do not count: endX 48 against other.startX 48 makes leftOfOther true, so the
     * result is false.
     */
    fun isIntersectsWith(other: Box): Boolean {
        val leftOfOther = (endX <= other.startX)
        val rightOfOther = (startX >= other.endX)
        val aboveOfOther = (startY >= other.endY)
        val belowOfOther = (endY <= other.startY)
        return !leftOfOther && !rightOfOther && !aboveOfOther && !belowOfOther
    }

}
