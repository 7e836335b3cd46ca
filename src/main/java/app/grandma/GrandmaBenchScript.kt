/*
 * GrandmaBenchScript keeps grandma on the bench seat until rain or a time limit sends her home.
 * onStart either puts her straight on the seat or queues a home exit and a walk there. It then
 * queues "bench/start", subscribes to bus events, watches for grandpa within 100 units and posts a
 * sticky "grandma_bench" event, which onFinish removes. Each tick clears any loading task and
 * either queues the leave sequence or another idle. Idle actions send "interaction_request"; a
 * BenchScene answering 1 starts a shared sleep scene.
 */
package app.grandma

import app.cat.YawnCatBehavior
import app.cats.BenchSleepBehavior
import app.cats.BenchSleepScene
import app.cats.DualScriptBehavior
import app.command.Command
import app.command.CompleteAction
import app.command.Complete
import app.command.DelayAction
import app.command.SetModeCommand
import app.command.WalkTo
import app.grandpa.ArtistScene
import app.grandpa.BenchScene
import config.GameSpeed
import human.AnimCommands as HumanScript
import events.EventBus
import geom.Point
import human.HeadTurnHuman
import report.ErrorLog
import rs.core.p
import village.CharacterId
import village.ScriptSpineActor
import spine.actor.SpineActor

/**
 * stage is fixed per instance; only stage 0 makes onTick loop the idle animation and lets isIdle
 * report true.
 */
class GrandmaBenchScript(private val stage: Int) : GrandmaMood("grandma_bench"), EventBus.Listener {
    /**
     * Set by a "rain" event or after 180 seconds, and never reset in this class, so the leave path
     * stays chosen.
     */
    private var raining = false
    /**
     * Counts accepted BenchScene replies; idle actions stop sending requests once it reaches 2.
     */
    private var interactionCount = 0
    /**
     * Everything here passes isAnimationBlocked; element 0, "bench/start", is also the first
     * action onStart queues.
     */
    private val animationNames = arrayOf("bench/start", "bench/end", "bench/idle", *WAKE_UP_ANIMATIONS, "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")

    override fun isAnimationBlocked(baseAnim: String): Boolean {
        // These names and any "cat/pet..." animation are always allowed; everything else follows
        // GrandmaMood's rule.
        if (animationNames.contains(baseAnim) || baseAnim.startsWith("cat/pet")) return false
        return super.isAnimationBlocked(baseAnim)
    }

    /**
     * Idle means stage 0, no rain, no pending loading task, no pair scene playing her part (the
     * portrait, a petting) and sitting idle on the bench (not on her way there); interaction replies
     * send this as 1 or 0 via compareTo(false).
     */
    private fun isIdle(): Boolean {
        return stage == 0 && !raining && getLoadingTask() == null && injectedAi == null && spineActor.animationNames[0] == "bench/idle"
    }

    override fun requestFinish() {
        super.requestFinish()
        p("ScriptGrandmaBench.requestFinish()")
    }

    override fun onTick() {
        // In debug builds a missing grandma throws; otherwise the error is reported and she is
        // respawned so the tick can go on.
        if (!grandma.isShown()) {
            val ex = IllegalStateException("Grandma is not spawned unexpectedly")
            if (GameSpeed.debug) {
                throw ex
            } else {
                ErrorLog.report(ex)
                grandma.spawn()
            }
        }
        if (getLoadingTask() != null && getLoadingTask()!!.isFinished.not()) getLoadingTask()?.finish()
        setLoadingTask(null)
        // For example, at 181 elapsed seconds this latches raining and the tick queues the leave
        // sequence below.
        if (elapsedSeconds > 180) {
            raining = true
        }
        // Plays "bench/end", waits 2, completes, walks off, completes again; the return skips the
        // idle re-queue.
        if (raining) {
            enqueueCommand(BenchAction("bench/end"))
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(createLeaveCommand())
            enqueueCommand(Complete())
            return
        }
        // Stages other than 0 queue nothing here.
        if (stage == 0) {
            enqueueCommand(BenchAction("bench/idle"))
        }
    }

