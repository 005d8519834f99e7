/*
 * Places a box's start corner in a 3x3 grid cut by the end edges of a collapsed and an expanded
 * box; the top row is Area1, Area2, Area5, the middle row Area4, Area3, Area6 and the bottom row
 * Area9, Area8, Area7.
 */
package ai.garrovio.tools.canvas

import ai.garrovio.tools.canvas.RelativePosition.Area1
import ai.garrovio.tools.canvas.RelativePosition.Area2
import ai.garrovio.tools.canvas.RelativePosition.Area3
import ai.garrovio.tools.canvas.RelativePosition.Area4
import ai.garrovio.tools.canvas.RelativePosition.Area5
import ai.garrovio.tools.canvas.RelativePosition.Area6
import ai.garrovio.tools.canvas.RelativePosition.Area7
import ai.garrovio.tools.canvas.RelativePosition.Area8
import ai.garrovio.tools.canvas.RelativePosition.Area9
import ai.garrovio.tools.canvas.RelativePosition.Outside

fun relativePositionOf(
    node: XYPosition,
    box: Box,
    collapsed: Box,
    expanded: Box,
): RelativePosition = if (node.x < collapsed.startX || node.y < collapsed.startY) {
    Outside
} else if (box.startX < collapsed.endX && box.startY < collapsed.endY) {
    Area1
} else if (box.startX < expanded.endX && box.startY < expanded.endY) {
    when {
        (box.startX >= collapsed.endX && box.startY < collapsed.endY) -> Area2
        (box.startX < collapsed.endX && box.startY >= collapsed.endY) -> Area4
        else -> Area3
    }
} else if (box.startX >= expanded.endX && box.startY < collapsed.endY) {
    Area5
} else if (box.startX >= expanded.endX && box.startY < expanded.endY) {
    Area6
} else if (box.startX < collapsed.endX && box.startY >= expanded.endY) {
    Area9
} else if (box.startX < expanded.endX && box.startY >= expanded.endY) {
    Area8
} else {
    Area7
}
