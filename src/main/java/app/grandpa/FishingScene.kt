/*
 * Runs grandpa's fishing scene. onEnter puts on the fisherman skeleton, gets him to node 18 and
 * queues the first state, and each onReset then randomly picks the next state until 180 seconds
 * have elapsed, when it queues the wrap-up sequence. The inner command classes each play one
 * animation: a snoring sleep idle, the start and stop of fishing, a catch with its fish attachment
 * and golden glow, and a failed catch that fills the garbage slots. While he sleeps, the scene
 * answers interaction requests from a FishingCatBehavior on the event bus, and onStateChanged
 * hides the fish, bucket and glare before every command.
 */
package app.grandpa

import app.cat.FishingCatBehavior
import app.command.AnimationAction
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.WalkTo
import color.ColorTransform
import color.Interpolator
import engine.GameSpeed
import events.EventBus
import events.EventBus.Event
import kotlin.random.Random
import lighting.LightingUtil
import math.Color2
import math.MathUtil
import village.ScriptSpineActor.TypedScriptEvent
import audio.SoundManager

class FishingScene : GrandpaBaseAction("grandpa_fishing"), EventBus.Listener {
    private fun moveTo(node: Int) = placeAt(node)
    /**
     * Delegated alias, so every read and write goes straight to direction2; the state classes set
     * it to 2 before playing and to 1 once fishing stops.
     */
    private var moveDirection by ::direction2
    companion object {
        private val garbageItems = listOf("garbage", "garbage2")
        private val failItems = listOf("banka", "boot", "cola")
        private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * Makes the golden override happen at most once per scene instance; any later success picks a
     * random fish.
     */
    private var isGoldCaught = false
    private var interactionRequested = false
    private var fishAlpha = 1f
    private var bucketAlpha = 1f
    /**
     * Chosen in FishingSuccessState.execute, then read every frame by its update to choose between
     * the golden lighting path and plain hiding.
     */
    private var currentFish = ""

    /**
     * "goldenFish" makes onEnter skip the walk and start straight away with a success whose fish
     * is the gold one.
     */
    var fishType: String? = null

    /**
     * The exact opposite of IceSkatingScene's season check, so only one of the two scenes can run
     * in any given season.
     */
    override fun canRunNow() = super.canRunNow() && seasonId != "winter"

    override fun supportsBaseAnim(baseAnim: String): Boolean = false

    override fun onReset() {
        // The early return keeps the random draws below from adding another state after the
        // wrap-up queue.
        if (elapsedSeconds > 180f) {
            eventBus.setState("fishing")
            queueFishingStates()
            return
        }

        // While asleep, each reset keeps snoring with probability 0.8, and always keeps snoring
        // once a cat has asked to interact in this nap.
        if (eventBus.isState("fishing_sleep")) {
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                enqueueCommand(FishingSleepIdleState())
                return
            }
            // Only reached with probability 0.2 when no cat asked; the sleep then ends and the
            // same reset goes on to draw a new state below.
            endSleep()
        }

        // Chained draws give idle 0.7, sleep 0.3 × 0.4 = 0.12, fail 0.18 × 0.3 = 0.054 (of which
        // 0.3 is the cola variant), and success the remaining 0.126.
        if (Random.nextFloat() < 0.7f) {
            enqueueCommand(AnimationAction("fishing_idle"))
        } else if (Random.nextFloat() < 0.4f) {
            startSleep()
        } else if (Random.nextFloat() < 0.3f) {
            if (Random.nextFloat() < 0.3f) {
                enqueueCommand(FishingFailState("fishing_fail_cola"))
            } else {
                enqueueCommand(FishingFailState("fishing_fail"))
            }
        } else {
            enqueueCommand(FishingSuccessState())
        }
    }

    override fun onStateChanged(command: Command) {
        // Clears the previous catch's visuals before each command, so only the new command's
        // execute shows them again.
        setFishAlpha(0f)
        setBucketAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        super.onStateChanged(command)
    }

    override fun onDispose() {
        grandpa.setSkeleton(null)
        eventBus.setState("fishing")
        // Both state names are set on disposal, the sleep one too, even if no nap happened.
        eventBus.setState("fishing_sleep")
    }

    override fun onDetach() {
        eventBus.removeListener(this)
    }

