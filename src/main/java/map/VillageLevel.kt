package map

import level.Level
import rs.lib.mp.pixi.Container
import walk.WalkTransitionBase

/**
 * A level of the village: its actors are drawn in [container].
 */
abstract class VillageLevel(id: Level.LevelId) : Level(id) {
    /** A village level id: one of the places, front (ROAD) to back (BACKYARD). */
    interface Id : Level.LevelId {
        companion object {
            /**
             * These return the places themselves, so a village id and its place are the same
             * object.
             */
            val ROAD: Id get() = WalkTransitionBase.Place.ROAD
            val TREE: Id get() = WalkTransitionBase.Place.TREE
            val BENCH: Id get() = WalkTransitionBase.Place.BENCH
            val BACKYARD: Id get() = WalkTransitionBase.Place.BACKYARD
        }
    }

    /**
     * A var, so the level's actors can be moved to another container.
     */
    var container = Container()
}
