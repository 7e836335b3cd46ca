/*
 * Runs the winter ice-fishing action: onStart posts the "fishing" event, places the old man,
 * queues the intro animations and attaches the bucket. Each call to queueSequence then picks the
 * next command. After 180 seconds it queues the finish and exit. While the "fishing_sleep" sticky
 * is present, he usually keeps napping. Otherwise a random draw picks idle, nap, fail or success.
 * Cat interaction requests set interactionActive, which keeps a nap going, and success commands
 * store currentLoot, which update reads for the gold tint. release drops the subscription and both
 * sticky events.
 */
package app.grandpa

import app.cat.FishingCatBehavior
import app.command.AnimationAction
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import human.AnimCommands
import color.ColorTransform
import color.Interpolator
import events.EventBus
import math.Color2
import math.MathUtil
import geom.Point
import spine.actor.SpineActor
import village.ScriptSpineActor
import kotlin.random.Random
import rs.lib.mp.gl.actor.setVisible

/**
 * Winter ice-fishing action: the old man fishes through a hole in the ice in winter.
 *
 * Lifecycle:
 * 1. Walk to the fishing spot → start → drill the hole → start_2, with the bucket item attached
 * 2. Loop: idle / success / fail animations, sometimes falling asleep
 * 3. An `interaction_request` from [FishingCatBehavior] while he sleeps keeps him asleep
 *    and is answered with an `interaction_response`
 * 4. After 180 seconds → finish and leave
 */
class GrandpaWinterFishing() : GrandpaBaseAction("grandpa_winter_fishing"), EventBus.EventListener {
    private fun skeleton() = spineObject
    private fun body() = spineActor
    private fun startAnimation(name: String) = addPlayAnimation(name)

    /**
     * True once a FishingCatBehavior request arrives; startSleep clears it, so it only lasts for
     * the nap it came in.
     */
    private var interactionActive = false
    /**
     * Written by the success command's execute and read by its update; stays empty until the first
     * success.
     */
    private var currentLoot: String = ""

    /**
     * Clears both stickies so other listeners stop seeing the old man fishing or asleep once the
     * action is released.
     */
    override fun release() {
        eventBus.unsubscribe(this)
        eventBus.removeSticky("fishing")
        eventBus.removeSticky("fishing_sleep")
    }

    override fun queueSequence() {
        // Only the "fishing" sticky is removed here before queueing the finish sequence.
        if (elapsedSeconds > 180f) {
            eventBus.removeSticky("fishing")
            queueFinish()
            return
        } else if (eventBus.hasSticky("fishing_sleep")) {
            // While a cat interaction is active the nap always continues; otherwise it continues
            // with 80% chance. In the other 20%, finishSleep plays the wake-up animation and the
            // code falls through to choose a new action in the same call.
            if (interactionActive || Random.nextFloat() < 0.80f) {
                enqueueCommand(FishingSleep())
                return
            } else {
                // Handle sleep finish
                finishSleep()
            }
        }

        // Each branch draws a fresh number, so the chances multiply: idle 0.70, nap 0.30×0.40 =
        // 0.12, fail 0.30×0.60×0.30 = 0.054 (cola 0.3 of that ≈ 0.016), success 0.30×0.60×0.70 =
        // 0.126.
        if (Random.nextFloat() < 0.70f) {
            enqueueCommand(FishingAction("winter_fishing/idle"))
        } else if (Random.nextFloat() < 0.40f) {
            startSleep()
        } else if (Random.nextFloat() < 0.30f) {
            if (Random.nextFloat() < 0.3f) {
                enqueueCommand(FishingFail("winter_fishing/fail_cola"))
            } else {
                enqueueCommand(FishingFail("winter_fishing/fail"))
            }
        } else {
            enqueueCommand(FishingAction("winter_fishing/success"))
        }
    }

    private fun queueFinish() {
        enqueueCommand(FishingAction("winter_fishing/finish"))
        enqueueCommand(DelayAction(2))
        enqueueCommand(CompleteAction())
        enqueueCommand(createExitCommand())
        enqueueCommand(Complete())
    }

    private fun finishSleep() {
        // Removing the sticky first means the next queueSequence call sees him awake.
        eventBus.removeSticky("fishing_sleep")
        startAnimation("winter_fishing/sleep/finish")
    }