    fun handleGameEvent(event: EventBus.Event) {
        p("===${getActor().name}.onEvent(${event.name})")
        when (event.name) {
            "rain" -> {
                raining = true
                // Drops queued idles so nothing holds her on the bench before the next tick queues
                // the leave sequence.
                commandQueue.removeWhere { it is BenchAction && it.getActionName() == "bench/idle" }
                enqueueCommand(SetModeCommand("run"))
            }
            "beware_road", "dog_bark" -> {
                // checkNotNull throws if the event has no sender; the reaction aims her head at
                // the sender's actor.
                playReaction(checkNotNull(event.sender?.getActor()))
            }
            "interaction_response" -> {
                val scriptProxy = checkNotNull(event.sender)
                // Only a BenchScene answering 1 counts; nextInt(2) gives 0 for BenchSleepScene or
                // 1 for BenchSleepBehavior, both started in BOTH mode.
                if (scriptProxy is BenchScene && event.value == 1) {
                    interactionCount++
                    setLoadingTask(
                        when (scriptRandom.nextInt(2)) {
                            0 ->BenchSleepScene(scriptProxy, this, DualScriptBehavior.StartMode.BOTH)
                            else -> BenchSleepBehavior(scriptProxy, this, DualScriptBehavior.StartMode.BOTH)
                        }
                    )
                }
            }
            "interaction_request" -> {
                val scriptProxy = checkNotNull(event.sender)
                // The first matching branch replies: grandpa in an ArtistScene always gets 1,
                // while grandma's human script or a YawnCatBehavior gets 1 when idle and 0
                // otherwise; other senders get no reply.
                when {
                    scriptProxy.getActor() == getLandscape().getGrandpaActor() && getLandscape().getGrandpaActor().getScript() is ArtistScene -> eventBus.dispatch(EventBus.Event("interaction_response", this, 1))
                    scriptProxy is HumanScript && scriptProxy.getCharacterId() == CharacterId.GRANDMA -> eventBus.dispatch(EventBus.Event("interaction_response", this, isIdle().compareTo(false)))
                    scriptProxy is YawnCatBehavior -> eventBus.dispatch(EventBus.Event("interaction_response", this, isIdle().compareTo(false)))
                }
            }
            "appear" -> {
                val sender = checkNotNull(event.sender)
                // A tractor appearing makes her head follow it.
                if (sender.getActor().name == "tractor") getHuman().setHeadVariation(HeadTurnHuman.HeadMode.TARGET, sender.getActor())
            }
            "disappear" -> {
                val sender = checkNotNull(event.sender)
                // She goes back to random looks only if she was still watching that same tractor.
                if (sender.getActor().name == "tractor" && getHuman().getLookActor() == sender.getActor()) {
                    getHuman().setHeadVariation(HeadTurnHuman.HeadMode.RANDOM)
                }
            }
        }
    }

    private fun playReaction(actor: rs.lib.mp.gl.actor.Actor) {
        // The head turn happens only while track 0 shows "bench/start" or "bench/idle"; in other
        // poses the reaction is ignored.
        val useHeadTurn = listOf("bench/start", "bench/idle").contains(spineActor.animationNames[0])
        if (useHeadTurn) {
            getHuman().setHeadVariation(HeadTurnHuman.HeadMode.TARGET, actor, 8000)
        }
    }

