/*
 * A grandpa mowing scene, offered only in the summer and autumn atlases, that is built entirely
 * from queued commands. onStart either places him at a random spot partway between navigation
 * nodes 0 and 2 or walks him there, and it subscribes to rain events. Each onReset queues the next
 * stretch of mowing: begin a line, then one or two MowsAction passes, or the finishing sequence
 * once it rains or 180 seconds have passed. MowBeginLineAction records anchorPosition, which
 * onReset reads to decide when a new line starts. MowsAction records startPosition and moves
 * grandpa each frame using the walk progress that computeMowSpeed reports.
 */
package app.grandpa

import app.command.AnimationAction
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.StopMoveCommand
import app.command.WaitAction
import app.command.WalkTo
import human.AnimCommands
import events.EventBus
import geom.Point
import util.Directions
import kotlin.math.abs
import kotlin.math.sqrt

class MowScene : GrandpaBaseAction("grandpa_mow"), EventBus.EventListener {
    /**
     * Set to true by a "rain" event; onReset and MowsAction.update both check it to end mowing.
     */
    private var raining = false
    private var mowerVisible: Boolean = false
    /**
     * X position where the current MowsAction began; MowsAction measures the distance it has mowed
     * from here.
     */
    private var startPosition = Point(0f, 0f)
    /**
     * Position at the start of the current line; onReset compares grandpa's X with it.
     */
    private var anchorPosition = Point(0f, 0f)

    override fun isAvailable(): Boolean {
        return this.layer.isReady() && (this.atlasName == "summer" || this.atlasName == "autumn")
    }

    /**
     * Reads the animation playing on the spine actor to tell whether grandpa is already mowing,
     * then queues the next commands.
     */
    override fun onReset() {
        val currentAnim = this.spineActor.getAnimationNames()[0]
        val mowing = listOf("mow/mow").contains(currentAnim)
        // Ends the scene: finish animation, reattach the mower, wait, then complete and exit.
        if (this.raining || this.elapsedSeconds > 180) {
            this.enqueue(AnimationAction("mow/mow_finish2"))
            this.enqueue(ShowMowerAction(true))
            this.enqueue(DelayAction(2))
            this.enqueue(CompleteAction())
            this.enqueue(exitCommand())
            this.enqueue(Complete())
            return
        }
        // Lower tiredness gives a higher chance of a sweat break; tiredness 0.75 gives sqrt(0.25) =
        // 0.5, so about half of all passes include one.
        val sweatChance = sqrt((1 - this.rig.tiredness()).toDouble()).toFloat()
        val sweat = this.scriptRandom.nextFloat() < sweatChance
        // Starting fresh: ShowMowerAction(false) detaches the held mower while the start animation
        // plays. A sweat break splits the 150-unit pass into two halves of 75.
        if (!mowing) {
            this.enqueue(ShowMowerAction(false))
            this.enqueue(AnimationAction("mow/mow_start2"))
            this.enqueue(MowBeginLineAction())
            if (!sweat) this.enqueue(MowsAction(150))
            else {
                this.enqueue(MowsAction(75))
                this.enqueue(AnimationAction("mow/mow_sweat"))
                this.enqueue(MowsAction(75))
            }
        } else {
            // Example: anchor X 100 and grandpa at X 240 gives a distance of 140. That is more
            // than 125, so after a 1-step delay a new line begins. At X 160 the current line
            // continues.
            val distance = this.actor().getWorldX() - this.anchorPosition.coords()[0]
            if (distance > 0 && abs(distance) > 125f) {
                if (sweat) {
                    this.enqueue(AnimationAction("mow/mow_sweat"))
                }
                this.enqueue(AnimCommands.Delay(1))
                this.enqueue(MowBeginLineAction())
                this.enqueue(MowsAction(150))
            } else if (distance < 0 && abs(distance) > 125f) {
                if (sweat) this.enqueue(AnimationAction("mow/mow_sweat"))
                this.enqueue(AnimCommands.Delay(2))
                this.enqueue(MowBeginLineAction())
                this.enqueue(MowsAction(150))
            } else if (!sweat) this.enqueue(MowsAction(150))
            else {
                this.enqueue(MowsAction(75))
                this.enqueue(AnimationAction("mow/mow_sweat"))
                this.enqueue(MowsAction(75))
            }
        }
    }

    /**
     * Leaving the finish pose into a diagonal walk goes through a rotation-walk clip. Other walks
     * out of it get no transition.
     */
    override fun getTransitionNames(cur: String, next: String): Array<String>? {
        if (cur == "mow/mow_finish2") {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
            return null
        }
        return super.getTransitionNames(cur, next)
    }