    private fun startSleep() {
        // A cat's request kept the nap it came in; a new nap has none yet.
        interactionActive = false
        // queueSequence later tests hasSticky for this type to decide whether he is still asleep.
        eventBus.post(TypedScriptEvent("fishing_sleep"))
        startAnimation("winter_fishing/sleep/start")
    }

    override fun subscribeEvents() {
        eventBus.subscribe("interaction_request", this)
    }

    /** Answers an interaction request from [FishingCatBehavior] while the old man sleeps. */
    fun onInteraction(event: EventBus.Event) {
        if (event.type != "interaction_request") return
        // Throws if the request has no source; requests from any source other than
        // FishingCatBehavior are ignored.
        val source = checkNotNull(event.source)
        if (source is FishingCatBehavior) {
            interactionActive = true
            // Throws IllegalStateException if a cat request comes in while he is not asleep.
            check(eventBus.hasSticky("fishing_sleep"))
            eventBus.post(EventBus.Event("interaction_response", this, 1))
        }
    }

    /**
     * Every event is cast to EventBus.Event, so any other type throws ClassCastException.
     */
    override fun onEvent(event: Any) = onInteraction(event as EventBus.Event)

    /**
     * Restricts the action to scenes whose atlas is "winter", on top of the base checks.
     */
    override fun isAvailable(): Boolean = super.isAvailable() && atlasName == "winter"

    override fun buildActor() {
        super.buildActor()

        val bucket = SpineActor(landscapeView)
        // The bucket actor starts hidden and loads asynchronously. The callback adds it to the
        // scene container only if the factory has not been disposed by then.
        bucket.setVisible(false)
        bucket.setName("bucket")
        bucket.assetName = "grandpa"
        bucket.skinName = "grandpa"
        bucket.textureNames = arrayOf("bucket.skel")
        bucket.pendingAnimation = "animation"
        bucket.setScale(1f)
        bucket.loadAndRun { _ ->
            if (!sceneFactory.isDisposed) {
                sceneFactory.container().addChild(bucket)
            }
        }
    }

    override fun resetAttachments(cmd: Command) {
        // Clears the fish, garbage and glare attachments before each command, so loot from an
        // earlier success or fail does not linger.
        skeleton().setAttachment("garbage", "")
        skeleton().setAttachment("fish", "")
        skeleton().setAttachment("fx_0003_glare_3", "")
        super.resetAttachments(cmd)
    }

    override fun onStart() {
        eventBus.post(TypedScriptEvent("fishing"))

        // -- Flag-based positioning --
        if (hasFlag(1)) {
            placeAt(18)
            applyFlag(1)
        } else {
            placeAtEntrance()
        }

        // The intro runs in order: two delays, start, drill_hole, start_2. The start command
        // removes the bucket that is attached just below.
        enqueueCommand(DelayAction(40))
        enqueueCommand(AnimCommands.Delay(1))
        enqueueCommand(FishingAction("winter_fishing/start"))

        enqueueCommand(FishingAction("winter_fishing/drill_hole"))
        enqueueCommand(FishingAction("winter_fishing/start_2"))

        handItems().attachItemToHand2(
            slotHand = 1,
            slotZ = 1,
            item = "bucket",
            pictureName = null,
            centerX = 0f,
            centerY = 1f,
            dstPos = Point(0f, -40f),
        )
    }

    /**
     * No base animation plays under the fishing animations.
     */
    override fun shouldPlayBase(baseAnim: String): Boolean = false

