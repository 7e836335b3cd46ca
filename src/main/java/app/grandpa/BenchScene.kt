/*
 * Runs grandpa's bench scene in one of four variants, picked by the constructor value: 0 sits,
 * idles and sometimes sleeps, 1 plays guitar, 2 plays balalaika, and 3 reads a book. onStart
 * queues the sit pose and the variant's start animation, subscribes to bus events and posts
 * "grandpa_bench". Each onReset then queues a fresh batch of commands until a time limit or rain
 * sets leaving; after that it queues the finish animation, the get-up and the return. The inner
 * command classes play the animations and sounds, and they share the music handle and the
 * bookFallen flag with the scene.
 */
package app.grandpa

import anim.AnimNames
import app.command.AnimationAction
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.SetModeCommand
import audio.SoundHandle
import dog.DogActor
import events.EventBus
import geom.Point
import human.HeadTurnHuman
import v4.RandomUtil
import rs.lib.mp.gl.actor.Actor
import script.ScreenHost
import spine.actor.AnimationSettings
import kotlin.random.Random
import village.ActorController
import village.Owner
import village.SceneContent
import village.ScriptSpineActor

class BenchScene(private val variant: Int) : GrandpaBaseAction(
    "grandpa_bench"
), EventBus.EventListener {
    /**
     * Starts true, so book_fall can only be posted during a BookFearState, whose execute sets it
     * to false.
     */
    private var bookFallen = true
    private var leaving = false
    /**
     * Looping instrument sound, shared by every repetition of the play animation; null until the
     * first guitar or balalaika loop runs.
     */
    private var music: SoundHandle? = null
    private val shadowLazy = lazy {
        Shadow()
    }

    /**
     * Finished means the Shadow content reports isComplete, not that the command queue has
     * emptied.
     */
    override fun isFinished(): Boolean {
        return getLayer().isDone()
    }

    override val landscapeRef: SceneContent get() {
        return shadowLazy.value
    }

    /**
     * Sleep, reading and sleep-reaction animations are refused here before the base rule is asked;
     * all other animations go to the base.
     */
    override fun isAnimationAllowed(animation: String): Boolean {
        if (BLOCKED_ANIMS.contains(animation)) return false
        return super.isAnimationAllowed(animation)
    }

    override fun onReset() {
        // Limit in elapsed seconds: 180 for every variant except the balalaika one (2), which gets
        // 30.
        var limit = 180f
        if (variant == 2) limit = 30f
        if (getElapsedSeconds() > limit) leaving = true
        // leaving is never reset, so once the limit passes or rain arrives, the next reset always
        // queues the exit sequence.
        if (leaving) {
            when (variant) {
                0 -> enqueueCommand(ActionState("bench/bench_sleep_finish"))
                1 -> enqueueCommand(ActionState("guitar/guitar_finish"))
                2 -> enqueueCommand(ActionState("balalayika/balalayka_finish"))
                3 -> enqueueCommand(ActionState("reading/book_finish"))
            }
            // Exit order: variant finish animation, get up, wait 2, complete the action, then the
            // return command and the final Complete.
            enqueueCommand(GetUpState())
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(createReturnCommand())
            enqueueCommand(Complete())
            return
        }
        when (variant) {
            0 -> {
                // Variant 0 odds: 20% a sleep sequence; otherwise 80% of the rest (64% overall) a
                // random idle and 16% the apple idle.
                if (Random.nextFloat() < 0.2f) {
                    queueSleepSequence()
                    return
                }

                val name: String
                name = if (Random.nextFloat() < 0.8f) {
                    RandomUtil.pick<String>(IDLE_ANIMS)
                } else {
                    "bench/bench_idle_apple"
                }

                enqueueCommand(ActionState(name))
            }

            1 -> {
                val name: String = if (Random.nextFloat() < 0.5f) "guitar/guitar" else "guitar/guitar2"
                val n = scriptRandom.nextInt(2, 5)
                // 0..n is inclusive, so the chosen loop plays n + 1 times; with n = 3 that is 4
                // repetitions.
                for (i in 0..n) {
                    enqueueCommand(ActionState(name))
                }
            }

            2 -> {
                val n = scriptRandom.nextInt(2, 5)
                for (i in 0..n) {
                    enqueueCommand(ActionState("balalayika/balalayka"))
                }
            }

            3 -> {
                val reps = scriptRandom.nextInt(7, 10)
                // Each round queues an idle and a page turn, then one extra by r: 0 a fear
                // reaction, 1 or 2 a surprise, 3 or 4 a second page turn, and any other value
                // nothing more.
                for (i in 0..reps) {
                    enqueueCommand(ActionState("reading/book_idle"))
                    enqueueCommand(BookLeafThroughState())
                    val r = scriptRandom.nextInt(16)
                    when (r) {
                        0 -> {
                            enqueueCommand(BookFearState())
                        }

                        3, 4 -> {
                            enqueueCommand(ActionState("reading/leaf_through"))
                        }

                        1, 2 -> {
                            enqueueCommand(BookSurpriseState())
                        }
                    }
                }
            }
        }
    }

    /**
     * Sleep runs as start, reps + 1 snore commands (inclusive loop), then the finish animation.
     */
    private fun queueSleepSequence() {
        enqueueCommand(ActionState("bench/bench_sleep_start"))
        val reps = scriptRandom.nextInt(8, 12)
        for (i in 0..reps) {
            enqueueCommand(SleepSnoreState())
        }
        enqueueCommand(ActionState("bench/bench_sleep_finish"))
    }

    /**
     * True while the current command is the sleep start or a snore; grandma's interaction request
     * is answered 1 only in this window.
     */
    private fun isSleepStarting(): Boolean {
        val command = getCommandQueue().current()
        return (command is ActionState && command.getActionName() == "bench/bench_sleep_start") || command is SleepSnoreState
    }

    private fun isIdleAllowed(): Boolean {
        return variant == 0 && !this.leaving && behavior == null
    }

    /**
     * Acts only while track 0 shows sleep start or sleep: he looks at the given actor for 8000,
     * the queue is cleared, and he wakes with the finish animation and the first idle three times.
     */
    private fun reactToGrandma(grandma: Actor) {
        val anims = listOf("bench/bench_sleep_start", "bench/bench_sleep")
        if (anims.contains(getSpineActor().getAnimationNames()[0])) {
            getHeadTurn().setHeadVariation(
                HeadTurnHuman.HeadMode.TARGET,
                grandma,
                8000
            )
            getCommandQueue().cancelAll()
            enqueueCommand(ActionState("bench/bench_sleep_finish"))
            enqueueCommand(ActionState(IDLE_ANIMS[0]))
            enqueueCommand(ActionState(IDLE_ANIMS[0]))
            enqueueCommand(ActionState(IDLE_ANIMS[0]))
        }
    }

    override fun onApproach(approach: ScriptSpineActor.ApproachData) {
        // Approach data is registered only for "grandma" in onStart, but the name is still checked
        // before reacting.
        val actor = checkNotNull(approach.getCachedActor())
        if (actor.getName() == "grandma") {
            reactToGrandma(actor)
        }
    }

    /**
     * Stops the loop, clears the posted music_play and grandpa_bench tasks and unsubscribes,
     * mirroring what onStart and ActionState set up.
     */
    override fun onDispose() {
        if (this.music != null) {
            music!!.stop()
        }
        super.onDispose()
        eventBus.removeEvents("music_play")
        eventBus.removeEvents("grandpa_bench")
        eventBus.unsubscribe(this)
    }

    fun handleEvent(event: EventBus.Event) {
        val name = event.getName()
        // Each branch returns, so one event triggers at most one reaction.
        when (name) {
            "disappear" -> {
                val info = checkNotNull(event.getSender())
                if (info.getActor().getName() == "tractor") {
                    // Head goes back to random only if he was still looking at this tractor, so a
                    // look aimed elsewhere is kept.
                    if (getHeadTurn().getLookActor() == info.getActor()) {
                        getHeadTurn().setHeadVariation(HeadTurnHuman.HeadMode.RANDOM)
                    }
                }
                return
            }

            "appear" -> {
                val info = checkNotNull(event.getSender())
                if (info.getActor().getName() == "tractor") {
                    getHeadTurn().setHeadVariation(HeadTurnHuman.HeadMode.TARGET, info.getActor())
                }
                return
            }

            "beware_road", "dog_bark" -> {
                // Road warnings and dog barks reuse the grandma wake-up, so they wake him only
                // while he is asleep.
                val sender = checkNotNull(event.getSender()?.getActor())
                reactToGrandma(sender)
                return
            }

            "rain" -> {
                this.leaving = true
                // Seated commands are dropped so the run mode takes effect; leaving makes the next
                // reset queue the exit.
                getCommandQueue().removeIf { c: Command -> isSitAnim(c) }
                enqueueCommand(SetModeCommand("run"))
                return
            }

            "interaction_request" -> {
                val sender = checkNotNull(event.getSender())

                if (sender.getActor() == getSceneFactory().getGrandma()) {
                    // Grandma gets 1 only when she is ready and grandpa is in the sleep start or
                    // snoring.
                    val isAvailable = getSceneFactory().getGrandma().isReady() && this.isSleepStarting()
                    val response = EventBus.Event(
                        "interaction_response",
                        this,
                        if (isAvailable) 1 else 0
                    )
                    eventBus.post(response)
                    return
                }

                val dog = sender.getActor()

                if (dog == getSceneFactory().getDog()) {
                    // The dog gets an answer only when it belongs to grandpa, and 1 only in the
                    // bench variant before leaving and with no partner scene running.
                    if (dog is DogActor && dog.getOwner() == Owner.GRANDPA) {
                        val isAvailable = this.isIdleAllowed()
                        val response = EventBus.Event(
                            "interaction_response",
                            this,
                            if (isAvailable) 1 else 0
                        )
                        eventBus.post(response)
                    }
                }
                return
            }
        }
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventBus.Event)
    }

    /**
     * Setup order: motion off, grandma ignored, facing set, sit queued before the variant's start
     * animation, then listeners, the grandma approach (100) and the started event.
     */
    override fun onStart() {
        getMotionState().setEnabled(false)
        getIgnoredActors().add(getSceneFactory().getGrandma())
        setDirection2(1)
        enqueueCommand(SitState())
        when (variant) {
            1 -> enqueueCommand(ActionState("guitar/guitar_start"))
            2 -> enqueueCommand(ActionState("balalayika/balalayka_start"))
            3 -> enqueueCommand(ActionState("reading/book_start"))
        }
        eventBus.addListener("rain", this)
        eventBus.addListener("appear", this)
        eventBus.addListener("disappear", this)
        eventBus.addListener("dog_bark", this)
        eventBus.addListener("beware_road", this)
        eventBus.addListener("interaction_request", this)
        addApproachData(ScriptSpineActor.ApproachData("grandma", null, 100.0f, 0, false))
        val startedEvent = EventBus.Event("grandpa_bench", this, 0, true, false)
        eventBus.post(startedEvent)
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        // The loop lasts as long as the instrument's music_play does.
        if (this.music != null && !eventBus.hasTask("music_play")) {
            // Stops the loop once no music_play task remains on the bus.
            soundManager.stopSound(music!!)
        }
    }

    // While sitting, the bench pose only turns via the "rotation/0" animation.
    override fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? {
        return if (walkAnim == "bench/bench_sit") (if (rotate) "rotation/0" else null) else super.getRotationAnimation(walkAnim, rotate)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Repeating the sit pose blends in 0.1, the apple idle cuts in with no blend, and other
        // pairs use the base duration.
        if (cur == next && cur == "bench/bench_sit") {
            return 0.1f
        }
        if (next == "bench/bench_idle_apple") {
            return 0.0f
        }
        return super.getMixDuration(cur, next)
    }

    inner class ActionState(private val actionName: String) : Command() {
        private val description: String

        init {
            this.description = "action(" + this.actionName + ")"
        }

        fun getActionName(): String {
            return this.actionName
        }

        override fun describe(): String {
            return this.description
        }

        override fun update(dt: Float) {
            tick(0, dt)
            advanceTime(dt)
        }

        override fun execute() {
            // Instrument start animations post music_play, the task whose presence onTick checks
            // to keep the loop alive.
            if (this.actionName == "balalayika/balalayka_start" || this.actionName == "guitar/guitar_start") {
                val playEvent = EventBus.Event("music_play", this@BenchScene, 0, true, false)
                eventBus.post(playEvent)
            }

            // A single music loop is shared by all repetitions of the instrument animation.
            if (music == null && (this.actionName == "guitar/guitar" || this.actionName == "guitar/guitar2")) {
                music = soundManager.playSound("village_guitar_loop.ogg", true)
            } else if (music == null && this.actionName == "balalayika/balalayka") {
                music = soundManager.playSound("balalaika.ogg", true)
            } else if (this.actionName == "guitar/guitar_finish" || this.actionName == "balalayika/balalayka_finish") {
                eventBus.removeEvents("music_play")
                if (music != null) {
                    music!!.stop()
                }
            }

            // Every action plays on track 0, not looping, whatever sound branch ran.
            getAnimationQueue().playAnimation(0, this.actionName, false)
        }
    }

    inner class BookFearState : Command() {
        private val label = "bookFear"

        override fun describe(): String {
            return this.label
        }

        /**
         * Posts book_fall once per fear reaction: after it fires, bookFallen stays true until the
         * next execute.
         */
        override fun update(dt: Float) {
            val track = getSpineActor().getTrackEntries()[0]
            if (!bookFallen && track != null) {
                // frame 121 of the animation at 30 fps
                if (track.getTrackTime() >= 121 / 30.0f) {
                    bookFallen = true
                    val fallEvent = EventBus.Event("book_fall", this@BenchScene)
                    eventBus.post(fallEvent)
                }
            }

            tick(0, dt)
            advanceTime(dt)

            val grandpa = getActor()
            // World Z is his seat's depth plus 1, keeping grandpa's depth tied to his place on
            // the bench during the reaction.
            val seatZ = SceneContent.findWorldZ(this@BenchScene, landscapeRef)
            val worldZ = seatZ + 1.0f
            grandpa.setWorldZ(worldZ)
        }

        override fun execute() {
            bookFallen = false
            getAnimationQueue().playAnimation(0, "reading/reaction_fear", false)
        }
    }

    inner class BookLeafThroughState : Command() {
        private val label = "bookLeafThrough"

        override fun describe(): String {
            return this.label
        }

        override fun update(dt: Float) {
            tick(0, dt)
        }

        override fun execute() {
            // The pick is from a single name, so the sound is always leaf_through1.ogg, delayed
            // 1200 ms to follow the page-turn animation.
            val sound = RandomUtil.pick<String>(arrayOf("leaf_through1"))

            soundManager.playSoundDelayed(1200L, sound + ".ogg")
            getAnimationQueue().playAnimation(0, "reading/leaf_through", false)
        }
    }

    inner class BookSurpriseState : Command() {
        private val label = "bookSurprise"

        override fun describe(): String {
            return this.label
        }

        override fun update(dt: Float) {
            tick(0, dt)
        }

        override fun execute() {
            // One of two voice lines from the "ru/" folder plays alongside the surprise reaction.
            val sound = RandomUtil.pick<String>(arrayOf("nu_i_nu", "yo_mayo"))
            soundManager.playSound("ru/" + sound + ".ogg")
            getAnimationQueue().playAnimation(0, "reading/reaction_surprise", false)
        }
    }

    inner class GetUpState : Command() {
        private val label = "getup"

        override fun describe(): String {
            return this.label
        }

        override fun update(delta: Float) {
            tick(0, delta)
            advanceTime(delta)
        }

        override fun execute() {
            // Getting up sets the bench sit animation through AnimationSettings instead of
            // playAnimation.
            getAnimationQueue().setAnimation(0, AnimationSettings("bench/bench_sit", false, false, true))
        }
    }

    inner class SleepSnoreState : AnimationAction("bench/bench_sleep") {
        private val animation = "bench/bench_sleep"

        override fun describe(): String {
            return this.animation
        }

        override fun execute() {
            // Each snore repetition plays the sound before the base animation starts, so a sleep
            // of n repetitions snores n times.
            soundManager.playSound("snore.ogg")
            super.execute()
        }
    }

    inner class SitState : Command() {
        private val label = "sit"

        override fun describe(): String {
            return this.label
        }

        override fun update(delta: Float) {
            tick(0, delta)
            advanceTime(delta)
        }

        override fun execute() {
            getAnimationQueue().playAnimation(0, "bench/bench_sit", false)
        }
    }

    /**
     * Placed on layer 34 at the x from the bench controller for grandpa's actor and a y offset of
     * 65.
     */
    private inner class Shadow : ActorController() {
        init {
            setLayerIndex(34)
            setOffset(Point(this@BenchScene.getSceneFactory().getBenchController().computeX(this@BenchScene.getActor()), 65f))
            setAlignment(1)
        }

        /**
         * Reports the scene itself as the screen host.
         */
        override fun getScreenHost(): ScreenHost {
            return this@BenchScene
        }
    }

    private fun addApproachData(data: ScriptSpineActor.ApproachData) = addApproach(data)

    companion object {
        // Seated idle names; the code reads indexes 0 to 2, so the sequence must yield at least
        // three.
        private val IDLE_ANIMS =
            AnimNames.sequence("bench/idle_", 3, 1)
        val SLEEP_REACTIONS = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )

        /** His four reactions to grandma waking him on the bench (BenchSleepScene). */
        fun sleepAnimations(): Array<String> = SLEEP_REACTIONS
        // Animations counted as seated: rain removes queued ActionStates whose name is listed
        // here.
        private val SIT_ANIMS = arrayOf(
            "bench/bench_sit",
            IDLE_ANIMS[0],
            IDLE_ANIMS[1],
            IDLE_ANIMS[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )
        // Animations the scene refuses in isAnimationAllowed; the sleep reactions are spread in at
        // the end.
        private val BLOCKED_ANIMS = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            *SLEEP_REACTIONS
        )

        // Only ActionState commands can match; snore, book and get-up commands are never removed
        // by rain.
        private fun isSitAnim(command: Command): Boolean {
            if (command is ActionState) {
                val action = command
                return SIT_ANIMS.contains(action.getActionName())
            }
            return false
        }
    }

    /** The scene's content: the shadow under the bench on layer 34, complete once the scene ran there. */
    private fun getLayer(): ActorController = shadowLazy.value
}

/**
 * Passes the approach's cachedActor through, which may be null; onApproach requires it to be set.
 */
private fun ScriptSpineActor.ApproachData.getCachedActor(): spine.actor.SpineActor? = cachedActor

/** A script's actor (BenchScene's own, and the scripts that send it events). */
private fun ScriptSpineActor.getActor(): Actor = actor

/** The content has run its scene to the end. */
private fun ActorController.isDone(): Boolean = isComplete()
