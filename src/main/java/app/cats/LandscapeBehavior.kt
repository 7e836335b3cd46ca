/*
 * Gives a two-actor behavior the first actor's village landscape, path builder and measures, plus
 * a counter for the think methods that runs onTick on each even value.
 */
package app.cats

import landscape.Measures
import spine.actor.SpineActor
import village.VillageArena
import village.VillageLandscape
import walk.PathBuilder

abstract class LandscapeBehavior(actorA: SpineActor, actorB: SpineActor) : DualScriptBehavior(actorA, actorB) {
    protected val landscape: VillageLandscape = actorA.landscape as VillageLandscape
    val village: VillageArena
        get() = landscape.arena
    val pathBuilder: PathBuilder
        get() = village.pathBuilder
    val measures: Measures
        get() = village.createLandscapeData()
    protected var counter = -1
        private set
    protected val counterHalf: Int
        get() = counter / 2

    protected open fun onTick() {
    }

    /**
     * Starting from -1, calls with 0, 1, 2 and 3 tick at 0 and 2, while counterHalf reads 0, 0, 1,
     * 1.
     */
    protected fun advanceCounter(value: Int) {
        this.counter = value
        if ((value % 2) == 0) {
            onTick()
        }
    }
}
