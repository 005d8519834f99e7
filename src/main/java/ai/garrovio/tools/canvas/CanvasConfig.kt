/*
 * Shared layout constants, nearly all multiples of the 24-unit grid so node, group and margin
 * sizes fall on grid lines.
 */
package ai.garrovio.tools.canvas

const val GRID_SIZE = 24

const val NODE_SIZE = 48

/**
 * Four grid cells in on each axis, which is (96, 96).
 */
val INITIAL_NODE_POSITION = XYPosition(GRID_SIZE * 4, GRID_SIZE * 4)
val DEFAULT_NODE_SIZE = Size(NODE_SIZE, NODE_SIZE)

const val GROUP_GAP = GRID_SIZE

const val GROUP_HEAD_SIZE = GRID_SIZE

const val COLLAPSED_GROUP_HEIGHT = GRID_SIZE * 2
const val COLLAPSED_GROUP_WIDTH = GRID_SIZE * 5

const val COLLAPSED_RECIPE_HEIGHT = GRID_SIZE * 2
const val COLLAPSED_RECIPE_WIDTH = GRID_SIZE * 4

/**
 * Integer arithmetic left to right: 24 * 2 = 48, then 48 / 3 = 16.
 */
const val NOTES_VERTICAL_PADDING = GRID_SIZE * 2 / 3
const val NOTES_HORIZONTAL_PADDING = GRID_SIZE

const val DEFAULT_VERTICAL_DELTA = GRID_SIZE * 4
const val DEFAULT_HORIZONTAL_DELTA = GRID_SIZE * 4

const val DEFAULT_MARGIN = GRID_SIZE

const val TITLIED_LEFT_MARGIN = GRID_SIZE * 2
const val TITLIED_TOP_MARGIN = GRID_SIZE
const val TITLIED_RIGHT_MARGIN = GRID_SIZE * 2
const val TITLIED_BOTTOM_MARGIN = GRID_SIZE * 2