    override fun onAppearing() {
        super.onAppearing()
        this.playItemAnimation("mower", "animation", 1F)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.type() == "rain") this.raining = true
    }

    /**
     * Stops rain notifications and detaches the mower so it does not stay attached after the
     * scene.
     */
    override fun onFinish() {
        super.onFinish()
        this.eventBus.unsubscribe(this)
        showMower(false)
    }

    override fun onEvent(e: Any) {
        this.onRainEvent(e as EventBus.Event)
    }

    /**
     * Mow speed comes from computeMowSpeed. The target offset is 0.4 to 0.6 of the vector from
     * node 2 to node 0. For example, a vector of (200, 0) with x = 0.5 gives (100, 0).
     */
    override fun onStart() {
        val grandpaScene = this.sceneContainer()
        grandpaScene.setBusy(true)
        this.spineActor.setProgressFunction {
                name, progress -> computeMowSpeed(name, progress)
        }

        val p = navigation.node(0).point().subtract(navigation.node(2).point())
        val x = 0.4f + scriptRandom.nextFloat() * 0.2f
        val p2 = p.scale(x)
        // With flag 1 grandpa is placed at the offset at once, facing direction 2. Otherwise he
        // walks out, may stretch, and walks to it.
        if (this.hasFlag(1)) {
            this.setPositionToOffset(0, p2.copy())
            this.setDirection2(2)
        } else {
            // One start in five first plays the forgot-something intro, then continues with the
            // normal walk out.
            if (this.scriptRandom.nextInt(5) == 0) this.enqueueIntro()
            this.enqueue(ShowMowerAction(true))
            prepare()
            if (rig.needsStretch() && !sceneContainer().hasItem()) {
                this.enqueue(StretchAction())
            }
            val walk = WalkTo(0, WalkTo.Type.MOVE_OFFSET)
            walk.setOffset(Point(p2.copy()))
            this.enqueue(walk)
            this.enqueue(AnimCommands.Delay(2))
        }

        super.onStart()
        this.eventBus.subscribe("rain", this)
    }

    /**
     * Walks out, optionally stretches, plays the forgot-something clip, then completes and exits
     * and waits 1000 ms. onStart then queues the walk out again.
     */
    private fun enqueueIntro() {
        prepare()
        if (rig.needsStretch() && !sceneContainer().hasItem()) {
            this.enqueue(StretchAction())
        }

        this.enqueue(StopMoveCommand())
        this.enqueue(AnimationAction("mini_scene/forgot_something"))
        this.enqueue(AnimCommands.Delay(1))
        this.enqueue(CompleteAction())
        this.enqueue(exitCommand())
        this.enqueue(WaitAction(1000L))
    }

    override fun onTick(time: Long) {
        super.onTick(time)
    }

    /**
     * Turning during the mow clips uses the mower rotation clip. The finish and intro clips use
     * the plain one.
     */
    override fun getRotationAnimation(walkAnim: String, turning: Boolean): String? {
        return when(walkAnim) {
            "mini_scene/forgot_something", "mow/mow_finish2" -> if (turning) "rotation/0" else null
            "mow/mow", "mow/mow_sweat" -> if (turning) "mow/rotation" else null
            else -> super.getRotationAnimation(walkAnim, turning)
        }
    }

    /**
     * Walk progress for the spine actor. For "mow/mow" it is 0.4 × walkSpeed only inside one
     * fraction of each loop, otherwise 0. Other clips get NaN. Example: duration 2 s and trackTime
     * 3.4 s give t = 1.7 % 1 = 0.7, which is inside the window, so he moves.
     */
    private fun computeMowSpeed(name: String, progress: Float): Float {
        val trackEntry = checkNotNull(this.spineObject.getState().getCurrent(0))
        val trackTime = trackEntry.getTrackTime()
        val t = (trackTime / trackEntry.getTrackDuration()) % 1f
        return if (name == "mow/mow") {
            if (0.59574467f <= t && t <= 0.85106385f) return this.spineActor.walkSpeed * 0.4f else 0f
        } else Float.NaN
    }

    /**
     * Attaches the mower at the local point (-7, 90) rotated by -162, with a -162 rotation, or
     * detaches it by name.
     */
    private fun showMower(visible: Boolean) {
        this.mowerVisible = visible
        if (visible) {
            val place = Point(-7f, 90f)
            val offset = place.rotate(-162f)
            sceneContainer().attachItem(0, 0, "mower", null, 0f, -1f, offset, Point(0f), 0f, -162f)
        }
        else sceneContainer().detachItem("mower")
    }

    /**
     * The finish clip blends out in 0.1 s, and the start clip begins with no blend.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        when {
            listOf("mow/mow_finish2").contains(cur) -> return 0.1f
            listOf("mow/mow_start2").contains(next) -> return 0f
            else -> return super.getTransitionDuration(cur, next)
        }
    }

    companion object

    /** Grandpa's body, which holds the mower. */
    private fun sceneContainer() = human

    private fun playItemAnimation(name: String, animation: String, speed: Float) = playSpineAnimation(name, animation, speed)

    /** Comes out of the house (the intro goes back in for what he forgot, then comes out again). */
    private fun prepare() = walkOutOfHome()

    @get:JvmName("positionOf")
    private val position get() = getPosition()

    /**
     * Stores the current position as the line anchor and finishes at once.
     */
    inner class MowBeginLineAction : Command() {
        private val description = "beginLine"

        override fun describe(): String {
            return description
        }

        override fun execute() {
            anchorPosition = position
            finish()
        }

    }

    /**
     * count is the X distance to mow before the pass ends.
     */
    inner class MowsAction(private val count: Int) : Command() {
        private val description = "mows(${count})"

        override fun describe(): String {
            return this.description
        }

        override fun update(dt: Float) {
            val scale = Directions.toSign(direction2)
            var speed: Float
            val progress = spineActor.getCurrentProgress()
            // Accelerates toward progress times the facing sign. When progress is not positive, a
            // fixed rate of 6 is used instead of the motion state's own acceleration.
            speed = if (progress > 0) motionState.acceleration() else 6.0f
            motionState.accelerate(Point(progress * scale, 0f), speed, dt)

            // Example: count 75 and a start X of 300 end the pass at X 375 or 225. Rain or the
            // 180-second limit also end it early.
            val delta = abs(actor().getWorldX() - startPosition.coords()[0])
            if (raining || elapsedSeconds > 180 || delta >= count) {
                finish()
            }
        }

        override fun execute() {
            // Only starts the looping mow clip; update calls finish.
            startPosition = position
            animationQueue.start(0, "mow/mow", true)
        }

    }

    inner class ShowMowerAction(private val show: Boolean) : Command() {
        private val description = "showMower"
        override fun describe(): String {
            return this.description
        }

        override fun execute() {
            showMower(show)
            finish()
        }

    }

}
