package app.grandpa

import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.SetModeCommand
import app.command.WalkTo
import events.EventBus
import math.MathUtil
import geom.Point
import rs.lib.mp.spine.SpineObject
import spine.actor.AnimationSettings
import spine.actor.SpineActor

/**
 * Coffee break action: the old man drinks coffee while sitting on a bench.
 *
 * Lifecycle:
 * 1. Walk to bench → optional stretch → sit down
 * 2. Play coffee idle animations
 * 3. On a `rain` event, or after 180 seconds → get up from the bench and leave
 * 4. On release → remove the cup_of_coffee item and stop listening for events
 */
class GrandpaCoffee : GrandpaBaseAction("grandpa_coffee"), EventBus.EventListener {

    private val idleAnims = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff",
    )

    private var isRaining = false

    // Skeleton of the separate cup, loaded in buildActor.
    private var cupActor: SpineActor? = null

    private var sitting = false

    /** Attaches the cup_of_coffee item to the hand, or removes it. */
    private fun setSitting(value: Boolean) {
        // Guard makes repeated calls cheap and keeps the hand item from being attached twice.
        if (value == sitting) return
        sitting = value
        if (value) {
            handItems().attachItemToHand2(
                slotHand = 1, slotZ = 0,
                item = "cup_of_coffee",
                pictureName = null,
                centerX = 1.0f, centerY = 1.0f,
                dstPos = Point(10f, 0f),
                Point(0f), 0f, 0f,
            )
        } else {
            handItems().removeItem("cup_of_coffee")
        }
    }

    private val cupObject: SpineObject?
        get() = cupActor?.spineObject

    override fun isAvailable(): Boolean = environment().isSuitable()

    private fun random() = scriptRandom

    /** Grandpa's actor, whose seat on the bench is asked for. */
    private fun body() = spineActor

    override fun queueSequence() {
        // Leaving is decided only here, so the rain flag and the 180-second limit take effect when
        // the queue next asks for a sequence, not at the moment they change.
        if (isRaining || elapsedSeconds > 180f) {
            enqueueCommand(CoffeeGetUp())
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(createExitCommand())
            enqueueCommand(Complete())
            return
        }

        // nextInt(1, 4) yields 1..3, so index 0 ("bench/bench_sit") is never picked as an idle; it
        // lives in the array only to keep the indices aligned.
        val animName = idleAnims[random().nextInt(1, 4)]
        enqueueCommand(CoffeeAction(animName))
    }

    // -- actor --

    override fun buildActor() {
        super.buildActor()
        cupActor = loadSkeleton("cup_of_coffee", "idle", 1f) {
            cupObject?.setDefaultMix(0.5f)

            cupObject?.setAnimation(0, "idle", true)

            // Track 1 starts hidden; updateAlpha fades it in with the walking speed.
            cupObject?.setAnimation(1, "idle_walk", true)?.let { it.alpha = 0f }
        }
    }

    override fun onRelease() {
        cupActor?.dispose()
        // Removed here as well as in setSitting, because release can happen while the cup is still
        // in the hand and sitting is not reset.
        handItems().removeItem("cup_of_coffee")
        eventBus.unsubscribe(this)
        // Clears the sticky event posted in onStart so later listeners no longer see this action
        // as running.
        eventBus.removeSticky("grandpa_coffee")
        super.onRelease()
    }

    // -- rain --

    override fun onEvent(event: Any) = onRainEvent(event as EventBus.Event)

    /** Handles the `rain` event: drops queued coffee actions and switches to running. */
    fun onRainEvent(event: EventBus.Event) {
        if (event.type != "rain") return
        isRaining = true
        // Queued idles are dropped so the old man does not finish more sips in the rain; the getup
        // sequence is then queued on the next queueSequence call because isRaining is set.
        commandQueue.removeWhere { it is CoffeeAction }
        enqueueCommand(SetModeCommand("run"))
    }

    // -- onStart --

    override fun onStart() {
        super.onStart()
        motionState.setEnabled(false)
        occupiedObjects().add(sceneFactory.bench())
        // Slows the whole body animation for this action.
        spineActor.timeScale = 0.65f
        applyFlag(1)
        val pos = Point(sceneFactory.benchLine().xFor(body()), 65f)
        // With flag 1 the old man starts already at the bench offset and skips the entrance,
        // stretch and walk.
        if (hasFlag(1)) {
            setPositionToOffset(34, pos)
        } else {
            placeAtEntrance()
            if (rig.canStretch() && !handItems().hasActiveSide()) {
                enqueueCommand(StretchAction())
            }
            val walk = WalkTo(34, WalkTo.Mode.MOVE_OFFSET)
            walk.setOffset(pos)
            enqueueCommand(walk)
        }
        enqueueCommand(CoffeeSit())
        enqueueCommand(CoffeeAction("coffee/idle_sniff"))

        // The cup is attached before sitting; CoffeeAction removes it while an idle plays, and
        // CoffeeGetUp puts it back.
        setSitting(true)

        // Listen for rain
        eventBus.subscribe("rain", this)
        eventBus.post(EventBus.Event("grandpa_coffee", this, sticky = true))
    }

    override fun updateAlpha(elapsedMillis: Long) {
        super.updateAlpha(elapsedMillis)
        cupObject?.state?.getCurrent(1)?.let { entry ->
            entry.alpha = MathUtil.clamp(motionState.velocity().length() / 1.5f, 0f, 1f)
        }
    }

    override fun getSitAnim(walkAnim: String, sit: Boolean): String? {
        return if (walkAnim == "bench/bench_sit") {
            // Only the bench pose maps to a sit animation; getting up from it returns null.
            if (sit) "rotation/0" else null
        } else super.getSitAnim(walkAnim, sit)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // A repeat of the bench pose blends in 0.1 s instead of snapping.
        if (cur == next && cur == "bench/bench_sit") {
            return 0.1f
        }
        // Sitting and the first sniff start without blending so the pose lines up with the bench.
        if (next in listOf("bench/bench_sit", "coffee/idle_sniff")) return 0f
        return super.getTransitionTime(cur, next)
    }

    /** Plays a coffee idle animation with the separate cup removed. */
    inner class CoffeeAction(private val animName: String) : Command() {
        private val label = "action($animName)"

        override fun describe(): String = label

        override fun update(dt: Float) {
            waitTrack(0, dt)
            this@GrandpaCoffee.onCommandUpdate(dt)
        }

        override fun execute() {
            setSitting(false)
            animationQueue.play(0, animName, false)
        }
    }

    /** Gets up from the bench. */
    inner class CoffeeGetUp : Command() {
        private val label = "getup"

        override fun describe(): String = label

        override fun update(dt: Float) {
            waitTrack(0, dt)
            this@GrandpaCoffee.onCommandUpdate(dt)
        }

        override fun execute() {
            setSitting(true)
            animationQueue.playWithSettings(
                0, AnimationSettings(
                    "bench/bench_sit",
                    loop = false,
                    queue = false,
                    isReverse = true,
                )
            )
        }
    }

    /** Sit down on the bench. */
    inner class CoffeeSit : Command() {
        private val label = "sit"

        override fun describe(): String = label

        override fun update(dt: Float) {
            waitTrack(0, dt)
            this@GrandpaCoffee.onCommandUpdate(dt)
        }

        override fun execute() {
            animationQueue.play(0, "bench/bench_sit", false)
        }
    }

    companion object
}
