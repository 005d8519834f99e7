/*
 * Tests the canvas geometry. A Box is built from two corners and converts to a Rect, and it can be
 * moved, bounded, checked for containment and checked for intersection. PositionSearch places
 * children and siblings on a 10-unit grid, and relativePositionOf sorts a small box into one of
 * nine areas around a collapsed and an expanded box. The helpers origin, cell and blocked turn
 * grid steps into canvas points and node-sized blocked boxes, so the expected places read as grid
 * moves.
 */
package ai.garrovio.tools.canvas

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CanvasTest {
    @Test
    fun `box gives its rect, moves and bounds`() {
        // The box spans corners (10, 20) and (58, 68), so its Rect is 58 - 10 = 48 wide and 68 -
        // 20 = 48 high.
        val box = Box(10, 20, 58, 68)
        assertEquals(Rect(10, 20, 48, 48), box.toRect())
        assertEquals(XYPosition(10, 20), box.start)
        assertEquals(XYPosition(58, 68), box.end)
        // move adds each coordinate pairwise: 10 + 1, 20 + 2, 58 + 3 and 68 + 4.
        assertEquals(Box(11, 22, 61, 72), box.move(Box(1, 2, 3, 4)))
        // getBounds keeps the smaller start and the larger end on each axis: x gives min(10, 0) =
        // 0, y gives min(20, 30) = 20, and the ends are max(58, 40) = 58 and max(68, 100) = 100.
        assertEquals(Box(0, 20, 58, 100), box.getBounds(Box(0, 30, 40, 100)))
    }

    @Test
    fun `containment is strict and touching boxes do not intersect`() {
        val outer = Box(0, 0, 100, 100)
        assertTrue(outer.isContains(Box(1, 1, 99, 99)))
        // A box that shares the outer edge at x = 0 is not contained, so containment needs every
        // edge strictly inside.
        assertFalse(outer.isContains(Box(0, 1, 99, 99)))
        // Boxes that only share the edge x = 10 or y = 10 do not intersect, while an overlap of
        // one unit (9..10) does.
        assertFalse(Box(0, 0, 10, 10).isIntersectsWith(Box(10, 0, 20, 10)))
        assertFalse(Box(0, 0, 10, 10).isIntersectsWith(Box(0, 10, 10, 20)))
        assertTrue(Box(0, 0, 10, 10).isIntersectsWith(Box(9, 9, 20, 20)))
    }

    private val origin = XYPosition(100, 100)
    private val search = PositionSearch(gridSize = 10, nodeSize = 10)
    /**
     * One grid step is 10 units from (100, 100); for example, cell(1, -1) is (110, 90).
     */
    private fun cell(x: Int, y: Int) = XYPosition(origin.x + x * 10, origin.y + y * 10)
    private fun blocked(cells: List<XYPosition>) = cells.map { Box(it.x, it.y, it.x + 10, it.y + 10) }

    @Test
    fun `child position follows the ring walk past blocked places`() {
        // This is the expected order of places tried for a child one step away: right, right-down,
        // down, right-up, up, then two steps right. Pass `taken` blocks the first `taken` of them,
        // so each pass expects the next one in the list.
        val walk = listOf(cell(1, 0), cell(1, 1), cell(0, 1), cell(1, -1), cell(0, -1), cell(2, 0))
        walk.indices.forEach { taken ->
            assertEquals(walk[taken], search.findChildPosition(origin, 1, blocked(walk.take(taken))))
        }
    }

    @Test
    fun `sibling position goes straight down`() {
        // With distance 2 the sibling goes two cells straight below the origin. With cells (0, 2)
        // and (0, 3) both blocked, the expected place is (0, 4).
        assertEquals(cell(0, 2), search.findSiblingPosition(origin, 2, emptyList()))
        assertEquals(cell(0, 4), search.findSiblingPosition(origin, 2, blocked(listOf(cell(0, 2), cell(0, 3)))))
    }

    @Test
    fun `relative position picks each area`() {
        val collapsed = Box(0, 0, 10, 10)
        val expanded = Box(0, 0, 20, 20)
        // The collapsed box spans 0..10 and the expanded box spans 0..20. `at` asks where a 1x1
        // box at (x, y) lies relative to the node, which defaults to (0, 0).
        fun at(x: Int, y: Int, node: XYPosition = XYPosition(0, 0)) =
            relativePositionOf(node, Box(x, y, x + 1, y + 1), collapsed, expanded)
        // The point (5, 5) is Area1 with the node at the origin, but Outside once the node moves
        // to (-1, 5).
        assertEquals(RelativePosition.Outside, at(5, 5, node = XYPosition(-1, 5)))
        // Each coordinate falls in one of three bands: below 10 is inside collapsed, 10..20 is
        // inside expanded only, and beyond 20 is outside both. For example, (12, 5) is Area2 and
        // (25, 25) is Area7.
        assertEquals(RelativePosition.Area1, at(5, 5))
        assertEquals(RelativePosition.Area2, at(12, 5))
        assertEquals(RelativePosition.Area3, at(12, 12))
        assertEquals(RelativePosition.Area4, at(5, 12))
        assertEquals(RelativePosition.Area5, at(25, 5))
        assertEquals(RelativePosition.Area6, at(25, 12))
        assertEquals(RelativePosition.Area7, at(25, 25))
        assertEquals(RelativePosition.Area8, at(12, 25))
        assertEquals(RelativePosition.Area9, at(5, 25))
    }
}
