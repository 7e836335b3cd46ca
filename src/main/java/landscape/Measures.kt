package landscape

import geom.Point
import navigation.Navigation
import village.VillageArena

/**
 * Where things stand in the village, as the scenes that place actors by them read it: the routes
 * through the walk graph, the objects (0: the apple tree) and the bench's seat slots.
 */
class Measures(private val arena: VillageArena) {
    /** The route through the walk-graph nodes [ids], in order. */
    fun createNavigation(ids: List<Int>): Navigation = arena.getPathNetwork().build(ids)

    /** The object [index]: 0 is the apple tree. */
    fun objectAt(index: Int): Item {
        // Only index 0 is known; any other index throws IllegalArgumentException.
        val actor = when (index) {
            0 -> arena.tree
            else -> throw IllegalArgumentException("No object $index")
        }
        // The tree's position is read at call time into a new Point.
        return Item(Bounds(Point(actor.worldX, actor.worldZ)))
    }

    /** The seat slot [id] on the bench (node 34): both seats lie at the bench's depth. */
    fun slotFor(id: Int): Slot = Slot(arena.getPathNetwork().getNode(34).position.copy())

    class Item(val bounds: Bounds)

    /** Where an object stands on the walk plane: [position] (x, z). */
    class Bounds(val position: Point)

    /**
     * Holds the copy that slotFor makes, so moving this point leaves the bench node where it is.
     */
    class Slot(private val position: Point) {
        fun position(): Point = position
    }
}
