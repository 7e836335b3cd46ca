/*
 * Runs a scripted kite scene: a kite is shown beside Grandpa, tethered to his hand bone by
 * simulated ropes, and later reeled in before he leaves. createScene builds four hidden actors: a
 * textured rhombus kite, a thin tether path and two textured tail paths. addInitialBehaviors
 * queues ShowKiteBehavior and then UnrollBehavior. addBehaviors queues run mode with delays, or,
 * once more than 18 seconds have elapsed, RollUpBehavior and the exit. The unrolled flag, set by
 * buildRig and cleared by resetRig, decides in onUpdate whether the kite is driven by physics and
 * wind or pinned to the center_obj bone.
 */
package app.grandpa

import human.AnimCommands
import app.command.Command
import app.command.CompleteAction
import app.command.Complete
import app.command.DelayAction
import app.command.SetModeCommand
import color.ColorTransform
import math.MathUtil
import geom.Point
import physics.*
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask
import util.directionSign
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

/**
 * Grandpa kite scene: the kite is shown and its rope unrolled,
 * later Grandpa rolls the kite up and walks away.
 */
internal class GrandpaKiteScene : GrandpaBaseAction("grandpa_kite") {

    companion object {
        /**
         * Size of the resting tilt; it is negated by the direction sign wherever the kite is held
         * at rest.
         */
        val maxTilt = 0.6981317f
    }

    /**
     * These lateinit actors are assigned only in createScene, so reading them before it runs
     * throws.
     */
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * Seconds accumulated by both roll commands; each resets it in execute, and 5 seconds
     * completes a roll.
     */
    private var rollTime = 0f
    /**
     * Every actor created in createScene; onUpdate copies colour into each of them and onDispose
     * disposes them.
     */
    private val actors = ArrayList<Actor>()
    /**
     * Ids returned by addRopeShape; setJointLength converts each to Long, and resetRig and
     * onDispose clear them.
     */
    private val ropeShapes = ArrayList<Number>()

    override fun addInitialBehaviors() {
        // With flag 1 the kite appears straight after setPose(2); otherwise it appears between the
        // Prepare and Settle commands. Both paths then wait and unroll.
        if (hasFlag(1)) {
            setPose(2)
            enqueueCommand(ShowKiteBehavior())
        } else {
            enqueueCommand(CompleteAction())
            enqueueCommand(AnimCommands.Prepare())
            enqueueCommand(ShowKiteBehavior())
            enqueueCommand(AnimCommands.Settle())
        }
        enqueueCommand(AnimCommands.Delay(1))
        enqueueCommand(UnrollBehavior())
    }

    override fun addBehaviors() {
        // After 18 seconds the ending sequence is queued and the return skips the run mode and
        // delays queued below.
        if (elapsedSeconds > 18f) {
            enqueueCommand(SetModeCommand("walk"))
            enqueueCommand(DelayAction(2))
            enqueueCommand(RollUpBehavior())
            enqueueCommand(CompleteAction())
            enqueueCommand(createExitCommand().apply { updatePathIndex = false })
            enqueueCommand(Complete())
            return
        }
        enqueueCommand(SetModeCommand("run"))
        enqueueCommand(DelayAction(9))
        enqueueCommand(DelayAction(3))
    }

