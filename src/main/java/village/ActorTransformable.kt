package village

import geom.Point
import geom.Vector3
import spine.actor.SpineActor
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * A script's motion state (motionState): the actor's velocity on the ground (x, z; y is up) and
 * how it changes. Each move call brings the velocity towards a target velocity, at once without
 * inertia or smoothly at the given rate with it, and then moves the actor by velocity x dt. The
 * velocity is in the actor's speeds (SpineActor.walkSpeed, its clips' progress): meters a second
 * for an actor moved by its animation (the humans), as WalkTo takes them.
 */
class ActorTransformable(private val script: ScriptSpineActor) {
    /**
     * The velocity getter is renamed to avoid clashing with getVelocity(). Likewise, modeValue and
     * assignMode avoid setMode(value).
     */
    @get:JvmName("velocityValue")
    val velocity = Vector3(0f)

    @get:JvmName("modeValue")
    @set:JvmName("assignMode")
    var mode = SpineActor.InertiaMode.NO_INERTIA

    /** The rate (1/s) at which the velocity follows its target. */
    @get:JvmName("accelerationValue")
    var acceleration = 6f
        private set

    /** A factor on every target velocity. */
    var speed = 1f
    private var friction = 0f
    private var damping = 0f
    private var braking = false
    private var scale = 1f
    private var enabled = true
    private var moving = true

    /** The current motion: [State.speed] is the ground speed. */
    val current: State
        get() = State(sqrt(velocity.v[0] * velocity.v[0] + velocity.v[2] * velocity.v[2]))

    /**
     * The speed is over x and z only. Vertical velocity is ignored.
     */
    class State(val speed: Float)

    fun velocity(): Vector3 = velocity

    fun getVelocity(): Vector3 = velocity

    /**
     * The existing vector is written to, so anything holding velocity sees the change.
     */
    fun setVelocity(value: Vector3) {
        velocity.v[0] = value.v[0]
        velocity.v[1] = value.v[1]
        velocity.v[2] = value.v[2]
    }

    fun acceleration(): Float = acceleration

    fun maxSpeed(): Float = acceleration * scale

    fun setInertiaMode(value: SpineActor.InertiaMode) {
        mode = value
    }

    fun setMode(value: SpineActor.InertiaMode) = setInertiaMode(value)

    fun getInertiaMode(): SpineActor.InertiaMode = mode

    fun setFriction(value: Float) {
        friction = value
    }

    fun getFriction(): Float = friction

    fun setDamping(value: Float) {
        damping = value
    }

    fun setBraking(value: Boolean) {
        braking = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setMoving(value: Boolean) {
        moving = value
    }

    /**
     * Walks along [direction] (x, z), scaled by the ground speed of the actor's current clip,
     * the velocity following at [rate].
     */
    fun moveBy(direction: Point, rate: Float, dt: Float) {
        // The clip's progress scales the direction, so a slower clip walks slower.
        val clipSpeed = script.spineActor.getCurrentProgress()
        approach(Point(direction.coords[0] * clipSpeed, direction.coords[1] * clipSpeed), rate, dt)
    }

    /** Brings the ground velocity towards [target] (x, z) at [rate], then moves. */
    fun approach(target: Point, rate: Float, dt: Float) {
        // The target y is the current y, so the vertical velocity changes only through friction
        // and damping.
        moveTo(Vector3(target.coords[0], velocity.v[1], target.coords[1]), rate, dt)
    }

    fun accelerate(target: Point, rate: Float, dt: Float) = approach(target, rate, dt)

    fun moveToward(target: Point, rate: Float, dt: Float) = approach(target, rate, dt)

    /** Brings the velocity towards [target] at [rate], then moves the actor by it for [dt] s. */
    fun moveTo(target: Vector3, rate: Float, dt: Float) {
        // When disabled, the velocity is frozen and the actor stays put.
        if (!enabled) return
        // blend = 1 - e^(-rate·dt) makes the approach independent of frame rate. For example, rate
        // 6 and dt 1/60 give about 0.095. Without inertia the velocity jumps to the goal.
        val blend = if (mode == SpineActor.InertiaMode.INERTIA) 1f - exp(-rate * dt) else 1f
        for (i in 0..2) {
            // While braking, the velocity heads to zero whatever the target.
            val goal = if (braking) 0f else target.v[i] * speed * scale
            velocity.v[i] += (goal - velocity.v[i]) * blend
            // Friction and damping add up. The clamp stops a large dt from reversing the velocity.
            // For example, a sum of 2 and dt 0.1 scale it by 0.8.
            velocity.v[i] *= (1f - (friction + damping) * dt).coerceIn(0f, 1f)
        }
        // When not moving, the velocity still updates but the actor is not moved.
        if (!moving) return
        val actor = script.actor
        val spine = script.spineActor
        // Under animation-driven movement the velocity is in meters a second and is converted with
        // the camera's pixels per meter. Otherwise it is already in world units.
        val unit = if (spine.movementMode == SpineActor.MovementMode.BY_ANIMATION) spine.landscapeView.camera.pixelsPerMeter else 1f
        actor.worldX += velocity.v[0] * unit * dt
        actor.worldY += velocity.v[1] * unit * dt
        actor.worldZ += velocity.v[2] * unit * dt
    }
}
