package app.command

import geom.Point
import rs.lib.mp.pixi.DisplayObjectContainer
import spine.actor.AnimationSettings

/**
 * Carries the actor along a level transition from where it stands: it plays [animName] once on
 * track 0 while it moves in a straight line to [end], the path from [start] carried across to its
 * x, over the clip, then stands there and, when given, moves into [container] (the new level's
 * layer).
 */
class MotionCommand(
    private val start: Point,
    private val animName: String,
    private val container: DisplayObjectContainer?,
    private val end: Point
) : Command() {
    private var duration = 1f
    private var elapsed = 0f
    private var fromX = 0f
    private var fromZ = 0f

    override fun describe(): String = "motion($animName)"

    override fun execute() {
        fromX = location.actor.worldX
        fromZ = location.actor.worldZ
        val entry = location.animationQueue.play(0, AnimationSettings(animName, false))
        // The duration falls back to 1 s when no entry plays or its length is near 0, so the
        // division in update never divides by 0.
        duration = entry?.trackDuration?.takeIf { it > 1e-6f } ?: 1f
    }

    override fun update(dt: Float) {
        elapsed += dt
        val k = (elapsed / duration).coerceIn(0f, 1f)
        val actor = location.actor
        // x shifts by end minus start from where the actor stood, while z goes from the actor's z
        // to end's z. For example, start x 100, end x 300, actor at 120 ends at 320.
        actor.worldX = fromX + (end.v[0] - start.v[0]) * k
        actor.worldZ = fromZ + (end.v[1] - fromZ) * k
        if (k >= 1f || isStopped) {
            // k is clamped, so the actor stops at the end point. The container is changed only
            // then, or on stop.
            container?.addChild(actor)
            finish()
        }
    }
}