    override fun createScene() {
        super.createScene()

        // Rhombus with its top at y=-33, sides at x=±22 and bottom tip at y=60; index 2, the
        // bottom tip, is the rope attachment point used throughout.
        val kiteW = 22f
        val kiteH = 60f
        val points = arrayOf(
            Point(0f, -33f),
            Point(kiteW, 0f),
            Point(0f, kiteH),
            Point(-kiteW, 0f)
        )
        // u maps x from -22..22 onto 0..1; v maps y from -33..60, so the side points at y=0 get
        // 33/93 ≈ 0.3548.
        val uv = arrayOf(
            Point(0.5f, 0f),
            Point(1f, 0.354838709f),
            Point(0.5f, 1f),
            Point(0f, 0.354838709f)
        )
        val rhombus = Convex().apply {
            setColor(0xffffff)
            setPoints(points)
            setUvs(uv)
        }
        // The kite starts hidden; worldY = -300 - 60 = -360, which puts its bottom tip at -300.
        kiteActor = LandscapeActor(landscapeView, rhombus).also {
            activeSet.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = activeSet.worldX
            it.worldY = -300f - rhombus.getPoints()[2].coords()[1]
            it.worldZ = activeSet.worldZ
            it.rotation = 0f
        }

        // Placeholder tether of 15 points, 20 apart, rising from 50 above the active set; buildRig
        // overwrites them.
        val points2 = ArrayList<Point>()
        val ropeSegmentLength = 20f
        for (i in 0 until 15) {
            points2.add(Point(activeSet.worldX, activeSet.worldY - 50 - ropeSegmentLength * i))
        }
        val ropePath = Path(sceneFactory.getStage().getRenderer(), sceneFactory.getContainer())
        ropePath.setColor(0xffffff)
        ropePath.setWidth(1f)
        ropePath.setMode(4)
        ropePath.setPoints(points2.toTypedArray())
        // World offset stays 0 because the path points are already world coordinates.
        ropeActor = LandscapeActor(landscapeView, ropePath).also {
            activeSet.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = activeSet.worldZ
        }

        // Tail points hang down from the kite's bottom tip, 36 apart here and 24 apart for the
        // second tail; buildRig later collapses both onto the tip.
        val points3 = ArrayList<Point>()
        for (i in 0 until 8) {
            points3.add(Point(kiteActor.worldX + rhombus.getPoints()[2].coords()[0], kiteActor.worldY + rhombus.getPoints()[2].coords()[1] + 36 * i))
        }
        val rope1Path = Path(sceneFactory.getStage().getRenderer(), sceneFactory.getContainer(), true)
        rope1Path.apply {
            setColor(0xffffff)
            setWidth(4f)
            setMode(4)
            setPoints(points3.toTypedArray())
        }
        freeRopeActor1 = LandscapeActor(landscapeView, rope1Path).also {
            activeSet.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = activeSet.worldZ
        }

        val points4 = ArrayList<Point>()
        for (i in 0 until 8) {
            points4.add(Point(kiteActor.worldX + rhombus.getPoints()[2].coords()[0], kiteActor.worldY + rhombus.getPoints()[2].coords()[1] + 24 * i))
        }
        val line2Path = Path(sceneFactory.getStage().getRenderer(), sceneFactory.getContainer(), true).apply {
            setColor(0xffffff)
            setWidth(4f)
            setMode(4)
            setPoints(points4.toTypedArray())
        }
         freeRopeActor2 = LandscapeActor(landscapeView, line2Path).also {
            activeSet.addChild(it)
            actors.add(it)
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = activeSet.worldZ
        }

        // The atlas loads asynchronously, so the kite and both tails have no texture until the
        // finish callback runs; the tether path never gets one.
        val loadKite = TextureAtlasLoadTask(landscapeView.getTextureManager(), "${landscape.getResourcePath()}/kite", 4)
        loadKite.onFinishSignal.add {
            val atlas = loadKite.getAtlas()
            rhombus.setTexture(atlas.getTexture("rhomb_classic"))
            rope1Path.setTexture(atlas.getTexture("rope1"))
            line2Path.setTexture(atlas.getTexture("rope2"))
        }
        loadKite.start()
    }


    override fun onDispose() {
        super.onDispose()
        // Shape ids are dropped before the actors that own them are disposed.
        ropeShapes.clear()
        actors.forEach { it.dispose() }
        actors.clear()
        landscape.releaseResources()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (unrolled) {
            // Wind strength is scaled by 50 and given the view's wind direction. The tether's
            // first body is pinned to the object_l hand bone each frame so the rope follows the
            // hand.
            val windSpeed = landscape.context.getWindSpeed()
            val worldSystem = PhysicsSystem.getEngine().getWorld()
            worldSystem.setWind(landscapeView.getWind().getDirection(), windSpeed * 50f, 0f)
            val point = spineActor.getBonePosition("object_l")
            worldSystem.setBodyPosition(ropeActor.physicsBody[0],
                point.coords()[0], point.coords()[1])
            val rotation = kiteActor.rotation
            val twoPi = 6.2831855f
            // rotation wrapped into [-PI, PI)
            val shifted = (rotation + 3.1415927f) % twoPi
            val angle = (if (shifted < 0f) shifted + twoPi else shifted) - 3.1415927f
            val torque = sign(angle) * (1.5707964f - abs(angle))
            kiteActor.applyTorque(torque * 90f)
        } else if (commandQueue.getCurrentCommandClass() != RollUpBehavior::class) {
            val centerObj = spineActor.getBonePosition("center_obj")
            kiteActor.worldX = centerObj.coords()[0]
            kiteActor.worldY = centerObj.coords()[1]
            kiteActor.worldZ = activeSet.worldZ
            kiteActor.rotation = maxTilt * -directionSign(activeSet.direction)
        }
        // Each actor takes the active set's colour transform every frame, so the kite and ropes
        // share its tint.
        actors.forEach { actor ->
            ColorTransform.copy(
                activeSet.content.requestColorTransform(),
                actor.content.requestColorTransform()
            )
        }
    }

    private var unrolled = false

