/*
 * Runs the winter sledding scene. onStart sets a path through seven navigation points and makes
 * the sled walk clip advance at the actor's walk speed. It then starts grandpa just beyond one
 * side of the view, picked at random, and queues a delay command toward the path end on that side.
 * Finally it attaches the sled skeleton with a random horizontal flip. onAppearing loads the pig
 * and queues its idles, wave and looping idle, and onFinish removes the pig again.
 */
package app.grandpa

import app.command.Complete
import app.command.DelayAction
import color.ColorTransform
import geom.Point
import kotlin.random.Random

/**
 * Only runs in winter; one reset completes the scene, so it is mostly set up by onStart and the
 * pig.
 */
class GrandpaSleddingScene : GrandpaBaseAction("grandpa_pig_sledding") {
    private val walkAnims = arrayOf("sled/walk")
    /**
     * These are the first and last points of the path built in onStart.
     */
    private val startPoints = arrayOf(24, 22)

    override fun isAvailable(): Boolean = super.isAvailable() && this.atlasName == "winter"

    override fun onReset() {
        this.enqueueCommand(Complete())
    }

    /**
     * Ignores both arguments, since the sled walk is the only walk clip.
     */
    override fun getWalkAnimation(f: Float, z: Boolean): String = this.walkAnims[0]

    /** Grandpa's body, whose slots take the sled and the pig. */
    private fun bodySkeleton() = spineActor

    override fun onAppearing() {
        super.onAppearing()

        this.pig.loadAndRun { _ ->
            if (this.sceneFactory.isDisposed) {
                return@loadAndRun
            }
            this.sceneFactory.getContentLayer().addChild(this.pig)
            val spineObject = this.pig.spineObject
            spineObject.playing = true

            // Idle a few times, then wave and keep idling.
            var i = 0
            while (i < 3) {
                // The first call passes false as the last argument and the later two pass true, as
                // do the wave and loop calls below.
                spineObject.setAnimation(0, "sled/idle", false, i > 0)
                i += 1
            }

            spineObject.setAnimation(0, "sled/wave", false, true)
            // A looping idle goes last so the pig never runs out of animation.
            spineObject.setAnimation(0, "sled/idle", true, true)
        }
    }

    override fun onFinish() {
        // Undoes the pig and its skeleton attached in onStart.
        this.pig.deactivate()
        this.bodySkeleton().removeSkeletonFromSlot("pig")
    }

    override fun onStart() {
        this.setNavigation(this.sceneFactory.getPathFactory().buildPath(arrayOf(24, 5, 0, 23, 1, 21, 22).toList()))
        // Returns NaN for every clip other than the sled walk.
        spineActor.setProgressFunction { animation, f ->
            if (animation == this.walkAnims[0]) {
                this.spineActor.walkSpeed
            } else {
                Float.NaN
            }
        }
        this.stopMovement()
        // 0 starts him at the left screen origin and 1 at the viewport's right edge.
        val startType = this.scriptRandom.nextInt(2)
        val toX: Point
        when (startType) {
            0 -> {
                toX = Point(0f, 0f)

                var j = 0
                while (j < 5) {
                    val point = Point(actor().worldX, actor().worldZ)
                    // Component 1 of the snapped point is taken as z, because points here are
                    // built as (worldX, worldZ).
                    val z = navigation.snapToPath(point).values()[1]
                    actor().worldZ = z
                    actor().screenX = container.globalToLocal(toX).values()[0]
                    j += 1
                }

                // Shifts worldX by -35, the opposite sign of the right-hand start.
                actor().worldX += -35f

                this.setDirection2(2)
                // Delays at point 22, the last start point, while moving 100 units right.
                this.enqueueCommand(DelayAction(this.startPoints.last(), Point(100, 0), true))
            }

            1 -> {
                toX = Point(this.landscapeView.getViewport().bounds.getWidth(), 0f)

                var j = 0
                while (j < 5) {
                    val point = Point(actor().worldX, actor().worldZ)
                    val z = navigation.snapToPath(point).values()[1]
                    actor().worldZ = z
                    actor().screenX = container.globalToLocal(toX).values()[0]
                    j += 1
                }

                actor().worldX += 35f

                this.setDirection2(1)
                // Mirrors the left start: the delay targets point 24 while moving 100 units in the
                // negative x direction.
                this.enqueueCommand(DelayAction(this.startPoints.first(), Point(-100, 0), true))
            }

            else -> throw Exception("Unknown start type: $startType")
        }

        val body = this.bodySkeleton()
        // The flip is either 1 or -1, with even odds.
        val flip = if (Random.nextFloat() < 0.5f) 1f else -1f
        body.attachSkeletonToSlot("sled", "sled", 1f, flip, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        this.spineObject.setSlotColorTransform("wite", ColorTransform.create(1f))
        this.spineObject.useCulling = false
    }
}
