package level

import geom.Point
import village.WalkTarget
import walk.LevelSet

/**
 * One band of the village walk area at a depth (worldZ): animals walk along it and change to the
 * level above (3, further back) or below (4, nearer) through a transition path. A level is also a
 * walk target, the level itself.
 */
abstract class Level(val id: LevelId) : WalkTarget() {
    /**
     * Identifies a level. The places of the walk area (walk.WalkTransitionBase.Place) are its
     * values; unknown() stands for no level.
     */
    interface LevelId {
        val value: String

        companion object {
            /**
             * A single shared object, so every unknown() is the same instance and compares equal
             * by reference.
             */
            private val UNKNOWN: LevelId = object : LevelId {
                override val value = "unknown"

                override fun toString(): String = value
            }

            fun unknown(): LevelId = UNKNOWN
        }
    }

    /** The no-level id under its other name. */
    object Id {
        /**
         * Returns the very instance LevelId.unknown() returns.
         */
        fun none(): LevelId = LevelId.unknown()
    }

    /** The path of a level change, from [start] on this level to [end] on the next (x, z). */
    class Transition(val start: Point, val end: Point)

    var worldZ = 0f

    /** The level further back (direction 3) and its path, or null at the back. */
    var up: Level? = null
    var upTransition: Transition? = null

    /** The nearer level (direction 4) and its path, or null at the front. */
    var down: Level? = null
    var downTransition: Transition? = null

    /** The set this level belongs to, which finds the next level in a vertical direction. */
    lateinit var transitions: LevelSet

    /**
     * This runs after the WalkTarget constructor, so the level, taken as a walk target, carries
     * its own id.
     */
    init {
        levelId = id
    }

    /**
     * Only the id's value is printed, so two levels with the same id print alike.
     */
    override fun toString(): String = "Level(" + id.value + ")"
}
