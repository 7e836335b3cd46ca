package physics

import geom.Point
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Bodies and joints in world pixels (y grows downwards), integrated by position (Verlet) with
 * joints solved as distance constraints. Bodies belong to actors: after each step a rope writes its
 * bodies back into its path's points, a convex body moves and turns its actor. There are no
 * collisions.
 */
class PhysicsWorld internal constructor() {
    /**
     * Kept in insertion order, so bodies integrate and write back in the order actors were added.
     * A path's point i takes body i of its actor's list.
     */
    private val bodies = LinkedHashMap<LandscapeActor, MutableList<Body>>()
    private val joints = LinkedHashMap<Long, Joint>()
    /**
     * Actors added with movesContent false. Their bodies are simulated, but writeBack leaves the
     * actor alone.
     */
    private val still = HashSet<LandscapeActor>()
    /**
     * Ids start at 1 and only grow, so an id is never reused. setJointLengthFactor on a removed
     * joint's id does nothing.
     */
    private var nextJointId = 1L
    private var windX = 0f
    private var windY = 0f

    /** One point mass; a convex body also turns ([angle]) under torque. */
    class Body internal constructor(
        internal val owner: LandscapeActor,
        internal var x: Float,
        internal var y: Float,
        internal val mass: Float,
        /** Acceleration always applied (px/s²). */
        internal val gravityX: Float,
        internal val gravityY: Float,
        /** How strongly the wind drags the body along (1/s). */
        internal val windFactor: Float,
        /** Lift per unit of relative wind speed (negative lifts up). */
        internal val lift: Float,
        /** Moved only by [setBodyPosition]. */
        internal val kinematic: Boolean,
    ) {
        /**
         * The previous position starts equal to the current one, so a new body begins at rest.
         */
        internal var px = x
        internal var py = y
        internal var angle = 0f
        internal var angularVelocity = 0f
        internal var torque = 0f
        /**
         * A kinematic body has zero inverse mass, so a joint moves only its partner. Any other
         * body needs a mass above 0, since 1/0 gives an infinite weight.
         */
        internal val invMass: Float get() = if (kinematic) 0f else 1f / mass
    }

    /** Keeps [anchorA] of body a at [length] × [factor] from [anchorB] of body b. */
    private class Joint(
        val a: Body,
        val anchorA: Point,
        val b: Body,
        val anchorB: Point,
        val length: Float,
        var factor: Float,
    )

    /** Wind blowing to [direction] (1 left, 2 right) at [speed] px/s, plus [vertical] px/s. */
    fun setWind(direction: Int, speed: Float, vertical: Float) {
        /**
         * Any direction other than 1 blows right.
         */
        windX = if (direction == 1) -speed else speed
        windY = vertical
    }

    /** Puts [body] at (x, y) with no velocity gained from the jump. */
    fun setBodyPosition(body: Body, x: Float, y: Float) {
        body.x = x
        body.y = y
        // The previous position moves as well, so the next integrate reads no velocity from the
        // jump.
        body.px = x
        body.py = y
    }

    /** Scales the rest length of joint [id] (0 pulls its bodies together, 1 is the full length). */
    fun setJointLengthFactor(id: Long, factor: Float) {
        // An unknown or removed id is ignored.
        joints[id]?.factor = factor
    }

    internal fun bodiesOf(actor: LandscapeActor): List<Body> = bodies[actor] ?: emptyList()

    /** With [movesContent] the actor follows its bodies after each step (a path its points). */
    internal fun addBodies(actor: LandscapeActor, added: List<Body>, movesContent: Boolean = true) {
        bodies.getOrPut(actor) { ArrayList() }.addAll(added)
        if (!movesContent) still.add(actor)
    }

    internal fun addJoint(a: Body, anchorA: Point, b: Body, anchorB: Point, length: Float): Long {
        val id = nextJointId++
        joints[id] = Joint(a, anchorA, b, anchorB, length, 1f)
        return id
    }

    /** Drops the bodies of [actor] and every joint holding one of them. */
    internal fun removeBodies(actor: LandscapeActor) {
        still.remove(actor)
        // The actor leaves still even when it had no bodies.
        val removed = bodies.remove(actor) ?: return
        // Joints linking to another actor's bodies go as well, so no joint keeps a removed body.
        joints.values.removeAll { it.a in removed || it.b in removed }
    }