    override fun getTransitionTime(cur: String, next: String): Float {
        // Start, success and both fail animations cut in with no blend from the previous
        // animation.
        if (next in listOf(
                "winter_fishing/start",
                "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola"
            )
        ) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    // -- Commands --

    /** Plays one fishing animation; a gold fish catch also tints the fish, its glare and the body. */
    inner class FishingAction(private val animationName: String) : Command() {
        private val label = "action($animationName)"

        override fun describe(): String = label

        override fun update(dt: Float) {
            // Only a "gold_fish" catch is tinted. Track times are in seconds: the glare lasts
            // until 185/30 ≈ 6.17 s, and the glow ramps between 64/30 ≈ 2.13 s and 213/30 = 7.1 s.
            if (animationName == "winter_fishing/success" && currentLoot == "gold_fish") {
                val glareEndTime = 185 / 30f
                val fxTimeStart = 64 / 30f
                val fxTimeEnd = 213 / 30f
                val entry = checkNotNull(spineActor.tracks()[0])
                val fadeIn = Interpolator.oscillate(elapsedSeconds, 60f, 0.5f)
                val colorTransform = ColorTransform.copy(skeleton().requestColorTransform())
                landscapeView.lighting().applyTo(colorTransform, body().distanceMeters, "light")
                val fishColor = ColorTransform.multiply(colorTransform, Color2(1f, 1f, 1f, fadeIn))

                val trackTime = entry.trackTime
                // Until the glare end time, the fish uses the lit, faded colour and the glare uses
                // 0.75 of it.
                if (trackTime < glareEndTime) {
                    ColorTransform.multiply(fishColor, Color2(1f, 1f, 1f, 0.75f)).let { glareColor ->
                        skeleton().setSlotColorTransform("fish", fishColor, true)
                        skeleton().setSlotColorTransform("fx_0003_glare_3", glareColor, true)
                    }
                }

                // Warm glow on the body, growing over the catch animation.
                val glowCurve = MathUtil.ramp(
                    fxTimeStart,
                    fxTimeEnd,
                    trackTime
                )

                // Amplitude peaks at 0.5. At that value the RGB channels gain 1×0.5, 0.9×0.5 =
                // 0.45 and 0.3×0.5 = 0.15 before the transform is applied to the skeleton.
                val amplitude = fadeIn * glowCurve * 0.5f
                val prevColor = skeleton().requestColorTransform()
                val color = Color2(1f, 0.9f, 0.3f, amplitude)
                landscapeView.lighting().applyTo(prevColor, body().distanceMeters, "ground")
                val alpha = color.rgba()[3]
                prevColor[0] += color.rgba()[0] * alpha
                prevColor[1] += color.rgba()[1] * alpha
                prevColor[2] += color.rgba()[2] * alpha
                skeleton().applyColorTransform()
            }

            // The block given to waitTrack reattaches the bucket only for the finish animation.
            waitTrack(0, dt) {
                if (animationName == "winter_fishing/finish") {
                    handItems().attachItemToHand2(
                        slotHand = 1, slotZ = 1, item = "bucket",
                        pictureName = null, centerX = 0f, centerY = 1f,
                        dstPos = Point(0f, -40f),
                    )
                }
            }
        }

        override fun execute() {
            // Starts the animation on track 0 without looping, then applies per-animation side
            // effects.
            animationQueue.play(0, animationName, false)
            when (animationName) {
                "winter_fishing/start" -> {
                    handItems().removeItem("bucket")
                }

                "winter_fishing/success" -> {
                    // Picks a random fish for the attachment; the last name in the list also gets
                    // the glare attachment.
                    currentLoot = FishingLoot.fishNames().random()
                    skeleton().setAttachment("fish", currentLoot)
                    if (currentLoot == FishingLoot.fishNames().last()) {
                        skeleton().setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }
    }

    inner class FishingSleep : AnimationAction("winter_fishing/sleep/default") {
        private val label = "winter_fishing/sleep/default"

        override fun describe(): String = label

        override fun execute() {
            // The snore sound starts before the default sleep animation is played.
            soundManager.playSound("snore.ogg")
            super.execute()
        }
    }

    inner class FishingFail(private val failAnim: String) :
        AnimationAction(failAnim) {
        private val label = "fishingFail"

        override fun describe(): String = label

        override fun execute() {
            super.execute()
            // The cola fail always shows "cola"; any other fail shows a random garbage name.
            val garbage = if (failAnim == "winter_fishing/fail_cola") {
                "cola"
            } else {
                FishingLoot.garbageNames().random()
            }
            skeleton().setAttachment("garbage", garbage)
        }
    }

    /** With the script index [index] (setIndex: its flags; 1 starts him at the fishing spot). */
    constructor(index: Int) : this() {
        setIndex(index)
    }

    companion object
}
