/*
 * The grandpa paints either a summer tree (variant 0) or a Mona Lisa portrait (variant 1). In
 * doStart, variant 1 asks the partner through the event bus whether she will pose, and it falls
 * back to variant 0 when flag 2 is absent and no answer has arrived. handleEvent stores her answer
 * and may create the visit behaviour, which onReset later finishes. onReset queues the painting
 * clips for the tree only, then walks him off and hands control to the home behaviour. The
 * animation overrides choose walk clips per variant and cut several transitions to zero.
 * ArtistActionTask plays one clip and turns him around after the Mona Lisa start.
 */
package app.grandpa

import anim.AnimNames
import app.cats.DualScriptBehavior
import app.cats.MonaLisaVisitBehavior
import util.Directions
import config.GameSpeed
import app.command.CompleteAction
import app.command.Complete
import app.command.Command
import app.command.DelayAction
import app.command.WalkTo
import rs.core.log
import events.EventBus
import geom.Point

class ArtistScene(private var variant: Int) : GrandpaBaseAction("grandpa_artist"), EventBus.EventListener {
    /**
     * Holds the partner's answer as written by handleEvent: 0 means no answer yet, and 1 means a
     * visit behaviour was created.
     */
    private var interactionChoice = 0
    /**
     * Set by the ArtistActionTask that plays "artist/monalisa/start" and consumed by the next
     * task, which flips direction2.
     */
    private var turnPending = false
    /**
     * Gives walkSpeed × timeScale for the listed walk clips and NaN for every other clip. For
     * example, walkSpeed 50 and timeScale 0.5 give 25. The value argument is not used.
     */
    private fun computeSpeed(name: String, value: Float): Float {
        var speed = Float.NaN
        // "artist/monalisa/walk2" counts here but not in isWalkAnim, so getRotationRate does not
        // scale its rotation by the time scale.
        if (isWalkAnim(name) || name == "artist/monalisa/walk2") {
            val walkSpeed = this.spineActor.walkSpeed
            val scale = this.spineActor.timeScale
            speed = (walkSpeed * scale)
        }
        return speed
    }

    private fun isWalkAnim(animation: String): Boolean {
        return animation == "artist/walk" || animation == "artist/summer_tree/walk2" || animation == "artist/diagonal_walk_45" || animation == "artist/monalisa/diagonal_walk_from_45" || animation == "artist/diagonal_walk_from_45"
    }

    private fun isDebug() = debugMode

    private fun setWalkSpeedFactor(factor: Float) = setSpeedFactor(factor)

    /**
     * The scene is offered only while the environment reports day.
     */
    override fun isAvailable(): Boolean {
        return this.environment.isDay()
    }

