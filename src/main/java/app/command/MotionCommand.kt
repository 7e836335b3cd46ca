package app.command

import geom.Point
import rs.lib.mp.pixi.DisplayObjectContainer
import spine.actor.AnimationSettings

/**
 * Carries the actor along a level transition: it starts at [start], plays [animName] once on
 * track 0 while it moves in a straight line to [end] over the clip, then stands at [end] and, when
 * given, moves into [container] (the new level's layer).
 */
class MotionCommand(
    private val start: Point,
    private val animName: String,
    private val container: DisplayObjectContainer?,
    private val end: Point
) : Command() {
    private var duration = 1f
    private var elapsed = 0f

    override fun describe(): String = "motion($animName)"

    override fun execute() {
        val actor = location.actor
        actor.worldX = start.v[0]
        actor.worldZ = start.v[1]
        val entry = location.animationQueue.play(0, AnimationSettings(animName, false))
        duration = entry?.trackDuration?.takeIf { it > 1e-6f } ?: 1f
    }

    override fun update(dt: Float) {
        elapsed += dt
        val k = (elapsed / duration).coerceIn(0f, 1f)
        val actor = location.actor
        actor.worldX = start.v[0] + (end.v[0] - start.v[0]) * k
        actor.worldZ = start.v[1] + (end.v[1] - start.v[1]) * k
        if (k >= 1f || isStopped) {
            container?.addChild(actor)
            finish()
        }
    }
}
