/*
 * Proposes an intermediate straight waypoint on the way from the actor to a WalkTarget, or returns
 * null when no step is needed. The step length is random, and z follows the straight line toward
 * the target's z.
 */
package animal.script

import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor
import village.ScriptSpineActor
import script.ScreenHost
import village.WalkTarget
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import village.getWalkRange

class TargetLocator(script: ScriptSpineActor) {
    private val script: ScriptSpineActor
    val actor: Actor
        get() = script.actor
    private var speedFactor = 0.1f

    fun findNextTarget(target: WalkTarget): WalkTarget? {
        if (speedFactor == 0F) {
            return null
        }
        val x = actor.worldX
        val z = actor.worldZ
        val actorScript = actor.script as ScriptSpineActor
        val targetX = target.resolveX(actorScript.getWalkRange(), actor.direction)
        val targetZ = target.resolveZ(actorScript)
        val dx = targetX - x
        val minDistance = 250
        // Targets less than 250 units away in x get no waypoint.
        if (Math.abs(dx) < minDistance) {
            // too close
            return null
        }
        // With speedFactor 0.1: 200/0.1 = 2000, minus 50 gives 1950, so the step is 50 plus up to
        // 1950.
        val avgSpeedPxPerFrame = Math.max(0f, (if (speedFactor > 0.01) 200f / speedFactor else 1000f) - 50f)
        val distanceThreshold = 50f + Random.nextFloat() * avgSpeedPxPerFrame
        // A step that would reach past the target gives no waypoint.
        if (distanceThreshold > Math.abs(dx)) {
            return null
        }
        val nextX = x + distanceThreshold * Math.signum(dx)
        var nextZ = z
        if (z != targetZ) {
            // Example: from (0,0) toward a target at (1000,100), a step of 400 gives nextZ =
            // 400*100/1000 = 40.
            nextZ += (nextX - x) * (targetZ - z) /dx
        }
        val location = WalkTarget(nextX, nextZ)
        location.setWaypoint(true)
        location.setStraight(true)
        return location
    }

    init {
        this.script = script
    }
}

/** The script running on the actor, for actors that run scripts (landscape actors). */
private val Actor.script: ScreenHost?
    get() = (this as? LandscapeActor)?.script
