/*
 * The grandpa wanders with a basket in summer or autumn, gathering mushrooms. doStart attaches the
 * basket, puts him at spot 36 or walks him there, and subscribes to rain and to landscape
 * transform changes. Each onReset either sends him home (after rain or two minutes) or picks a
 * heading and queues one walk. The walk target comes from findWalkTarget, which clips each
 * candidate direction against four border segments. Those segments are built from the walk area
 * and the viewport, and they are cached until the landscape transform changes. In debug mode the
 * borders are drawn as lines, and doFinish undoes the prop, the subscriptions and that drawing.
 */
package app.grandpa

import human.HeadTurnHuman
import kotlin.random.Random
import l6.GeometryUtils
import config.GameSpeed
import app.command.Actor
import app.command.CompleteAction
import app.command.Complete
import app.command.DelayAction
import app.command.SetModeCommand
import rs.core.log
import rs.core.severe
import rs.lib.mp.gl.actor.ContainerActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.LineShape
import events.EventBus
import v4.RandomUtil
import v4.WeightedRandom
import geom.Point
import v6.Segment
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class MushroomScene : GrandpaBaseAction("grandpa_mushrooms"), EventBus.EventListener {
    private fun setWorldPos(pos: Point) = setPos(pos)
    private fun addFrameCallback(block: () -> Unit) = landscapeView.getMainLoop().post(block)
    /**
     * The heading is 180 degrees when direction2 is 1 and 0 otherwise.
     */
    private fun getHeadingAngle() = if (direction2 == 1) 180 else 0
    /**
     * Only assigned by buildBorderMap, which runs only in debug mode.
     */
    lateinit var borderMap: Container
    private val humanActor get() = human
    private val grandpaState get() = rig
    private val spots get() = arena.spots
    private fun playPropAnimation(name: String, animation: String, speed: Float) = playSpineAnimation(name, animation, speed)
    /**
     * Set by onRainEvent; the next onReset then ends the scene.
     */
    private var rainStarted = false
    /**
     * Null until getBorderSegments first runs, and reset to null on every landscape transform
     * change.
     */
    private var cachedSegments: Array<BorderSegment>? = null
    private var startPosition = Point(0.0f, 0.0f)
    private val startSpot = 36
    /**
     * The fixed world X of the bottom edge's far end and of the top edge's start.
     */
    private val borderFarX = 360.0f
    private val borderXLimit = 250.0f
    /**
     * Pairs of weight and degree offset from the heading. The weights sum to 37, so if every
     * candidate survives, straight ahead is picked with chance 16/37 and straight back with 1/37.
     */
    private val angleOffsets = arrayOf(
        16.0f to 0,
        5.0f to -45,
        5.0f to 45,
        3.0f to -90,
        3.0f to 90,
        2.0f to -135,
        2.0f to 135,
        1.0f to 180
    )

    override fun isAvailable(): Boolean {
        return super.isAvailable() && (this.atlasName == "summer" || this.atlasName == "autumn")
    }

    override fun isWalkBaseAnim(baseAnim: String): Boolean {
        return baseAnim.startsWith("walk/0")
    }

    override fun onReset() {
        // 120000 ms is two minutes of scene time.
        if (rainStarted || this.elapsedMillis > 120000L) {
            this.spineActor.setTimeScale(1.0f)
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(createGoHomeCommand())
            enqueueCommand(Complete())
            return
        }
        val selectedDirection = getHeadingAngle()
        val rng = Random
        // A 40% chance of turning 45 degrees either way. For example, heading 180 becomes 135 or
        // 225.
        val deviate = rng.nextFloat() < 0.4f
        val direction = if (deviate) selectedDirection + (if (rng.nextBoolean()) 1 else -1) * 45 else selectedDirection
        // This delta is projected onto each candidate angle by findWalkTarget, so only its size
        // matters here.
        val walkTo = Point(RandomUtil.randomFloat(150.0f, 250.0f), 100.0f)
        val walkTargetData = findWalkTarget(direction, walkTo)
        val worldDestination = walkTargetData.getSegment().end
        val walkCommand = Actor(worldDestination)
        walkCommand.setExactTarget(true)
        walkCommand.setTurnFirst(false)
        walkCommand.setStopAtTarget(true)
        enqueueCommand(walkCommand)
        // The pluck clip (80%) or "it_seemed" (20%) plays only when the walk was not deviated and
        // its chosen angle passes isAxisAligned.
        if (HeadTurnHuman.isAxisAligned(walkTargetData.getAngle()) && !deviate) {
            playAnimation(if (rng.nextFloat() < 0.8f) "pluck_the_mushroom/pluck_the_mushroom" else "pluck_the_mushroom/it_seemed")
        }
    }

    override fun onAppearing() {
        super.onAppearing()
        playPropAnimation("basket", "animation", 1.0f)
    }

    override fun doFinish() {
        humanActor.removeProp("basket")
        this.eventBus.unsubscribe(this)
        landscape.onTransformChange.remove(::onLandscapeTransformChange)
        if (GameSpeed.debug) {
            this.removeBorderMap()
        }
    }

    override fun onEvent(value: Any) {
        onRainEvent(value as EventBus.Event)
    }

    override fun doStart() {
        humanActor.setCarrying(true)
        // The basket hangs 45 units above the attach point.
        humanActor.attachProp(1, 1, "basket", null, 0.0f, 1.0f, Point(0.0f, -45.0f))
        startPosition = spots.getSpot(startSpot).position
        if (hasFlag(1)) {
            setWorldPos(startPosition)
        } else {
            walkOutOfHome()
            // He stretches first only when tired and not busy.
            if (grandpaState.isTired() && !humanActor.isBusy()) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(DelayAction(startSpot))
        }
        // The time scale is set in a main-loop callback: 0.6 normally and 1.0 in debug mode.
        addFrameCallback {
            spineActor.setTimeScale(if (GameSpeed.debug) 1.0f else 0.6f)
        }
        this.eventBus.subscribe("rain", this)
        landscape.onTransformChange.add(::onLandscapeTransformChange)
        if (GameSpeed.debug) {
            this.buildBorderMap()
        }
    }

    /**
     * After a pluck clip, a turn uses "rotation/0" when rotating and no turn clip otherwise.
     */
    override fun getTurnAnimation(walkAnim: String, withRotation: Boolean): String? {
        return if (walkAnim == "pluck_the_mushroom/it_seemed" || walkAnim == "pluck_the_mushroom/pluck_the_mushroom") {
            if (withRotation) "rotation/0" else null
        } else {
            super.getTurnAnimation(walkAnim, withRotation)
        }
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type != "rain") {
            return
        }
        rainStarted = true
        // Switches to running; rainStarted makes the next onReset go home.
        enqueueCommand(SetModeCommand("run"))
    }

    /**
     * Each border is drawn in view space. X is projected from both world coordinates, and Y from
     * the world Y alone, with Z set to 2000.
     */
    private fun buildBorderMap() {
        val mapActor = ContainerActor(Container())
        mapActor.name = "borderMap"
        mapActor.pseudoZ = 2000.0f
        val projector = sceneFactory.landscape.projector
        for (segment in this.getBorderSegments()) {
            val worldSegment = segment.getArea()
            val viewLine = LineShape()
            viewLine.setStart(Point(projector.projectX(worldSegment.start.coords[0], worldSegment.start.coords[1]), projector.projectY(0.0f, worldSegment.start.coords[1])))
            viewLine.setEnd(Point(projector.projectX(worldSegment.end.coords[0], worldSegment.end.coords[1]), projector.projectY(0.0f, worldSegment.end.coords[1])))
            mapActor.addChild(viewLine)
        }
        borderMap = mapActor
        sceneFactory.container.addChild(borderMap)
    }

    /**
     * Returns the angle (not the position) of the first border that the actor stands beyond, in
     * the order bottom, right, top, left. It returns -1 when the actor is inside all four.
     */
    private fun findBorderIndex(): Int {
        for (segment in this.getBorderSegments()) {
            if (GeometryUtils.isBeyond(segment.getArea(), actor.worldPositionXZ)) {
                return segment.getAngle()
            }
        }
        return -1
    }

    /**
     * Among the borders that the segment's end lies beyond, returns the smallest intersection
     * value, or null if there are none. findWalkTarget scales the segment by this value.
     */
    private fun findMinBorderDistance(segment: Segment): Float? {
        var min: Float? = null
        for (border in this.getBorderSegments()) {
            val worldSegment = border.getArea()
            if (GeometryUtils.isBeyond(worldSegment, segment.end)) {
                val projected = segment.intersect(worldSegment)
                if (projected != null) {
                    val value = projected.toFloat()
                    if (min != null) {
                        if (value < min) {
                            min = value
                        }
                    } else {
                        min = value
                    }
                }
            }
        }
        return min
    }

    /**
     * Measures how far deltaMeters reaches on screen, lays that length along the view direction
     * for the angle, and unprojects it. The result is a world delta pointing along the angle.
     */
    private fun projectAngleToWorld(angle: Int, deltaMeters: Point): Point {
        val projector = humanActor.landscape.projector
        val index = HeadTurnHuman.directionIndex(angle)
        val direction = HeadTurnHuman.getDirections()[index]
        val ratio = projector.project(humanActor.worldPositionXZ.add(deltaMeters)).subtract(Point(actor.x, actor.y)).abs()
        val vector = Point(direction.coords[0] * ratio.coords[0], direction.coords[1] * ratio.coords[1])
        // For non-cardinal directions, the X component also takes the vertical screen length.
        if (!HeadTurnHuman.isCardinal(index)) {
            vector.coords[0] = direction.coords[0] * ratio.coords[1]
        }
        return projector.unproject(Point(actor.x, actor.y).add(vector)).subtract(humanActor.worldPositionXZ)
    }

    /**
     * Built lazily as bottom, right, top, left with angles 90, 180, 270 and 0. Each segment starts
     * where the previous one ends, so they close a loop.
     */
    private fun getBorderSegments(): Array<BorderSegment> {
        val cached = cachedSegments
        if (cached != null) {
            return cached
        }
        val bottom = makeBottomSegment()
        val right = makeRightSegment()
        val top = makeTopSegment()
        val left = makeLeftSegment()
        val segments = arrayOf(bottom, right, top, left)
        cachedSegments = segments
        return segments
    }

    private fun getTopWorldY(): Float {
        return sceneFactory.walkArea.top.y
    }

    private fun getLeftWorldX(): Float {
        return humanActor.getViewportSideWorldX(1, getTopWorldY()) + 0.0f
    }

    private fun getBorderXLimit(): Float {
        return borderXLimit - 0.0f
    }

    private fun makeTopSegment(): BorderSegment {
        return BorderSegment(Segment(Point(getBorderXLimit(), getTopWorldY()), Point(getLeftWorldX(), getTopWorldY())), 270)
    }

    private fun makeLeftSegment(): BorderSegment {
        // Runs from the viewport side at the top Y down to the viewport side at the bottom Y,
        // where the bottom segment starts.
        return BorderSegment(Segment(Point(getLeftWorldX(), getTopWorldY()), Point(getRightWorldX(), getBottomWorldY())), 0)
    }

    private fun makeRightSegment(): BorderSegment {
        return BorderSegment(Segment(Point(getFarWorldX(), getBottomWorldY()), Point(getBorderXLimit(), getTopWorldY())), 180)
    }

    private fun getBottomWorldY(): Float {
        return sceneFactory.walkArea.bottom.y
    }

    private fun getRightWorldX(): Float {
        return humanActor.getViewportSideWorldX(1, getBottomWorldY()) + 0.0f
    }

    private fun getFarWorldX(): Float {
        return borderFarX - 0.0f
    }

    private fun makeBottomSegment(): BorderSegment {
        return BorderSegment(Segment(Point(getRightWorldX(), getBottomWorldY()), Point(getFarWorldX(), getBottomWorldY())), 90)
    }

    /**
     * The viewport-based X values depend on the transform, so the cached segments and the debug
     * drawing are rebuilt.
     */
    private fun onLandscapeTransformChange() {
        cachedSegments = null
        if (GameSpeed.debug) {
            removeBorderMap()
            buildBorderMap()
        }
    }

    private class BorderSegment(private val area: Segment, private val angle: Int) {
        fun getAngle(): Int {
            return angle
        }

        fun getArea(): Segment {
            return area
        }
    }

    /**
     * Holds a world segment from the actor's position to position + delta, together with the step
     * gap for its direction. A NaN end X throws IllegalStateException.
     */
    private class WalkTarget(actor: LandscapeActor, deltaMeters: Point, private val angle: Int) {
        private val segment: Segment
        private val stepGap: Float

        init {
            val index = HeadTurnHuman.directionIndex(angle)
            stepGap = HeadTurnHuman.getSpeeds()[index]
            segment = Segment(actor.worldPositionXZ, actor.worldPositionXZ.add(deltaMeters))
            check(!segment.end.coords[0].isNaN())
        }

        fun getAngle(): Int {
            return angle
        }

        fun getSegment(): Segment {
            return segment
        }

        fun getStepGap(): Float {
            return stepGap
        }
    }

    // Tries the candidate directions around baseAngle and shortens a walk that would cross the border.
    private fun findWalkTarget(baseAngle: Int, deltaMeters: Point): WalkTarget {
        // When he is already beyond a border, he walks along that border's angle without any
        // clipping.
        val outsideAngle = this.findBorderIndex()
        if (outsideAngle != -1) {
            severe("outside border")
            val fallback = this.projectAngleToWorld(outsideAngle, deltaMeters)
            return WalkTarget(humanActor, fallback, outsideAngle)
        }
        val options = ArrayList<Pair<Float, WalkTarget>>()
        for (candidate in angleOffsets) {
            val offset = candidate.second
            // Adding 360 keeps the angle non-negative. For example, base 0 with offset -135 gives
            // 225.
            val angle = (baseAngle + offset + 360) % 360
            log("\ntesting angle=$angle...")
            val projectedDelta = this.projectAngleToWorld(angle, deltaMeters)
            var walkTarget = WalkTarget(humanActor, projectedDelta, angle)
            log("nextWalk.segment=${walkTarget.getSegment()}")
            val worldSegment = walkTarget.getSegment().copy()
            // The segment is extended by one step, so a border lying within one step past the end
            // still counts.
            worldSegment.extend(walkTarget.getStepGap())
            val stepGap = walkTarget.getStepGap()
            log("add gap=$worldSegment, stepGap=$stepGap")
            var intersection = this.findMinBorderDistance(worldSegment)
            log("borderIntersection=$intersection")
            // The extended segment is cut at the border and then pulled back by one step gap.
            if (intersection != null && intersection > 0.0f) {
                val scaled = worldSegment.copy()
                scaled.scale(intersection)
                log("worldSegment multiplied by intersection=$scaled")
                scaled.extend(-walkTarget.getStepGap())
                log("subtract gap=$scaled")
                // If pulling back makes the segment point backwards, the candidate is dropped.
                if (walkTarget.getSegment().dot(scaled) < 0.0f) {
                    continue
                }
                val viewBefore = landscape.projector.project(scaled.end)
                log("posView=${Point(actor.x, actor.y)}")
                log("nextPosView=$viewBefore")
                val newDelta = scaled.end.subtract(scaled.start)
                log("nextWorldDelta=$newDelta")
                log("worldSegment.length=${scaled.length}")
                // Walks shorter than half a step are dropped. With stepGap 10, a clipped length of
                // 4 is skipped.
                if (scaled.length < walkTarget.getStepGap() / 2.0f) {
                    if (HeadTurnHuman.isAxisAligned(angle)) {
                        log("horizontal")
                    }
                    continue
                }
                walkTarget = WalkTarget(humanActor, newDelta, angle)
                log("nextWalk.worldSegment=${walkTarget.getSegment()}")
            }
            // A candidate that meets no border keeps its full length and its weight.
            options.add(Pair(candidate.first, walkTarget))
        }
        // One of the remaining options is taken by its weight. An empty list would throw here.
        val selectedWalk = WeightedRandom(options.toTypedArray()).pick()
        return selectedWalk
    }

    private fun removeBorderMap() {
        this.sceneFactory.container.removeChildSafe(this.borderMap)
    }

    companion object
}