    /**
     * Any unfinished Mona Lisa visit (the partner behaviour) is finished and then dropped before new
     * commands are queued, so a Mona Lisa visit never outlives a reset.
     */
    override fun onReset() {
        val visit = this.behavior
        if (visit != null && !visit.isFinished) {
            visit.finish()
        }
        this.behavior = null
        // For variant 0 this queues the start clip, then six rounds of an optional idle clip
        // followed by paint clip i, then the finish clip. That makes 8 to 14 clips in all.
        if (this.variant == 0) {
            enqueueCommand(ArtistActionTask("artist/start"))
            var i = 0
            while (i < 6) {
                // nextInt(3) == 0 gives each round a 1-in-3 chance of an idle clip before its
                // paint clip.
                if (scriptRandom.nextInt(3) == 0) {
                    enqueueCommand(ArtistActionTask(summerTreeIdlePaths[i]))
                }
                enqueueCommand(ArtistActionTask(summerTreePaintPaths[i]))
                i++
            }
            enqueueCommand(ArtistActionTask("artist/summer_tree/finish"))
        }
        // Both variants then walk to node 2 and complete the action. The home behaviour follows,
        // using a home-in pair that depends on the variant.
        enqueueCommand(WalkTo(2, WalkTo.Mode.MOVE))
        enqueueCommand(CompleteAction())
        val grandpaBehavior = GrandpaActor.GrandpaBehavior(this.grandpa)
        grandpaBehavior.setAutoStart(false)
        grandpaBehavior.setHomeInAnimations(if (this.variant == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in"))
        enqueueCommand(grandpaBehavior)
        enqueueCommand(Complete())
    }

    /**
     * Only the base animation "walk" is overridden. With yoyo and horizontalDirection 10,
     * direction2 1 gives "artist/walk", while any other direction gives the variant's walk2 clip.
     * From 20 upward, yoyo gives "artist/diagonal_walk_45" and non-yoyo gives the variant's
     * diagonal_walk_from_45 clip.
     */
    override fun getWalkAnimation(horizontalDirection: Float, yoyo: Boolean): String {
        if (spineActor.baseAnimation != "walk") {
            return super.getWalkAnimation(horizontalDirection, yoyo)
        }
        var animationName = "artist/walk"
        return if (yoyo) {
            if (horizontalDirection < 20.0f) {
                val direction2 = this.direction2
                if (direction2 == 1) {
                    animationName
                } else if (this.variant == 1) {
                    "artist/monalisa/walk2"
                } else {
                    "artist/summer_tree/walk2"
                }
            } else {
                "artist/diagonal_walk_45"
            }
        } else {
            if (horizontalDirection < 20.0f) {
                return animationName
            }
            if (this.variant == 1) {
                "artist/monalisa/diagonal_walk_from_45"
            } else {
                "artist/diagonal_walk_from_45"
            }
        }
    }

    /**
     * For the walk clips, rotation runs at the spine time scale, so turning keeps pace with
     * walking.
     */
    override fun getRotationRate(trackIndex: Int, animation: String): Float {
        return if (isWalkAnim(animation)) {
            spineActor.timeScale
        } else super.getRotationRate(trackIndex, animation)
    }

    override fun doTick(deltaFrameMillis: Long) {
        super.doTick(deltaFrameMillis)
    }

    /**
     * Zero-length blends are used for: the first "artist/start", home_out, both home_in clips,
     * each finish into its walk-off clip, leaving "artist/monalisa/start", and anything to or from
     * "artist/monalisa/finish". All other pairs use the base duration.
     */
    override fun getTransitionDuration(fromAnim: String, toAnim: String): Float {
        return if (fromAnim == "" && toAnim == "artist/start") {
            0.0f
        } else if (toAnim == "artist/home_out") {
            0.0f
        } else if (toAnim != "artist/summer_tree/home_in" && toAnim != "artist/monalisa/home_in") {
            if ((fromAnim == "artist/summer_tree/finish" && toAnim == "artist/summer_tree/walk2") || (fromAnim == "artist/monalisa/finish" && toAnim == "artist/monalisa/diagonal_walk_from_45") || (fromAnim == "artist/summer_tree/finish" && toAnim == "artist/diagonal_walk_from_45")) {
                0.0f
            } else if (fromAnim == "artist/monalisa/start") {
                0.0f
            } else if (fromAnim == "artist/monalisa/finish" || toAnim == "artist/monalisa/finish") {
                0.0f
            } else {
                super.getTransitionDuration(fromAnim, toAnim)
            }
        } else {
            0.0f
        }
    }

    override fun getHomeOutAnimations(index: Int): Pair<String, String> {
        // Any index other than 1 throws IllegalArgumentException.
        require(index == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    override fun doFinish() {
        super.doFinish()
        // Removes the listener that doStart registered for variant 1.
        this.eventBus.unsubscribe(this)
    }

    override fun onEvent(value: Any) {
        // Any value that is not an EventBus.Event throws ClassCastException here.
        handleEvent(value as EventBus.Event)
    }

    override fun doStart() {
        setWalkSpeedFactor(1.2f)
        setWalkSpeedVariance(0.1f)
        this.spineActor.setProgressFunction { name, value -> computeSpeed(name, value) }
        if (this.variant == 1) {
            this.eventBus.subscribe("interaction_response", this)
            // The request carries flagsValue, and the partner answers with an
            // "interaction_response" event.
            this.eventBus.post(EventBus.Event("interaction_request", this, this.flagsValue))
            // the response may arrive synchronously and set interactionChoice
            if (!hasFlag(2) && this.interactionChoice == 0) {
                this.variant = 0
                // Painting the tree, he takes no later answer of hers as a portrait to pose for.
                this.eventBus.unsubscribe("interaction_response", this)
            }
        }
        // The Mona Lisa stands at node 7, offset by (-100, -20); the tree uses node 46 with no
        // offset.
        val offset = if (this.variant != 1) {
            Point(0.0f, 0.0f)
        } else {
            Point(-100.0f, -20.0f)
        }
        val node = if (this.variant == 1) 7 else 46
        // Flag 1 places the actor directly at the target node facing direction 1. It skips
        // walking out of home and the delays.
        if (hasFlag(1)) {
            this.direction2 = 1
            setPositionToOffset(node, offset)
            return
        }
        leaveHome(1)
        // Only variant 1 gets the extra DelayAction(9) before the move to its node.
        if (this.variant == 1) {
            enqueueCommand(DelayAction(9))
        }
        enqueueCommand(DelayAction(node, offset, true))
    }

    fun handleEvent(event: EventBus.Event) {
        if (GameSpeed.debug && isDebug()) {
            log("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "interaction_response") {
            // A response with a null source throws IllegalStateException.
            val target = checkNotNull(event.source)
            // Only answers from the scene factory's partner actor are taken; any other source is
            // ignored.
            if (target.actor == this.sceneFactory.partnerActor) {
                this.interactionChoice = event.value
                if (this.interactionChoice == 1) {
                    this.behavior = MonaLisaVisitBehavior(this, target, DualScriptBehavior.StartMode.NONE)
                }
            }
        }
    }

    /**
     * Plays one non-looping clip on track 0 while standing still, and advances that track on each
     * update.
     */
    inner class ArtistActionTask(private val actionId: String) : Command() {
        private val label = "action($actionId)"
        override fun describe(): String {
            return label
        }

        override fun update(delta: Float) {
            updateTrack(0, delta)
        }

        override fun execute() {
            // All three velocity components are zeroed, so no leftover walking motion carries into
            // the clip.
            val velocity = motionState.velocity
            velocity.components()[0] = 0.0f
            velocity.components()[1] = 0.0f
            velocity.components()[2] = 0.0f
            // the action following the Mona Lisa start turns the artist around
            if (turnPending) {
                turnPending = false
                direction2 = Directions.opposite(direction2)
            }
            // The flag is set after the check above, so the start clip itself does not turn him;
            // only the clip that follows it does.
            turnPending = this.actionId == "artist/monalisa/start"
            animationQueue.setAnimation(0, this.actionId, false)
        }
    }

    companion object {
        private val summerTreePaintPaths: Array<String>
        private val summerTreeIdlePaths: Array<String>
        private val monalisaPaintPaths: Array<String>
        private val monalisaIdlePaths: Array<String>

        /**
         * onReset reads indices 0 to 5 of both summer tree arrays, so each must hold at least six
         * names. The Mona Lisa arrays are only handed out through the getters below.
         */
        init {
            summerTreePaintPaths = AnimNames.numbered("artist/summer_tree/paint_", 6, 1)
            summerTreeIdlePaths = AnimNames.numbered("artist/summer_tree/idle_", 6, 1)
            monalisaPaintPaths = AnimNames.numbered("artist/monalisa/paint_", 6, 1)
            monalisaIdlePaths = AnimNames.numbered("artist/monalisa/idle_", 7, 1)
        }

        fun getMonalisaIdlePaths(): Array<String> = monalisaIdlePaths

        fun getMonalisaPaintPaths(): Array<String> = monalisaPaintPaths
    }
}
