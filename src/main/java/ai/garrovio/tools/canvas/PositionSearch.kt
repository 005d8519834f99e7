/*
 * Looks for a free nodeSize square near a reference point. A lazy, endless sequence of grid
 * offsets is scaled by gridSize, each offset becomes a candidate box, and the first box
 * overlapping none of the given boxes wins. Children are tried on growing rings whose x never goes
 * negative, and siblings are tried straight down in one column.
 */
package ai.garrovio.tools.canvas

class PositionSearch(
    private val gridSize: Int,
    private val nodeSize: Int,
) {
    /**
     * Returns the start of the first candidate box that intersects none of the bounding boxes
     */
    private fun searchPosition(
        initialPosition: XYPosition,
        offsets: Sequence<XYPosition>,
        boundingBoxes: Collection<Box>,
    ) = offsets.map { offSet ->
        val startX = initialPosition.x + offSet.x * gridSize
        val startY = initialPosition.y + offSet.y * gridSize
        Box(startX, startY, (startX + nodeSize), (startY + nodeSize))
    }
        .first { candidateBox -> boundingBoxes.none { candidateBox.isIntersectsWith(it) } }
        .start

    /**
     * Delta relative positions of child relative to the parent,
     * walking square rings of growing radius
     */
    private fun childOffsets(initialRadius: Int) = sequence {
        // Each ring goes down the right edge, left along the bottom, back to the right edge and
        // up, then left along the top; radius 1 yields (1,0), (1,1), (0,1), (1,-1), (0,-1), then
        // (2,0).
        var radius = initialRadius

        var offSetX = radius
        var offSetY = 0
        var xStep = 0
        var yStep = 0
        var previous: XYPosition? = null
        while (true) {
            with(previous) {
                // With initialRadius 0, the first value (0,0) matches here at once, so the walk
                // moves straight to radius 1.
                if (this == XYPosition(0, -radius)) {
                    radius += 1 // Increase radius once the ring is done
                    offSetX = radius
                    offSetY = 0
                    xStep = 0
                    yStep = 0
                } else if (this == XYPosition(radius, 0)) {
                    xStep = 0
                    yStep = 1
                } else if (this == XYPosition(radius, radius)) {
                    xStep = -1
                    yStep = 0
                } else if (this == XYPosition(0, radius)) {
                    xStep = 0
                    yStep = -1
                    offSetX = radius
                    offSetY = 0
                } else if (this == XYPosition(radius, -radius)) {
                    xStep = -1
                    yStep = 0
                }
            }
            offSetX += xStep
            offSetY += yStep

            previous = XYPosition(offSetX, offSetY)
            yield(previous)
        }
    }

    fun findChildPosition(
        initialPosition: XYPosition,
        initialRadius: Int,
        boundingBoxes: Collection<Box>,
    ) = searchPosition(initialPosition, childOffsets(initialRadius), boundingBoxes)

    /**
     * Delta relative positions of sibling relative to the parent,
     * straight down from the initial radius
     */
    private fun siblingOffsets(initialRadius: Int) = sequence {
        var x = 0
        var y = initialRadius
        while (true) {
            yield(XYPosition(x, y))
            y += 1
        }
    }

    fun findSiblingPosition(
        initialPosition: XYPosition,
        initialRadius: Int,
        boundingBoxes: Collection<Box>,
    ) = searchPosition(initialPosition, siblingOffsets(initialRadius), boundingBoxes)

}
