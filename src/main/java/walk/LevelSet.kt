package walk

import geom.Point
import level.Level

/**
 * The levels of the village walk area, front (ROAD) to back (BACKYARD), each linked to its
 * neighbours with the path of the level change at the middle of the walk area.
 */
open class LevelSet(val levels: List<WalkTransitionBase>) {
    /** The four places with their transitions, at [mapScale] world units per map unit. */
    constructor(mapScale: Float) : this(
        listOf(
            RoadToTreeTransition(mapScale),
            TreeTransitions(mapScale),
            WalkTransitionBase(WalkTransitionBase.Place.BENCH, mapScale),
            BackyardToBenchTransition(mapScale),
        )
    )

    /**
     * Index 0 is the front level, so up is the next index, further back, and down the previous
     * one.
     */
    init {
        for (i in levels.indices) {
            val level = levels[i]
            // Each level points back to this set; a level put in a second set keeps the last one.
            level.transitions = this
            // Transitions sit at the middle of the x range: -1200 to 1200 gives 0.
            val x = (level.xRange.min + level.xRange.max) / 2f
            if (i + 1 < levels.size) {
                val up = levels[i + 1]
                level.up = up
                level.upTransition = Level.Transition(Point(x, level.worldZ), Point(x, up.worldZ))
            }
            if (i > 0) {
                val down = levels[i - 1]
                level.down = down
                level.downTransition = Level.Transition(Point(x, level.worldZ), Point(x, down.worldZ))
            }
        }
    }

    /** The nearest level. */
    val frontLevel: WalkTransitionBase
        get() = levels.first()

    /** The level animals enter the village on: the front one. */
    val entryLevelId: Level.LevelId
        get() = frontLevel.id

    fun findLevel(id: Level.LevelId): WalkTransitionBase {
        // Throws IllegalStateException when no level has the id.
        return levels.firstOrNull { it.id == id } ?: error("level not found, id=" + id.value)
    }

    fun getLevel(id: Level.LevelId): WalkTransitionBase = findLevel(id)

    /** The id of the level named [name] ("road", "tree", "bench", "backyard"). */
    fun findLevel(name: String): Level.LevelId {
        return levels.firstOrNull { it.id.value == name }?.id ?: error("level not found, id=" + name)
    }

    /** The level of [spot]. */
    fun findSpot(spot: Level.LevelId): WalkTransitionBase = findLevel(spot)

    /** The farthest level: the walk area's top edge. */
    val top: WalkTransitionBase
        get() = levels.last()

    /** The nearest level: the walk area's bottom edge. */
    val bottom: WalkTransitionBase
        get() = levels.first()

    /** The level next to [id] in [vDirection] (3 up, 4 down), or null past the ends. */
    fun findNext(id: Level.LevelId, vDirection: Int): Level.LevelId? {
        // An unknown id gives null here rather than throwing like findLevel.
        val level = levels.firstOrNull { it.id == id } ?: return null
        // Only 3 and 4 are vertical; any other direction gives null.
        return when (vDirection) {
            3 -> level.up?.id
            4 -> level.down?.id
            else -> null
        }
    }
}