    override fun onEvent(value: Any?) {
        val event = value as EventBus.Event
        // checkNotNull throws if the event has no sender; requests from any sender other than a
        // fishing cat are ignored.
        if (event.type == "interaction_request" && checkNotNull(event.sender) is FishingCatBehavior) {
            interactionRequested = true
            // Throws if a cat's request arrives while grandpa is not asleep.
            check(eventBus.isState("fishing_sleep"))
            eventBus.send(EventBus.Event("interaction_response", this, 1))
        }
    }

    override fun onAttach() {
        eventBus.addListener("interaction_request", this)
    }

    override fun onEnter() {
        grandpa.setDirection(2)
        grandpa.setSkeleton("fisherman")
        eventBus.send(TypedScriptEvent("fishing"))
        // With flag 1 or a golden fish he is placed directly at node 18; otherwise he starts at
        // the start point and walks via node 3.
        if (hasFlag(1) || fishType == "goldenFish") {
            moveTo(18)
        } else {
            placeAtStart()
            enqueueCommand(WalkTo(3, WalkTo.Mode.MOVE))
            enqueueCommand(WalkTo(18, WalkTo.Mode.MOVE))
        }

        if (fishType == "goldenFish") {
            enqueueCommand(FishingSuccessState())
        } else {
            enqueueCommand(StartFishingState())
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        return when {
            // Blending into the start takes 0.9 s, as does leaving the finish for walk_normal,
            // while a fail animation cuts in instantly.
            next == "fishing_start" -> 0.9f
            cur == "fishing_finish" && next == "walk_normal" -> 0.9f
            next == "fishing_fail" -> 0.0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    private fun queueFishingStates() {
        // Wrap-up order: the stop animation, a walk to node 2, CompleteAction, a 4-second idle,
        // then Complete.
        enqueueCommand(StopFishingState())
        enqueueCommand(WalkTo(2, WalkTo.Mode.MOVE))
        enqueueCommand(CompleteAction())
        enqueueCommand(createIdleAnimation().apply { duration = 4.0f })
        enqueueCommand(Complete())
    }

    private fun startSleep() {
        // A cat's request kept the nap it came in; a new nap has none yet.
        interactionRequested = false
        eventBus.send(TypedScriptEvent("fishing_sleep"))
        // The cat-request flag, the script event and the start animation together begin a nap;
        // onReset then keeps it going with FishingSleepIdleState.
        addPlayAnimation("fishing_sleep_start")
    }

    private fun endSleep() {
        // endSleep calls setState with the sleep state, then queues the wake-up animation.
        eventBus.setState("fishing_sleep")
        addPlayAnimation("fishing_sleep_end")
    }

    private fun setFishAlpha(value: Float) {
        fishAlpha = value
        // Only the fourth of the eight components carries the value; the other three before it
        // stay 1 and the last four stay 0.
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    private fun setBucketAlpha(value: Float) {
        bucketAlpha = value
        // Both garbage slots always share one alpha.
        for (s in garbageItems) {
            spineObject.setSlotColorTransform(s, floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
        }
    }

    inner class FishingSleepIdleState : AnimationAction("fishing_sleep_idle") {
        override fun execute() {
            // Plays the snore sound each time a sleep idle command executes, so once per reset
            // while the nap lasts.
            SoundManager.playSound(soundManager, "snore.ogg")
            super.execute()
        }

        override val name = "fishing_sleep_idle"
    }

    inner class StartFishingState : AnimationAction("fishing_start") {
        override fun execute() {
            moveDirection = 2
            super.execute()
        }

        override val name = "startFishing"
    }

    inner class StopFishingState : AnimationAction("fishing_finish") {
        override fun execute() {
            moveDirection = 2
            super.execute()
        }

        override fun update(dt: Float) {
            // Waits on track 0, then turns him to direction 1 for the walk to node 2 that follows.
            waitTrackThen(0, dt) {
                moveDirection = 1
            }
        }

        override val name = "stopFishing"
    }

    inner class FishingSuccessState : Command() {
        override fun execute() {
            eventBus.send(TypedScriptEvent("fishing_success"))
            val track = animationQueue.playTrack(0, "fishing_success", false, false)
            currentFish = fishTypes.random()
            // Only the first success of a golden-fish scene forces the gold fish; its track then
            // jumps ahead to 110/30 ≈ 3.67 s.
            if (fishType == "goldenFish" && !isGoldCaught) {
                currentFish = "gold_fish"
                isGoldCaught = true
                // The golden fish catch starts further into the animation
                checkNotNull(track).trackTime = 110 / 30f
            }
            spineObject.setAttachment("fish", currentFish)
            // Glare attachments are set only for the gold fish and cleared for any other.
            if (currentFish == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1f)
            setFishAlpha(-1f)
        }

        override fun finish() {
            super.finish()
            eventBus.setState("fishing_success")
        }

        override fun update(dt: Float) {
            if (currentFish == "gold_fish") {
                // At 293/30 ≈ 9.77 s of track 0 the glow switches from the fish and its glare to
                // the fish in the bucket and the bucket glare.
                val goldenFishTrackTime = 293 / 30f
                val entry = checkNotNull(spineActor.trackEntries()[0])
                // The wave of the scene's elapsed seconds becomes the tint alpha, so the golden
                // fish pulses.
                val pulse = Interpolator.wave(elapsedSeconds, 60f, 0.5f)
                // Lighting is applied to a copy, leaving the object's own transform untouched for
                // the ground glow below.
                val baseTransform = ColorTransform.copy(spineObject.requestColorTransform())
                LightingUtil.applyLighting(landscapeView.root, baseTransform, activeSet.getDistanceMeters(), "light")
                val colorTransform = ColorTransform.tint(baseTransform, Color2(1f, 1f, 1f, pulse))
                val t = entry.trackTime
                if (t < goldenFishTrackTime) {
                    val glareColorTransform = ColorTransform.tint(colorTransform, Color2(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", colorTransform, true)
                    spineObject.setSlotColorTransform("glare", glareColorTransform, true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
                } else {
                    // After the switch, the bucket glare alpha comes from the track time, the
                    // track duration and the switch time, scaled by 0.75.
                    val alpha = MathUtil.progress(t, entry.trackDuration, goldenFishTrackTime)
                    val glareColorTransform = ColorTransform.tint(colorTransform, Color2(1f, 1f, 1f, alpha * 0.75f))
                    spineObject.setSlotColorTransform("fish_in_bucket", colorTransform, true)
                    spineObject.setSlotColorTransform("glare", ColorTransform.fromAlpha(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", glareColorTransform, true)
                    setFishAlpha(-1f)
                }
                // No glow is added while the game is paused.
                if (!GameSpeed.paused) {
                    // Golden glow added on top of the ground lighting
                    val startGlowTime = 192 / 30f
                    // The glow envelope runs from 6.4 s to 449/30 ≈ 14.97 s of the track.
                    val endGlowTime = 449 / 30f
                    val intensity = MathUtil.envelope(startGlowTime, endGlowTime, t)
                    val groundTransform = spineObject.requestColorTransform()
                    val glow = Color2(1f, 0.9f, 0.3f, pulse * intensity * 0.5f)
                    LightingUtil.applyLighting(landscapeView.root, groundTransform, activeSet.getDistanceMeters(), "ground")

                    // Adds the glow colour times its alpha to red, green and blue; with pulse 1
                    // and intensity 1 the alpha is 0.5, adding 0.5, 0.45 and 0.15.
                    groundTransform[0] += glow.toArray()[0] * glow.toArray()[3]
                    groundTransform[1] += glow.toArray()[1] * glow.toArray()[3]
                    groundTransform[2] += glow.toArray()[2] * glow.toArray()[3]
                    spineObject.applyColorTransform()
                }
            } else {
                // For an ordinary fish, both glare slots and the bucket fish are hidden every
                // frame.
                spineObject.setSlotColorTransform("glare", ColorTransform.fromAlpha(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
            }
            waitTrack(0, dt)
        }

        override val name = "fishingSuccess"

        override fun describe(): String = name
    }

    inner class FishingFailState(private val animName: String) : AnimationAction(animName) {
        override fun execute() {
            super.execute()
            // The cola animation always shows cola; any other fail picks a random item from
            // failItems, which can also be cola.
            val item = if (animName == "fishing_fail_cola") "cola" else failItems.random()
            // Both garbage slots show the same item.
            for (s in garbageItems) {
                spineObject.setAttachment(s, item)
            }
            setBucketAlpha(1.0f)
            setBucketAlpha(-1.0f)
        }

        override val name = "fishingFail"
    }
}

/** [FishingScene.fishType] under the name VillageScript sets it by. */
fun FishingScene.setFishType(type: String?) {
    fishType = type
}
