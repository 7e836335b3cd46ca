/*
 * Lets a cat yawn in place until 60 elapsed seconds have passed, then finishes it if it is still
 * running. Before that, each reset first asks for an interaction and, if none is set up, yawns and
 * waits a random time. tryInteraction dispatches interaction_request, and onEvent passes the
 * response to onInteractionResponse, which fills the result and target fields read right after
 * dispatch. attachCat moves the cat's skeleton into grandma's slot and hides its own actor, and
 * detachCat undoes both.
 */
package app.cat

import app.cats.PetCatInteraction
import app.command.Wait
import app.grandma.Grandma
import events.EventBus
import geom.Point
import time.TimeUtil
import village.ScriptSpineActor

class YawnCatBehavior : CatScene(), EventBus.EventListener {
    private var interactionResult = 0

    private var interactionTarget: ScriptSpineActor? = null

    private val grandma: Grandma
        get() = this.sceneFactory.getGrandma()

    override fun onAiExtracted() {
        if (this.running) {
            this.finish()
        }
    }

    override fun onReset() {
        if (this.elapsedSeconds >= 60.0f) {
            if (this.running) {
                this.finish()
            }
        } else if (!tryInteraction()) {
            playAnimation("idle/yawns_in_profile")
            scheduleYawn()
        }
    }

    override fun onExit() {
        this.sceneFactory.getGrandpa().setCatYawnTime(TimeUtil.now())
    }

    override fun onEvent(event: Any) {
        this.onInteractionResponse(event as EventBus.Event)
    }

    override fun onStart() {
        this.eventBus.subscribe("interaction_response", this)
    }

    override fun onStop() {
        this.eventBus.unsubscribe("interaction_response", this)
    }

    private fun scheduleYawn() {
        // The random count is multiplied by 1000, e.g. a draw of 4 gives Wait(4000).
        this.enqueueCommand(Wait(this.scriptRandom.nextLong(2L, 10L) * 1000L))
    }

    // Puts the cat skeleton into grandma's "cat" slot, scaled relative to her screen scale.
    fun attachCat() {
        // Ratio of the cat's screen scale to grandma's, e.g. 0.5 / 1.0 = 0.5 turns the offset into
        // ((135 + 10) * 0.5, (90 + 28) * 0.5) = (72.5, 59).
        val scale = this.ownerActor.getScreenScale() / grandma.getScreenScale()
        val offset = Point((BUBBLE_OFFSET.toArray()[0] + 10.0f) * scale, (BUBBLE_OFFSET.toArray()[1] + 28.0f) * scale)
        grandma.getSpine().attachSkeletonToSlot("cat", "cat",
            0.0f,
            -scale,
            0.0f,
            0.0f,
            0.0f,
            offset.toArray()[0],
            offset.toArray()[1],
            0.0f,
            true,
            this.spineActor.getSpine())
        // The attached skeleton is drawn inside grandma, so the separate actor is hidden;
        // isCatHidden reports this flag.
        spineActor.isVisible = false
    }

    fun detachCat() {
        this.grandma.getSpine().removeSkeletonFromSlot("cat")
        spineActor.isVisible = true
    }

    fun isCatHidden(): Boolean {
        return !spineActor.isVisible
    }

    private fun tryInteraction(): Boolean {
        this.interactionResult = 0
        val event = EventBus.Event("interaction_request", this, this.flagsValue)
        this.eventBus.dispatch(event)
        if (this.interactionResult == 1) {
            setLoadingTask(PetCatInteraction(this, checkNotNull(this.interactionTarget)))
        }
        // Also true when a loading task was already set before this call, not only when one was
        // just created.
        return loadingTask != null
    }

    fun onInteractionResponse(event: EventBus.Event) {
        // Runs before the shared fields are touched.
        landscape.getContext().getThreadController().checkThread()
        if (event.getType() == "interaction_response") {
            this.interactionResult = event.getResult()
            this.interactionTarget = event.getActor()
        }
    }

    companion object {
        private val BUBBLE_OFFSET = Point(135.0f, 90.0f)
        val DEFAULT_OFFSET = Point(270.0f, 0.0f)
    }
}
