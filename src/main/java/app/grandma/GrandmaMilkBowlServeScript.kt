/*
 * GrandmaMilkBowlServeScript has grandma carry the milk bowl in or out, depending on mode. onStart
 * refuses to run while another serve is active, marks the bowl as serving and queues
 * CompleteAction, a reset, one MilkBowlAction and Complete. The action positions her, plays
 * "bowl_milk/<mode>" once and routes its Spine events to handleSpineEvent. A named event changes
 * the bowl's state and the animation's completion finishes the action. Per-frame updates give her
 * a pseudo depth during part of the animation, and onFinish clears the serving mark.
 */
package app.grandma

import app.command.CompleteAction
import app.command.Complete
import app.command.Command
import human.AnimCommands
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.HouseLayout
import village.MilkBowl

class GrandmaMilkBowlServeScript(val mode: String) : GrandmaMood("grandma_milk_bowl_serve") {
    /**
     * Queues nothing per tick; the whole scene comes from onStart's queue.
     */
    override fun onTick() {

    }

    /**
     * Re-read from the landscape on every access.
     */
    private val bowlSlot: MilkBowl
        get() = getLandscape().getMilkBowl()

    private fun handleSpineEvent(action: MilkBowlAction, state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String) {
        // The entry's completion ends the action; its named events move the bowl
        when (eventType) {
            SpineTrackEntry.COMPLETE -> {
                // Finishing here is what lets the queued Complete run.
                action.finish()
            }
            SpineTrackEntry.EVENT -> {
                // Only "on" during take_out and "off" during take_in change the bowl; other event
                // names and modes are ignored.
                if (mode == "take_out" && eventName == "on") {
                    getLandscape().getMilkBowl().onTakenOut()
                }
                if (mode == "take_in" && eventName == "off") {
                    val spineObject: SpineObject = spineActor.spineObject
                    spineObject.setAttachment("milk", "milk")
                    getLandscape().getMilkBowl().onTakenIn()
                }
            }
        }
    }

    inner class MilkBowlAction : Command() {
        /**
         * Used only as this command's description.
         */
        private val bowlAnimation = "home_milk_bowl_" + mode

        override fun describe(): String = bowlAnimation

        override fun update(dt: Float) {
            val entry = spineActor.getFirstTrackEntry()
            // Fraction of the current loop: trackTime 3.3 over duration 2 gives 1.65 % 1 = 0.65.
            val progress = entry.trackTime / entry.trackDuration % 1f
            // The window is (0.6, 0.8) for take_out and (0.4, 0.8) otherwise; 0.65 inside it gives
            // her the bowl's pseudo depth, and outside it the depth returns to NaN.
            if (progress > (if (mode == "take_out") 0.6f else 0.4f) && progress < 0.8) {
                // The NaN checks make each setter run only when she enters or leaves the window.
                if (getActor().pseudoZ.isNaN()) {
                    getActor().setPseudoZ(HouseLayout.bowlPseudoZ())
                }
            } else {
                if (!getActor().pseudoZ.isNaN()) {
                    getActor().setPseudoZ(Float.NaN)
                }
            }
        }

        override fun execute() {
            setDirection2(2)
            getActor().worldX = 0f
            getActor().worldZ = HouseLayout.bowlWorldZ() + 1f
            getActor().visible = true
            // checkNotNull throws if no track entry comes back, before any listener is attached.
            val entry: SpineTrackEntry = checkNotNull(animationQueue.setAnimation(0, "bowl_milk/" + mode, false, false))
            entry.setListener { state, type, trackEntry, eventName -> handleSpineEvent(this@MilkBowlAction, state, type, trackEntry, eventName) }
            getLandscape().getHouseSpine().play("grandma/$mode", defaultSpeed)
            getLandscape().getHouseSpine().play("idle", defaultSpeed, true)
        }
    }

    override fun onFinish() {
        p("ScriptGrandmaMilkBowlServe.doFinish()")
        bowlSlot.setServing(false)
    }

    override fun onStart() {
        // check throws IllegalStateException if a serve is already running; onFinish resets the
        // mark.
        check(!bowlSlot.isServing())
        bowlSlot.setServing(true)
        p("ScriptGrandmaMilkBowlServe.doStart()")
        bowlSlot.refresh()
        enqueueCommand(CompleteAction())
        enqueueCommand(AnimCommands.Reset())
        enqueueCommand(MilkBowlAction())
        enqueueCommand(Complete())
    }
}
