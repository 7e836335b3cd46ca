/*
 * Runs grandpa's bench routine. onStart may queue a stretch, then queues a walk to the bench seat,
 * a sit and a first chicken-feeding clip, and registers for rain events. Each onReset queues one
 * more idle or feeding clip until rain has started or more than 120 seconds have passed. After
 * that it queues getting up, a delay of 2, completion, the home exit command and a final Complete.
 * The three inner commands drive track 0 of the animation queue and tick the scene on every
 * update, and FeedAction shares the canFeed flag with the scene.
 */
package app.grandpa

import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.SetModeCommand
import app.command.WalkTo
import choice.WeightedChooser
import events.EventBus
import geom.Point
import spine.actor.AnimationSettings

class GrandpaBenchScene : GrandpaBaseAction("grandpa_bench_chicken_feed"), EventBus.EventListener {
    private var rainStarted: Boolean = false
    /**
     * Set at the start of each FeedAction and cleared once that clip has fed the chickens, so each
     * feeding clip feeds at most once.
     */
    private var canFeed: Boolean = true
    private val animNames =
        arrayOf(
            "bench/bench_sit",
            "bench/bench_idle_1",
            "bench/bench_idle_2",
            "bench/bench_idle_feed_chicken",
        )
    /**
     * Feeding has weight 2 against 1 for each idle clip, twice the weight of either idle.
     */
    private val idleChooser =
        WeightedChooser(
            1f to "bench/bench_idle_1",
            1f to "bench/bench_idle_2",
            2f to "bench/bench_idle_feed_chicken",
        )

    override fun onReset() {
        // The check is strict, so at exactly 120 seconds another clip is still picked.
        if (rainStarted || elapsedSeconds > 120f) {
            enqueueCommand(GetUpAction())
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(createHomeCommand())
            enqueueCommand(Complete())
            return
        }

        // The cast holds because every entry in idleChooser is a String.
        val name = idleChooser.pick() as String
        enqueueCommand(FeedAction(name))
    }

    fun onWeatherEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            rainStarted = true
            // Rain queues run mode at once, and rainStarted makes the next reset take the leave
            // path.
            enqueueCommand(SetModeCommand("run"))
        }
    }

    inner class GetUpAction : Command() {
        private val description = "getup"

        override fun describe(): String = description

        override fun update(dt: Float) {
            updateAnimation(0, dt)
            this@GrandpaBenchScene.tickScene(dt)
        }

        override fun execute() {
            this@GrandpaBenchScene.animationQueue.setAnimationSettings(
                0,
                AnimationSettings("bench/bench_sit", false, false, true),
            )
        }
    }

    inner class SitAction : Command() {
        private val description = "sit"

        override fun describe(): String = description

        override fun update(dt: Float) {
            updateAnimation(0, dt)
            this@GrandpaBenchScene.tickScene(dt)
        }

        override fun execute() {
            this@GrandpaBenchScene.animationQueue.setAnimation(0, this@GrandpaBenchScene.animNames[0], false)
        }
    }

    inner class FeedAction(private val animName: String) : Command() {
        private val description = "action($animName)"

        override fun describe(): String = description

        override fun update(dt: Float) {
            val track = this@GrandpaBenchScene.spineActor.getTrackEntries()[0]
            // The chickens are fed once, after the feeding animation passes its middle.
            if (animName == "bench/bench_idle_feed_chicken" &&
                this@GrandpaBenchScene.canFeed &&
                track != null &&
                track.trackTime / track.trackDuration > 0.5f
            ) {
                this@GrandpaBenchScene.sceneFactory.getChickens().feed(34)
                this@GrandpaBenchScene.canFeed = false
            }

            updateAnimation(0, dt)
            this@GrandpaBenchScene.tickScene(dt)
        }

        override fun execute() {
            // Reset here so that a feeding clip picked on a later reset can feed again.
            this@GrandpaBenchScene.canFeed = true
            this@GrandpaBenchScene.animationQueue.setAnimation(0, animName, false)
        }
    }

    override fun onFinish() {
        super.onFinish()
        this.eventBus.removeListener(this)
    }

    override fun onStart() {
        motionState.setMoving(false)
        this.linkedActors().add(this.sceneFactory.getBenchActor())

        resetPose()

        // Queued before the walk, so any stretch plays first.
        if (rig.canStretch() && !this.bodySkeleton().hasActiveSide()) {
            enqueueCommand(StretchAction())
        }
        val location = Point(sceneFactory.getBenchSeat().xFor(actor()), 65f)
        val action = WalkTo(34, WalkTo.Kind.MOVE_OFFSET)
        action.setOffset(location)
        enqueueCommand(action)
        enqueueCommand(SitAction())
        enqueueCommand(FeedAction("bench/bench_idle_feed_chicken"))
        super.onStart()
        // Matched by removeListener in onFinish, which stops rain events once the scene ends.
        this.eventBus.addListener("rain", this)
    }

    private fun createHomeCommand() = createExitCommand()

    /** Grandpa's body, which holds the hand items. */
    private fun bodySkeleton() = human

    override fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? =
        if (walkAnim == "bench/bench_sit") {
            if (rotate) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, rotate)
        }

    override fun getTransitionDuration(cur: String, next: String): Float =
        if (cur == next && cur == "bench/bench_sit") {
            0.1f
        } else {
            super.getTransitionDuration(cur, next)
        }

    override fun onEvent(event: Any?) {
        // The cast throws for any event that is not an EventBus.Event.
        onWeatherEvent(event as EventBus.Event)
    }
}
