package app.command

import geom.Point
import spine.actor.AnimationSettings
import spine.actor.SpineActor
import village.ScriptSpineActor
import kotlin.math.sqrt

/**
 * Walks the actor to walk-graph node [node] (MOVE), or to the node's position plus an offset
 * (MOVE_OFFSET; MOVE_OFFSET_EXACT ends exactly there), in the script's current gait: the walk
 * clip loops on track 0 while the actor moves at its walk (or run) speed, facing its way.
 * Finishes on arrival; the walk clip plays on until the next command (CompleteAction stops it).
 */
open class WalkTo(private val node: Int, private val mode: Mode) : Command() {
    enum class Mode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    /** Mode under the name some callers use. */
    enum class Type { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    /** Mode under the name some callers use. */
    enum class Kind { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    private var offset = Point(0f)
    private var start: Point? = null
    private var fixedTarget: Point? = null
    private var pathIndex = 0

    /**
     * Type and Kind map to Mode by name. Their constant names must match Mode's, or valueOf throws
     * IllegalArgumentException.
     */
    constructor(node: Int, type: Type) : this(node, Mode.valueOf(type.name))

    constructor(node: Int, kind: Kind) : this(node, Mode.valueOf(kind.name))

    /** To the node's position plus [offset]. */
    constructor(node: Int, offset: Point) : this(node, Mode.MOVE_OFFSET) {
        this.offset = offset
    }

    /** To the world position [target] (x, z), not to a node. */
    protected constructor(target: Point) : this(-1, Mode.MOVE_OFFSET_EXACT) {
        fixedTarget = target
    }

    override fun describe(): String = "walkTo($node, $mode, offset=(${offset.v[0]}, ${offset.v[1]}))"

    fun setOffset(value: Point) {
        offset = value
    }

    /** The offset from the node (the walk ends at the node plus it). */
    fun setTarget(value: Point) {
        offset = value
    }

    fun setStart(value: Point) {
        start = value
    }

    fun target(): Int = node

    fun targetOffset(): Point = offset

    fun script(): ScriptSpineActor = location

    fun updatePathIndex(index: Int) {
        pathIndex = index
    }

    /** The world position (x, z) the walk ends at. */
    open fun getTarget(script: ScriptSpineActor): Point {
        fixedTarget?.let { return it }
        val position = script.navigation.getNode(node).position
        // MOVE ignores the offset and ends on the node itself.
        return if (mode == Mode.MOVE) {
            Point(position.v[0], position.v[1])
        } else {
            Point(position.v[0] + offset.v[0], position.v[1] + offset.v[1])
        }
    }

    /** Called as the walk starts; false ends the walk at once. */
    open fun begin(secs: Int): Boolean {
        // The start point is recorded as the walk begins.
        setStart(Point(location.actor.worldX, location.actor.worldZ))
        return true
    }

    open fun onStart() {
    }

    open fun onFinish() {
    }

    override fun execute() {
        // When begin returns false, the walk ends before the actor is shown or any clip plays.
        if (!begin(0)) {
            finish()
            return
        }
        location.spineActor.isVisible = true
        // The run gait is set before facing and before the walk clip is chosen, so the run clip is
        // picked.
        if (running) location.setRunAnimation()
        faceTarget()
        onStart()
        // A clip the scene gives a speed of its own (its progress function) is the scene's own
        // move (ski's pushes) and plays on; otherwise the walk clip for the actor's facing plays.
        val current = location.spineObject.state.getCurrent(0)?.animationName
        if (current == null || location.spineActor.progressFunction?.invoke(current, 0f)?.isNaN() != false) {
            location.animationQueue.play(0, AnimationSettings(location.getWalkAnimation(0f, true), true))
        }
    }

    override fun update(dt: Float) {
        if (isStopped) {
            finish()
            return
        }
        // The target is read again on every update.
        val target = getTarget(location)
        val actor = location.actor
        val dx = target.v[0] - actor.worldX
        val dz = target.v[1] - actor.worldZ
        val distance = sqrt(dx * dx + dz * dz)
        // The actor's walk speed, or its run speed when it runs; an actor moved by its animation
        // (the humans) has them in meters a second.
        val spine = location.spineActor
        val unit = if (spine.movementMode == SpineActor.MovementMode.BY_ANIMATION) spine.landscapeView.camera.pixelsPerMeter else 1f
        val speed = if (spine.baseName == "run") spine.runSpeed else spine.walkSpeed
        // The step is the distance covered this frame. For example, 2 m/s by animation at 100
        // px/m, time scale 1 and dt 0.016 gives 3.2 px.
        val step = speed * unit * spine.timeScale * dt
        // The walk snaps onto the target when it is within one step or under 1e-3 away, so it
        // never overshoots or jitters.
        if (distance <= step || distance < 1e-3f) {
            actor.worldX = target.v[0]
            actor.worldZ = target.v[1]
            // A positive x offset means the actor ends right of the node, so it turns left (1) to
            // face it; otherwise it turns right (2).
            if (mirrored) location.setDirection2(if (offset.v[0] > 0f) 1 else 2)
            finish()
            return
        }
        faceTarget()
        // The move is normalised, so every frame covers exactly one step toward the target.
        actor.worldX += dx / distance * step
        actor.worldZ += dz / distance * step
    }

    override fun finish() {
        // The guard makes onFinish run only once, even when finish is called again.
        if (isDone) return
        onFinish()
        super.finish()
    }

    // How the grandpa-and-dog steps walk: turned back to the node at the end, running.
    private var mirrored = false
    private var running = false

    /** Ends the walk turned back to the node (the dog to grandpa standing there). */
    fun setMirrored(value: Boolean) {
        mirrored = value
    }

    /** Runs there: the walk starts in the run gait, which the script keeps after it. */
    fun setRunning(value: Boolean) {
        running = value
    }

    private fun faceTarget() {
        val dx = getTarget(location).v[0] - location.actor.worldX
        // Within 1e-3 in x the facing is kept, so a walk straight along z does not flip the actor.
        if (dx < -1e-3f) {
            location.setDirection2(1)
        } else if (dx > 1e-3f) {
            location.setDirection2(2)
        }
    }
}

/** A walk to node [node] plus [offset]. */
open class WalkOffset(node: Int, offset: Point) : WalkTo(node, offset)
