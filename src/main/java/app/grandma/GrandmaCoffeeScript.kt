/*
 * GrandmaCoffeeScript seats grandma on the bench with a cup and later sends her home. onStart
 * places her or walks her to the seat, queues the start animation and attaches the cup. onTick
 * keeps queuing the idle until rain or 180 seconds, then queues the end animation, a delay and the
 * leave commands. A separate cup skeleton is loaded when she appears, loops its animation, and is
 * disposed in onFinish along with the hand item.
 */
package app.grandma

import app.command.Command
import app.command.CompleteAction
import app.command.Complete
import app.command.DelayAction
import app.command.SetModeCommand
import app.command.WalkTo
import events.EventBus
import geom.Point
import human.HeadTurnHuman
import spine.actor.SpineActor

class GrandmaCoffeeScript : GrandmaMood("grandma_coffee"), EventBus.Listener {
    private var raining = false
    /**
     * The loaded cup skeleton, kept only so onFinish can dispose it.
     */
    private var cupAnimation: SpineActor? = null
    /**
     * Mirrors whether the cup is attached, so setCupVisible acts only on changes.
     */
    private var cupVisible = false
    /**
     * Indexed by CoffeeAction's stage: 0 start, 1 end, 2 idle.
     */
    private val animationNames = arrayOf("coffee/start", "coffee/end", "coffee/idle")

    init {
        motionState.setEnabled(false)
    }

    override fun onTick() {
        // Unlike the bench script, time does not latch raining; each tick past 180 seconds chooses
        // the leave path again.
        if (raining || elapsedSeconds > 180) {
            enqueueCommand(CoffeeAction(1))
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(createLeaveCommand())
            enqueueCommand(Complete())
        } else {
            // The idle stage also takes the cup out of her hand.
            enqueueCommand(CoffeeAction(2))
        }
    }

    fun handleGameEvent(event: EventBus.Event) {
        when (event.name) {
            "rain" -> {
                raining = true
                // Removes every queued CoffeeAction, not only idles, before switching to "run"
                // mode.
                commandQueue.removeWhere { it is CoffeeAction }
                enqueueCommand(SetModeCommand("run"))
            }
            "disappear" -> {
                val sender = checkNotNull(event.sender)
                if (sender.getActor().name == "tractor" && getHuman().getLookActor() == sender.getActor()) {
                    getHuman().setHeadVariation(HeadTurnHuman.HeadMode.RANDOM)
                }
            }
        }
    }

    override fun onAppearing() {
        super.onAppearing()
        // The callback starts the cup's loop when the skeleton is ready; the field keeps it for
        // disposal.
        val cupAnimation = loadSkeleton("cup", "animation", 1f) { playCupAnimation(it) }
        this.cupAnimation = cupAnimation
    }

    override fun onFinish() {
        super.onFinish()
        cupAnimation?.dispose()
        getHuman().removeItem("cup")
        eventBus.unsubscribe(this)
        eventBus.removeSticky("grandma_coffee")
    }

    override fun onEvent(event: Any) {
        handleGameEvent(event as EventBus.Event)
    }

    override fun onStart() {
        getExcludedActors().add(getLandscape().getGrandpaActor())
        setDirection2(1)
        // Her animations run at 0.65 speed for the whole scene.
        spineActor.setTimeScale(0.65f)
        eventBus.dispatch(EventBus.Event("grandma_coffee", this, sticky = true))
        val seatX = getLandscape().getBench().seatX(getActor())
        val location = Point(seatX, 65f)

        // Flag 1 places her directly with no start animation, so her first action comes from
        // onTick's idle.
        if (hasFlag(1)) {
            setPositionToOffset(34, location)
        } else {
            enqueueHomeExit(1)
            WalkTo(34, WalkTo.Mode.MOVE_OFFSET_EXACT).apply {
                setTarget(location)
            }.also { enqueueCommand(it) }
            enqueueCommand(CoffeeAction(0))
        }
        // The cup is attached before super.onStart runs, in both branches.
        setCupVisible(true)
        super.onStart()
        eventBus.subscribe("rain", this)
        eventBus.subscribe("disappear", this)
    }

    inner class CoffeeAction(private val stage: Int) : Command() {
        override fun describe() = "action"

        override fun update(dt: Float) {
            this@GrandmaCoffeeScript.update((dt * 1000).toLong())
            checkTrackComplete(0, dt)
        }

        override fun execute() {
            // Stage 2 (idle) hides the cup and stage 1 (end) shows it again; stage 0 leaves it
            // unchanged.
            if (stage == 2) {
                setCupVisible(false)
            } else if (stage == 1) {
                setCupVisible(true)
            }
            animationQueue.setAnimation(0, animationNames[stage], false)
        }
    }

    override fun getWalkAnimation(walkAnim: String, h: Boolean): String? {
        return when(walkAnim) {
            // Only "coffee/end" is special: "rotation/0" when h is true, otherwise no walk
            // animation.
            animationNames[1] -> {
                if (h) {
                    "rotation/0"
                } else {
                    null
                }
            }
            else -> super.getWalkAnimation(walkAnim, h)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving "coffee/end" blends in 0.25 and leaving "coffee/start" cuts with no blend.
        if (cur == animationNames[1]) {
            return 0.25f
        }
        if (cur == animationNames[0]) {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }

    private fun setCupVisible(visible: Boolean) {
        if (visible == cupVisible) return
        cupVisible = visible
        if (cupVisible) {
            getHuman().attachItemToHand2(0, 0, "cup", null, 1f, 1f, Point(10f, 0f), Point(0f), 0f, 0f)
        } else {
            getHuman().removeItem("cup")
        }
    }

    companion object {
        private fun playCupAnimation(cup: SpineActor) {
            // The cup loops its "animation" on track 0 for as long as it exists.
            cup.spineObject.setAnimation(0, "animation", true)
        }
    }
}
