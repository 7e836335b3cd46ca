/*
 * Runs a cat scene beside a fishing grandpa, and on each reset picks one of four things:
 * completing, asking for an interaction, stealing a fish or sitting idle. Events come in through
 * onEvent into onInteractionEvent. That handler acts only after the callback queued in onEnter has
 * set canHandleEvents, and only while fishingBusy is false. requestInteraction resets
 * interactionResult and interactionTarget, and the interaction_response branch fills them in.
 */
package app.cat

import animal.script.Pose
import animal.script.Turn
import app.cats.FishingSleepScene
import app.command.AnimationAction
import app.command.Complete
import events.EventBus
import kotlin.random.Random
import rs.core.p
import time.TimeUtil
import village.ScriptSpineActor
import util.Directions

class FishingCatBehavior : CatScene(), EventBus.EventListener {
    /**
     * Set by the first callback in stealFish and cleared by the one after the eating animation;
     * while it is true, every event is ignored.
     */
    private var fishingBusy: Boolean = false
    private var canHandleEvents = false
    private var interactionResult = 0
    private var interactionTarget: ScriptSpineActor? = null

    private fun goToFishingIdle() {
        eventBus.unsubscribeAll(this)
        setPose(Pose.STAND)
        enqueueCommand(Complete())
    }

    private fun stealFish() {
        scheduleCallback {
            fishingBusy = true
            sceneFactory.getGrandpa().setFishingTime(TimeUtil.now())
        }
        enqueueAnimation("grandpa/fisher/to_bucket")
        enqueueAnimation("grandpa/fisher/fishing_steal")
        enqueueAnimation("grandpa/fisher/eat_fish")
        scheduleCallback {
            // direction2 is read here only when the callback runs, but the Turn.Action below
            // captures direction2 when stealFish queues it, so the later turn aims at the earlier
            // value.
            setDirection(Directions.opposite(direction2))
            sceneFactory.getGrandpa().requestPose(Pose.STAND)
            fishingBusy = false
        }
        val stand = CatStandScene()
        stand.setEnabled(false)
        enqueueScript(stand)
        setPose(Pose.STAND)
        val action = Turn.Action(direction2)
        action.setWaitForEnd(true)
        enqueueCommand(action)
        setPose(Pose.SIT)
    }

    private fun requestInteraction(): Boolean {
        // Reset first so a stale 1 cannot start an interaction. The result is read right after
        // dispatch, so only a response handled during dispatch counts, and none counts while
        // events are gated.
        interactionResult = 0
        val event = EventBus.Event("interaction_request", this, this.flagsValue)
        eventBus.dispatch(event)
        if (interactionResult == 1) {
            val existingActor = checkNotNull(interactionTarget)
            enqueueAnimation("grandpa/fisher/to_bucket")
            scheduleCallback {
                setLoadingTask(FishingSleepScene(this, existingActor))
            }
            return true
        }
        return false
    }

    override fun onEnter() {
        setPose(Pose.SIT)
        scheduleCallback { canHandleEvents = true }
    }

    override fun onEvent(event: Any) {
        onInteractionEvent(event as EventBus.Event)
    }

    override fun onExit() {
        sceneFactory.getGrandpa().requestPose(Pose.STAND)
    }

    fun onInteractionEvent(event: EventBus.Event) {
        if ((canHandleEvents && !fishingBusy)) {
            when (event.getType()) {
                "interaction_response" -> {
                    interactionResult = event.getResult()
                    interactionTarget = event.getActor()
                }
                "fishing_success" -> {
                    p("cat, event: " + event.getType())
                    // What the cat does and has queued is dropped so the forced success animation
                    // replaces it.
                    commandQueue.cancel()
                    commandQueue.clear()
                    val action = AnimationAction("grandpa/fisher/fishing_success")
                    action.setForced(true)
                    runAction(action)
                }
            }
        }
    }

    override fun onReset() {
        // With grandpa no longer fishing (the "fishing" state ended), the scene stops listening and
        // completes.
        if (!eventBus.hasSticky("fishing")) {
            goToFishingIdle()
        } else if (eventBus.hasSticky("fishing_sleep") && ((TimeUtil.now() - sceneFactory.getGrandpa().getLastCatTime()) > (60 * 1000L))) {
            if (Random.nextFloat() < 0.5f) {
                requestInteraction()
                // Returns whatever the request gave, so a refused request queues nothing this
                // round.
                return
            }
            stealFish()
            return
        } else {
            playAnimation("sit/default")
            // One sitting animation plus a 1000 delay, then the next reset decides again.
            enqueueDelay(1000L)
        }
    }

    override fun onStart() {
        eventBus.subscribe("interaction_response", this)
        eventBus.subscribe("fishing", this)
        eventBus.subscribe("fishing_success", this)
    }

    override fun onStop() {
        eventBus.unsubscribeAll(this)
    }
}