    override fun onActorData(data: ScriptSpineActor.ApproachData) {
        // Fires for the "grandpa" approach entry registered in onStart at distance 100.
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "grandpa") {
            playReaction(actor)
        }
    }

    override fun onFinish() {
        p("ScriptGrandmaBench.doFinish()")
        // Undoes onStart's subscriptions and the sticky event.
        eventBus.unsubscribe(this)
        eventBus.removeSticky("grandma_bench")
    }

    override fun onEvent(event: Any) {
        // Every delivery is cast to EventBus.Event; any other type throws ClassCastException.
        handleGameEvent(event as EventBus.Event)
    }

    override fun onStart() {
        motionState.setEnabled(false)
        getExcludedActors().add(getLandscape().getGrandpaActor())
        setDirection2(1)
        // The target is the bench's seat x for this actor, at y 65.
        val seatX = getLandscape().getBench().seatX(getActor())
        val location = Point(seatX, 65f)
        p("ScriptGrandmaBench.doStart()")
        // Flag 1 skips the walk and places her at offset 34 on the seat; otherwise she leaves home
        // and walks there with the same offset.
        if (hasFlag(1)) {
            p("ScriptGrandmaBench.skip_intro")
            setPositionToOffset(34, location)
        } else {
            p("ScriptGrandmaBench.schedule-commands")

            // before-grandma-out-spawn
            scheduleCallback { p("ScriptGrandmaBench, before home-out-spawn") }

            enqueueHomeExit(2)

            // after-grandma-out-spawn
            scheduleCallback { p("ScriptGrandmaBench, after home-out-spawn") }

            WalkTo(34, WalkTo.Mode.MOVE_OFFSET_EXACT).apply {
                setTarget(location)
            }.also { enqueueCommand(it) }
        }
        // Queued after the walk, so "bench/start" only plays once she arrives.
        enqueueCommand(BenchAction(animationNames[0]))
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)
        addApproachData(ScriptSpineActor.ApproachData("grandpa", dist = 100f))
        eventBus.dispatch(EventBus.Event("grandma_bench", this, sticky = true))
    }

    override fun getWalkAnimation(walkAnim: String, h: Boolean): String? {
        // For "bench/start" and "bench/end" the walk animation is "rotation/0" when h is true and
        // none when it is false; other names use the parent's choice.
        return if (walkAnim != "bench/start" && walkAnim != "bench/end") {
            super.getWalkAnimation(walkAnim, h)
        } else if (h) {
            "rotation/0"
        } else {
            null
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving "bench/end" blends in 0.25, whatever comes next.
        if (cur == "bench/end") {
            return 0.25f
        }
        return super.getTransitionTime(cur, next)
    }

    /**
     * Plays one animation once on track 0; the queue can also find idle entries by getActionName.
     */
    inner class BenchAction(private val actionName: String) : Command() {
        override fun describe() = "action"

        override fun update(dt: Float) {
            // dt is in seconds and the script takes milliseconds: 0.0166 s becomes 16.6, truncated
            // to 16.
            this@GrandmaBenchScript.update((dt * 1000).toLong())
            checkTrackComplete(0, dt)
        }

        override fun execute() {
            animationQueue.setAnimation(0, actionName, false)
            // Each idle start asks nearby scripts to interact while fewer than 2 have been
            // accepted, sending flagsValue as the value.
            if (actionName == "bench/idle" && interactionCount < 2) {
                eventBus.dispatch(EventBus.Event("interaction_request", this@GrandmaBenchScript, flagsValue))
            }
        }

        fun getActionName(): String {
            return actionName
        }
    }

    companion object {
        /**
         * Spread into animationNames so these are never blocked.
         */
        val WAKE_UP_ANIMATIONS = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")

        /** Her four tries at waking grandpa on the bench (BenchSleepScene). */
        fun sleepAnimations(): Array<String> = WAKE_UP_ANIMATIONS
    }
}

/** Which human the script plays: grandma's scripts run on her. */
private fun HumanScript.getCharacterId(): CharacterId =
    if (actor is Grandma) CharacterId.GRANDMA else CharacterId.GRANDPA

/** The actor a script plays, as the landscape actor it is (ScriptSpineActor.spineActor). */
internal fun ScriptSpineActor.getActor(): SpineActor = spineActor