    internal fun step(seconds: Float) {
        if (bodies.isEmpty()) return
        // Long frames are cut into small steps; a stall longer than a quarter second is dropped.
        var left = min(seconds, 0.25f)
        while (left > 1e-6f) {
            // Example: a 0.05 s frame runs three steps of 1/60 s. The 1e-6 bound stops a float
            // remainder from adding a tiny extra step.
            val dt = min(left, STEP)
            integrate(dt)
            // Every pass moves the bodies closer to their rest lengths. Joints are solved in the
            // order they were added.
            repeat(ITERATIONS) { joints.values.forEach(::solve) }
            left -= dt
        }
        writeBack()
    }

    private fun integrate(dt: Float) {
        for (body in bodies.values.flatten()) {
            if (body.kinematic) continue
            // Velocity is implicit in Verlet: the distance moved last step over dt. The wind drags
            // the body toward the wind's own speed.
            val vx = (body.x - body.px) / dt
            val vy = (body.y - body.py) / dt
            val relX = windX - vx
            val relY = windY - vy
            val ax = body.gravityX + body.windFactor * relX
            // Lift grows with the relative wind speed. With y growing downwards, a negative lift
            // moves the body up.
            val ay = body.gravityY + body.windFactor * relY + body.lift * hypot(relX, relY)
            body.px = body.x
            body.py = body.y
            // Example: starting at rest with gravityY 980 and dt 1/60, the body falls 980/3600 ≈
            // 0.27 px in the first step.
            body.x += vx * dt * DAMPING + ax * dt * dt
            body.y += vy * dt * DAMPING + ay * dt * dt
            // Torque is cleared after every step, so it must be set again before each one. It acts
            // against a moment of mass × INERTIA.
            body.angularVelocity += body.torque / (body.mass * INERTIA) * dt
            body.angularVelocity *= DAMPING
            body.angle += body.angularVelocity * dt
            body.torque = 0f
        }
    }

    private fun solve(joint: Joint) {
        val a = worldAnchor(joint.a, joint.anchorA)
        val b = worldAnchor(joint.b, joint.anchorB)
        val dx = b.coords[0] - a.coords[0]
        val dy = b.coords[1] - a.coords[1]
        val distance = hypot(dx, dy)
        val rest = joint.length * joint.factor
        val wa = joint.a.invMass
        val wb = joint.b.invMass
        // A rope only pulls: it goes slack while its bodies are closer than its length.
        if (wa + wb == 0f || distance == 0f || distance <= rest) return
        // The correction is split by inverse mass. Example: equal weights, distance 12 and rest 10
        // move each body 1 px toward the other.
        val k = (distance - rest) / (distance * (wa + wb))
        joint.a.x += dx * k * wa
        joint.a.y += dy * k * wa
        joint.b.x -= dx * k * wb
        joint.b.y -= dy * k * wb
    }

    private fun worldAnchor(body: Body, anchor: Point): Point {
        val c = cos(body.angle)
        val s = sin(body.angle)
        val x = anchor.coords[0]
        val y = anchor.coords[1]
        // The anchor is rotated by the body's angle, then offset by its position.
        return Point(body.x + x * c - y * s, body.y + x * s + y * c)
    }

    private fun writeBack() {
        for ((actor, list) in bodies) {
            if (actor in still) continue
            val content = actor.content
            if (content is Path) {
                val points = content.getPoints()
                // Points or bodies beyond the shorter of the two lists are left as they are.
                for (i in 0 until min(points.size, list.size)) {
                    points[i].coords[0] = list[i].x
                    points[i].coords[1] = list[i].y
                }
            } else if (list.isNotEmpty()) {
                // An actor that is not a path follows only its first body, position and angle.
                actor.worldX = list[0].x
                actor.worldY = list[0].y
                actor.rotation = list[0].angle
            }
        }
    }

    private companion object {
        /**
         * A fixed step of 1/60 s keeps the integration the same whatever the frame rate.
         */
        const val STEP = 1f / 60f
        const val ITERATIONS = 12
        /** Velocity kept per step. */
        const val DAMPING = 0.99f
        /** Moment of inertia per unit of mass. */
        const val INERTIA = 400f
    }
}
