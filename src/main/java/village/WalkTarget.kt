package village

import animal.script.Animal
import core.Direction
import level.Level
import script.ScreenHost
import spine.actor.SpineActor
import kotlin.random.Random

/**
 * Where an animal walks to (GoTargetScript): a point (x, z) on a level, or a distance ahead of the
 * animal, or only a facing when it has no position. Exits are the vertical directions an animal
 * may leave by once there.
 */
open class WalkTarget() {
    /** An exit: arriving in [inDirection] (0 for any), the animal leaves in [outDirection]. */
    class Exit(val inDirection: Int, val outDirection: Int?) {
        /** The vertical direction the exit leads (3 up, 4 down); 0 for none. */
        val vDirection: Int
            get() = outDirection ?: 0

        /**
         * An inDirection of 0 matches every walk direction.
         */
        fun matches(direction: Int): Boolean = inDirection == 0 || inDirection == direction

        /** Whether an animal walking in [direction] may take the exit. */
        fun isAllowedFor(direction: Int): Boolean = matches(direction)

        override fun toString(): String = "Exit(" + inDirection + " -> " + outDirection + ")"
    }

    /** The level the target lies on; none for the level the animal is on. */
    var levelId: Level.LevelId = Level.Id.none()

    /** The facing wanted at the target; 0 keeps the animal's own. */
    @set:JvmName("assignDirection")
    var direction = 0

    /** Walk speed factor and the ramps of the move there (0 for none). */
    @set:JvmName("assignSpeed")
    var speed = 1f
    var acceleration = 0f
    var deceleration = 0f

    @set:JvmName("assignInterruptible")
    var isInterruptible = false
    var isSkipIdle = false
    var isInteractive = false

    /** Mirrors the offset picked from the offset range. */
    @set:JvmName("assignFlipped")
    var isFlipped = false

    val exits = ArrayList<Exit>()

    private var targetX = Float.NaN
    private var targetZ = Float.NaN
    private var walkDistance = Float.NaN
    private var isWaypoint = false
    private var isStraight = false
    private var offsetRange: Array<Float>? = null
    private var offset = Float.NaN

    /** A target [distance] ahead of the animal, in its facing direction. */
    constructor(distance: Float) : this() {
        this.walkDistance = distance
    }

    /** The point (x, z). */
    constructor(x: Float, z: Float) : this() {
        this.targetX = x
        this.targetZ = z
    }

    fun setFlipped(flipped: Boolean) {
        this.isFlipped = flipped
    }

    fun setDirection(direction: Int) {
        this.direction = direction
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun setInterruptible(interruptible: Boolean) {
        this.isInterruptible = interruptible
    }

    fun setFacing(direction: Int) {
        this.direction = direction
    }

    fun setTargetX(x: Float) {
        this.targetX = x
    }

    fun setTargetZ(z: Float) {
        this.targetZ = z
    }

    /** The ground depth of the target, the y of the walk plane. */
    fun setTargetY(y: Float) {
        // This sets the same field as setTargetZ, because y on the walk plane is world z.
        this.targetZ = y
    }

    /** The target may land anywhere from range[0] to range[1] around its x, picked once. */
    fun setOffsetRange(range: Array<Float>) {
        this.offsetRange = range
        // A new range drops any offset picked before, so the next use picks again.
        this.offset = Float.NaN
    }

    /** An intermediate point of a longer walk. */
    fun setWaypoint(waypoint: Boolean) {
        this.isWaypoint = waypoint
    }

    /** Reached in a straight line. */
    fun setStraight(straight: Boolean) {
        this.isStraight = straight
    }

    /**
     * A target given only as z has no position; it needs an x or a distance.
     */
    fun hasPosition(): Boolean = !targetX.isNaN() || !walkDistance.isNaN()

    private fun pickOffset(): Float {
        val range = offsetRange ?: return 0f
        if (offset.isNaN()) {
            // The offset is picked once and kept. Range [-20, 40] with a draw of 0.5 gives 10, or
            // -10 when flipped. The draw uses Random's default source, not the script's.
            offset = range[0] + Random.nextFloat() * (range[1] - range[0])
        }
        // Flipping mirrors the stored offset each time it is read, without picking again.
        return if (isFlipped) -offset else offset
    }

    /** A target given as a distance becomes the point that distance ahead of [actor]. */
    private fun anchor(actor: SpineActor) {
        if (!walkDistance.isNaN()) {
            // An actor at 300 with sign -1 and distance 100 gives 200.
            targetX = actor.worldX + Direction.sign(actor.direction) * walkDistance
            // Cleared so the x is fixed on first use; later calls keep it even after the actor
            // moves.
            walkDistance = Float.NaN
        }
    }

    /** The x to walk to, kept inside [range]; the middle of the range without a position. */
    fun resolveX(range: ClosedFloatingPointRange<Float>, direction: Int): Float {
        // With no x, the target is the middle of the range, so 100..500 gives 300. The offset is
        // added before clamping, so it cannot push x outside the range.
        val x = if (targetX.isNaN()) (range.start + range.endInclusive) / 2f else targetX + pickOffset()
        return x.coerceIn(range)
    }

    /** The z to walk to: the target's own, else its level's, else where the actor stands. */
    fun resolveZ(script: ScriptSpineActor): Float {
        if (!targetZ.isNaN()) {
            return targetZ
        }
        val actor = script.actor
        // A level's depth is used only when the actor is an Animal.
        if (levelId != Level.Id.none() && actor is Animal) {
            return actor.getLevels().findLevel(levelId).worldZ
        }
        return actor.worldZ
    }

    /** The x to walk to (first) and the distance within which it counts as reached (second). */
    open fun resolvePosition(script: ScriptSpineActor): Pair<Float, Float> {
        val actor = script.spineActor
        // Anchoring comes first, so a target given as a distance has an x before resolveX reads
        // it.
        anchor(actor)
        return Pair(resolveX(script.getWalkRange(), actor.direction), getArrivalDistance())
    }

    protected open fun getArrivalDistance(): Float = 0f

    /** Puts [actor] on the target at once: its level, point and facing. */
    fun placeActor(actor: SpineActor) {
        anchor(actor)
        if (levelId != Level.Id.none() && actor is Animal) {
            actor.changeLevel(levelId)
        }
        if (!targetX.isNaN()) {
            // This uses the same offset resolveX adds, since the offset is picked only once.
            actor.worldX = targetX + pickOffset()
        }
        if (!targetZ.isNaN()) {
            actor.worldZ = targetZ
        }
        // Only 1 and 2 are applied as facings; 0 and any other value keep the actor's own.
        if (direction == 1 || direction == 2) {
            actor.direction = direction
        }
    }

    /** Places [actor] on the target; a target that yields a script (ActorController) returns it. */
    open fun attach(actor: SpineActor): ScreenHost? {
        placeActor(actor)
        return null
    }

    override fun toString(): String {
        return "WalkTarget(x=" + targetX + ", z=" + targetZ + ", level=" + levelId.value + ", direction=" + direction + ")"
    }
}

/**
 * The x range the script's actor may walk in: its level's, or the walk bounds off a level.
 */
fun ScriptSpineActor.getWalkRange(): ClosedFloatingPointRange<Float> {
    val actor = this.actor
    // An actor that is not an Animal, or whose level is unknown, walks within the global walk
    // bounds.
    if (actor is Animal && actor.levelId != Level.LevelId.unknown()) {
        val range = actor.getLevel().xRange
        return range.min..range.max
    }
    return walk.WalkBounds.getLeft()..walk.WalkBounds.getRight()
}
