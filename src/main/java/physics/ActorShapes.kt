package physics

import geom.Point
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// The physics shapes an actor hangs in the world of PhysicsSystem.

private val world: PhysicsWorld
    get() = PhysicsSystem.getEngine().peekWorld()

/** The actor's bodies, in the order they were added (a rope's from its first point). */
val LandscapeActor.physicsBody: List<PhysicsWorld.Body>
    get() = world.bodiesOf(this)

/**
 * Makes the actor one turning body at its world position, of mass [density], dragged by the wind
 * ([drag] per second) and lifted by it ([lift] per px/s of relative wind, negative is up).
 * [friction], [restitution] and [centerY] shape contacts, which this world does not have.
 */
@Suppress("UNUSED_PARAMETER")
fun LandscapeActor.addConvexShape(density: Float, friction: Float, restitution: Float, drag: Float, lift: Float, centerY: Float) {
    // A single body with no gravity. Its angle is taken from rotation once, at creation.
    val body = PhysicsWorld.Body(this, worldX, worldY, density, 0f, 0f, drag, lift, false)
    body.angle = rotation
    world.addBodies(this, listOf(body))
}

/**
 * Makes a rope of the actor's path: one body of [mass] per point, where the point is, joined
 * to the next by a rope of [length] / (points - 1). [gravity] is in m/s² (30 px a metre); the
 * wind drags each body by [windFactor] per second. With [followPath] the path's points follow the
 * bodies; with [pinnedStart] the first body moves only by PhysicsWorld.setBodyPosition.
 * Returns the ids of the joints, for PhysicsWorld.setJointLengthFactor.
 */
fun LandscapeActor.addRopeShape(
    length: Float, mass: Float, gravity: Point, windFactor: Float, followPath: Boolean, pinnedStart: Boolean = false,
): List<Long> {
    // The content must be a Path; anything else throws ClassCastException.
    val path = content as Path
    val points = path.getPoints()
    // Gravity is turned into px/s² here, so 9.8 m/s² becomes 294. Only the first body is ever
    // pinned.
    val bodies = points.mapIndexed { i, p ->
        PhysicsWorld.Body(
            this, p.coords[0], p.coords[1], mass, gravity.coords[0] * PIXELS_PER_METER,
            gravity.coords[1] * PIXELS_PER_METER, windFactor, 0f, pinnedStart && i == 0,
        )
    }
    world.addBodies(this, bodies, followPath)
    // With 5 points and a length of 100, each joint is 25. A single point gets no joints.
    val segment = if (bodies.size > 1) length / (bodies.size - 1) else 0f
    val origin = Point(0f, 0f)
    // Both anchors sit at the body centres. There are points − 1 joints, and none for 0 or 1
    // points.
    return bodies.zipWithNext { a, b -> world.addJoint(a, origin, b, origin, segment) }
}

/**
 * Joins point [anchor] of the actor's body [bodyIndex] to point [otherAnchor] of [other]'s body
 * [otherBodyIndex] (anchors relative to each body, turning with it). Returns the joint id.
 */
fun LandscapeActor.addJointBall(other: LandscapeActor, bodyIndex: Int, otherBodyIndex: Int, anchor: Point, otherAnchor: Point): Long =
    world.addJoint(physicsBody[bodyIndex], anchor, other.physicsBody[otherBodyIndex], otherAnchor, 0f)

/** Takes the actor's bodies, and the joints holding them, out of the world. */
fun LandscapeActor.removeShape() {
    world.removeBodies(this)
}

/** Turns the actor's first body by [torque] during the next step. */
fun LandscapeActor.applyTorque(torque: Float) {
    // An actor without bodies is left alone. The torque adds to any torque already pending.
    physicsBody.firstOrNull()?.let { it.torque += torque }
}

/**
 * Used only to scale rope gravity.
 */
private const val PIXELS_PER_METER = 30f
