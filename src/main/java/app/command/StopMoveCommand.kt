/*
 * Brings a moving actor to rest by playing a stop clip on track 0 and, when exact is set, easing
 * its world x onto targetX. execute picks the clip, optionally trims it by trimFactor and records
 * the entry in trackStop. update then pulls x toward the target each frame. It finishes once track
 * 0 completes and, in exact mode, x is within one unit.
 */
package app.command

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationSettings

class StopMoveCommand(
    private val exact: Boolean,
    private val targetX: Float,
    private val trimFactor: Float = Float.NaN
) : Command() {

    private lateinit var trackStop: SpineTrackEntry
    private val description = "stopMove(isExact=$exact, xDst=$targetX, trimFactor=$trimFactor)"

    constructor() : this(false, 0f)

    override fun describe(): String = description

    override fun update(dt: Float) {
        val xStart = location.activeSet.getWorldX()
        // Side of the target before this frame's easing; a sign change afterwards means the target
        // was crossed.
        val innerDir = sign(xStart - targetX)
        waitUntil(dt) {
            checkStopComplete()
        }
        if (exact) {
            // trackStop is set by execute, which finishes the command when it finds no stop clip.
            val time = trackStop.getTrackTime()
            val duration = trackStop.getTrackDuration()
            val interpOffset01 = (time / duration).coerceIn(0f, 1f)

            // interp from current x position to target
            val decay = exp(-dt * (6f * interpOffset01 * interpOffset01))
            location.activeSet.setWorldX(
                targetX + (location.activeSet.getWorldX() - targetX) * decay
            )
            val velocity = location.motionState.velocity()
            velocity.array[0] = velocity.array[0] * decay

            // snap to the target once it has been passed
            val innerDir2 = sign(location.activeSet.getWorldX() - targetX)
            if (innerDir != innerDir2) {
                location.activeSet.setWorldX(targetX)
                val vel = location.motionState.velocity()
                vel.array[0] = 0f
                vel.array[1] = 0f
                vel.array[2] = 0f
            }
        }
    }

    override fun execute() {
        val state = location.spineObject.getState()
        val spineActor = location.spineActor

        var trackAnimName: String? = null
        for (name in getStopAnimationNames()) {
            if (state.hasAnimation(name)) {
                trackAnimName = name
                val endNames = listOf("end", "end_left", "end_right")
                val useTrackNames = listOf(
                    location.spineActor.baseName + "/default",
                    location.spineActor.baseName + "/0"
                )
                val animName = name.substringAfterLast('/')
                // An end-type clip is swapped for the actor's next animation when track 0 plays
                // the base's default or 0 animation and the skeleton has it; otherwise the end
                // clip stays.
                if (endNames.contains(animName) && useTrackNames.contains(spineActor.animationNames[0])) {
                    trackAnimName = spineActor.nextAnimation()
                    if (state.hasAnimation(trackAnimName)) break
                    trackAnimName = name
                }
                break
            }
        }
        // With no stop clip found, the command ends at once (update never runs without trackStop).
        if (trackAnimName == null) {
            severe(location.activeSet.getName() + " CommandStopMove.set() Can't find animation to stop walking")
            finish()
            return
        }
        if (!trimFactor.isNaN()) {
            val queue = location.animationQueue
            val entry = checkNotNull(queue.setAnimation(0, AnimationSettings(trackAnimName, false, false)))
            // maps the trim factor onto the fraction of the stop animation that is played
            val mappedDuration = 0.5f - sin(asin(1f - 2f * trimFactor * trimFactor).toFloat() / 3f)
            entry.setTrackDuration(entry.getTrackDuration() * mappedDuration)
            trackStop = entry
            // A second entry for the same clip is requested on track 0. When one is returned, it
            // starts at its own end time with a 0.25 mix.
            val tail = location.animationQueue.setAnimation(0, AnimationSettings(trackAnimName, false, true))
            if (tail != null) {
                tail.setMixDuration(0.25f)
                tail.setTrackTime(tail.getTrackDuration())
            }
        } else {
            val trackName = location.spineActor.animationNames[0]
            location.playAnimation(trackName, trackAnimName, false)
            // Without trimming, trackStop takes whatever entry playAnimation leaves on track 0,
            // and a missing entry throws.
            trackStop = checkNotNull(location.spineActor.trackEntries[0])
        }
        if (location.spineActor.baseName == "run") {
            location.setWalkAnimation()
        }
    }

    /**
     * Candidate names in priority order, first match wins; with base walk the order runs from
     * walk/stop to walk/walk_finish.
     */
    private fun getStopAnimationNames(): Array<String> {
        return arrayOf(
            location.spineActor.baseName + "/stop",
            location.spineActor.baseName + "/end",
            location.spineActor.baseName + "/end_left",
            location.spineActor.baseName + "/end_right",
            location.spineActor.baseName + "/" + location.spineActor.baseName + "_stop",
            location.spineActor.baseName + "/" + location.spineActor.baseName + "_finish"
        )
    }

    private fun checkStopComplete(): Boolean {
        val spineActor = location.spineActor
        val entry = spineActor.trackEntries[0]
        var result = false
        // A missing or complete entry ends the wait. In exact mode an existing entry also needs x
        // within 1 of targetX: 0.6 away passes, 1.2 keeps waiting.
        if (entry == null || entry.isComplete()) {
            result = true
            if (entry != null && exact) {
                result = abs(location.activeSet.getWorldX() - targetX) < 1f
            }
            if (result && exact) {
                location.activeSet.setWorldX(targetX)
                val vel = location.motionState.velocity()
                vel.array[0] = 0f
                vel.array[1] = 0f
                vel.array[2] = 0f
            }
        }

        return result
    }
}