    private fun buildRig()  {
        // The guard keeps a second call from adding duplicate shapes and joints.
        if (unrolled) return
        unrolled = true
        val rhomb = kiteActor.content as Convex
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val point = spineActor.getBonePosition("object_l")
        // World position of the kite's bottom tip, rotated by the kite's current rotation.
        val kiteStart = kiteActor.worldPositionXY.plus(rhomb.getPoints()[2].rotate(kiteActor.rotation))
        val ropePath = ropeActor.content as Path

        // The tether is spread evenly from the bone to the tip: i/14 puts point 0 at the bone and
        // point 14 at the tip, which matches the joint's index 14 below.
        for (i in 0 until 15) {
            ropePath.getPoints()[i] = point.plus(kiteStart.minus(point).times(i / 14f))
        }
        ropeActor.isVisible = true
        ropeShapes.addAll(
            ropeActor.addRopeShape(ropePath.getLength(), 0.1f, Point(0f, 10f), 0f, true, true))
        kiteActor.addJointBall(ropeActor, 0, 14, rhomb.getPoints()[2], Point(0f, 0f))

        val line1Path = freeRopeActor1.content as Path
        // Both tails start collapsed onto the tip, use twice the tether's length for their rope
        // shape, and join the kite at their point 0.
        line1Path.getPoints().fill(kiteStart)

        freeRopeActor1.isVisible = true
        ropeShapes.addAll(
            freeRopeActor1.addRopeShape(ropePath.getLength() * 2f, 0.1f, Point(0f, 18f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor1, 0, 0, rhomb.getPoints()[2], Point(0f))

        val line2Path = freeRopeActor2.content as Path
        line2Path.getPoints().fill(kiteStart)

        freeRopeActor2.isVisible = true
        ropeShapes.addAll(
            freeRopeActor2.addRopeShape(ropePath.getLength() * 2f, 0.1f, Point(0f, 12f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, rhomb.getPoints()[2], Point(0f))
    }

    /**
     * Undoes buildRig: the physics shapes are removed and the ropes hidden, but the kite stays
     * visible. Clearing unrolled lets RollUpBehavior ease the kite home.
     */
    private fun resetRig() {
        ropeShapes.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false
        unrolled = false
    }


    /**
     * Applies one length factor to every recorded rope shape; the roll commands move it between 0
     * and 1.
     */
    private fun setJointLength(value: Float) {
        val w = PhysicsSystem.getEngine().getWorld()
        for (shapeId in ropeShapes) w.setJointLengthFactor(shapeId.toLong(), value)
    }

    inner class ShowKiteBehavior: Command() {
        override val name = "showKite"
        override fun describe(): String {
            return name
        }

        /**
         * The command finishes immediately; it only reveals the kite.
         */
        override fun execute() {
            kiteActor.isVisible = true
            finish()
        }
    }


    inner class UnrollBehavior: Command() {
        override val name = "unroll"
        override fun describe(): String {
            return name
        }
        override fun execute() {
            // The rig is built and every joint collapsed to length 0 before update starts growing
            // them.
            rollTime = 0f
            buildRig()
            setJointLength(0f)
            playStandAnimation()
        }

        override fun update(dt: Float) {
            rollTime += dt
            // Example: rollTime 2.5 gives factor 0.5; from 5 seconds on the factor is clamped at 1
            // and the command completes.
            setJointLength(MathUtil.clamp(rollTime / 5, 0f,1f))
            val done = rollTime >= 5
            waitUntil(dt) { done }
        }
        private fun playStandAnimation() {
            this@GrandpaKiteScene.animationQueue.setAnimation(0, "stand", true)
        }
    }

    inner class RollUpBehavior: Command() {
        override val name = "rollUp"
        override fun describe(): String {
            return name
        }

        override fun execute() {
            rollTime = 0f
            playStandAnimation()
        }
        private fun playStandAnimation() {
            this@GrandpaKiteScene.animationQueue.setAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollTime += dt
            // Mirror of unrolling: the factor falls from 1 to 0 over 5 seconds, then the rig is
            // torn down once.
            setJointLength(1-MathUtil.clamp(rollTime / 5, 0f,1f))
            if (unrolled && rollTime >= 5) {
                resetRig()
            }
            var done = false
            if (!unrolled) {
                val centerObj = spineActor.getBonePosition("center_obj")
                val targetAngle = maxTilt * -directionSign(activeSet.direction)
                // exp(-4·dt) is the share of the remaining offset kept this frame. For dt=0.1 it
                // is about 0.67, so the gap closes by about a third. Position and rotation ease
                // toward the resting pose at center_obj.
                val factor = exp(-4 * dt)
                kiteActor.worldX = centerObj.coords()[0] + (kiteActor.worldX - centerObj.coords()[0]) * factor
                kiteActor.worldY = centerObj.coords()[1] +
                        (kiteActor.worldY - centerObj.coords()[1]) * factor
                kiteActor.rotation = MathUtil.lerp(targetAngle, kiteActor.rotation, factor)
                // The command ends only when x and y are each within 1 unit of the bone and the
                // rotation check also passes.
                if (abs(kiteActor.worldX - centerObj.coords()[0]) < 1) {
                    if (abs(kiteActor.worldY - centerObj.coords()[1]) < 1) {
                        if (abs(kiteActor.rotation - 0f) < 1) {
                            done = true
                        }
                    }
                }
            }
            waitUntil(dt) { done }
        }
    }
}
