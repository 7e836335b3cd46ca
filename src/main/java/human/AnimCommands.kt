package human

import app.command.Command
import spine.actor.AnimationSettings
import spine.actor.SpineActor
import geom.Point
import rs.lib.mp.spine.SpineTrackEntry
import village.ActivityResult
import village.ScriptSpineActor

/**
 * Script of a human actor (HeadTurnHuman), seen from the actor as "ScriptHuman": the base of the
 * grandpa and grandma scenes.
 *
 * Lifecycle, in this order: doInit (ScriptSpineActor), doStart, then [run] calls the start hooks
 * (see [run]: [onLoad] ... [onStart] ... [setup], [onSetup], [addInitialBehaviors] ...). Every tick
 * calls onTick(delta), [onUpdate], [update] and [updateAlpha]; whenever the command queue has run
 * dry (and no partner AI is injected) the refill hooks run, [onTick] and [onReset] first, which by default hands
 * over to [enqueueActions], [scheduleActions], [queueSequence], [doThink], [addBehaviors] and
 * [fillQueue]; a queue still empty after that, or a refill past [setLoopCount], finishes the
 * script. On finish: [onFinish], [onEnd], [onExit], [onRelease], [release], [onDetach],
 * [onDispose], [dispose].
 *
 * The animation choices are chains of open functions, so an override of any name and its
 * super call both work: blend time [getTransitionTime] -> [getMixDuration]; turn clips
 * [getTransitions] -> [getTransitionAnimations] -> [getTurnAnimations]; speed [getTimeScale] ->
 * [getRotationRate] -> [getAnimScale] (these three chains are declared in ScriptSpineActor); the rotation clip of a base clip [getWalkAnimation] -> ... -> [getHeadAnimation];
 * the head-turn filter [supportsHead] -> [supportsHeadTurn] -> ... -> [shouldPlayBase].
 *
 * Told of the events of the subscriptions the script makes on eventBus (EventHandler.onEvent).
 */
abstract class AnimCommands(id: String) : ScriptSpineActor(id), events.EventHandler {

    /**
     * Starts at 2, the door node, where Prepare and StartCommand also put the actor.
     */
    private var currentNode = 2
    private var repeat = false
    /**
     * A loopCount of 0 means no limit; refills counts the refills made so far and is never reset
     * here.
     */
    private var loopCount = 0
    private var refills = 0

    /** Whether its onStart ran before it started (it came with its first steps queued). */
    private var startedBefore = false

    // The typed views of the actor.
    @get:JvmName("humanValue")
    val human: HeadTurnHuman
        get() = actor as HeadTurnHuman

    fun getHuman(): HeadTurnHuman = human

    @get:JvmName("headTurnValue")
    val headTurn: HeadTurnHuman
        get() = human

    fun getHeadTurn(): HeadTurnHuman = human

    fun handItems(): HeadTurnHuman = human

    fun getAnimator(): SpineActor = spineActor

    /** True while the script runs on a loaded skeleton; head turns wait for it. */
    val ready: Boolean
        get() = isPlaying && spineObject.isLoaded()

    /** Duration of the main track's current clip, seconds; 0 without one. */
    val trackDuration: Float
        get() = spineActor.trackEntries[0]?.trackDuration ?: 0f

    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    fun getSpeedFactor(): Float = speedFactor

    /** The walk-graph node the actor stands at; a human starts at the house door, node 2. */
    fun getCurrentNode(): Int = currentNode

    fun setCurrentNode(node: Int) {
        currentNode = node
    }

    /** Walks on the next routes with the walk gait. */
    fun prepareWalk() {
        setWalkAnimation()
    }

    /** Runs the first queued command now instead of on the next tick. */
    fun startImmediately() {
        // The command runs within this call rather than on the next tick.
        commandQueue.processNext()
    }

    /** With repeat the script refills its queue without end, whatever [setLoopCount] says. */
    fun setRepeat(value: Boolean) {
        // Checked before loopCount in refill, so repeat wins over any limit.
        repeat = value
    }

    /** Ends the script after [count] refills of its queue (0: no limit). */
    fun setLoopCount(count: Int) {
        loopCount = count
    }

    fun getPosition(): Point = worldPosition

    /** A world XZ point in screen space, where the head looks. */
    fun toLocal(point: Point): Point = toImageSpace(point)

    // Lifecycle hooks.

    open fun onLoad() {
    }

    open fun loadActors() {
    }

    open fun buildActor() {
    }

    open fun buildScript() {
    }

    open fun onShow() {
    }

    open fun onAttach() {
    }

    open fun subscribeEvents() {
    }

    open fun runScript() {
    }

    open fun createSnowman() {
    }

    open fun runPanScript() {
    }

    open fun onPostActivate() {
    }

    /** The scene's motion starts (last of the start hooks). */
    open fun onResume() {
    }

    open fun onAppearing() {
    }

    open fun onStart() {
    }

    open fun onEnter() {
    }

    open fun setup() {
    }

    open fun onSetup() {
    }

    open fun addInitialBehaviors() {
    }

    open fun createScene() {
    }

    open fun onTick() {
    }

    open fun onTick(delta: Long) {
    }

    open fun onUpdate(delta: Long) {
    }

    open fun update(delta: Long) {
    }

    /** Per tick, with the script's elapsed game time. */
    open fun updateAlpha(elapsedMillis: Long) {
    }

    /** A new command became current. */
    open fun resetAttachments(cmd: Command) {
    }

    /** A watched actor came within its approach distance. */
    open fun onActorData(data: ApproachData) {
    }

    open fun onReset() {
        // The default chain ends in fillQueue, which queues nothing; an override anywhere along it
        // cuts off the later links unless it calls super.
        enqueueActions()
    }

    open fun enqueueActions() {
        scheduleActions()
    }

    open fun scheduleActions() {
        queueSequence()
    }

    open fun queueSequence() {
        doThink()
    }

    open fun doThink() {
        addBehaviors()
    }

    open fun addBehaviors() {
        fillQueue()
    }

    open fun fillQueue() {
    }

    open fun onFinish() {
    }

    open fun onEnd() {
    }

    open fun onExit() {
    }

    open fun onRelease() {
    }

    open fun onDispose() {
    }

    open fun release() {
    }

    open fun onDetach() {
    }

    open fun dispose() {
    }

    // Availability, asked before the script is picked.

    open fun isAvailable(): Boolean = canRunNow()

    open fun canRunNow(): Boolean = canRun()

    open fun canRun(): Boolean = canStart()

    open fun canStart(): Boolean = isAllowed()

    /**
     * Every availability hook above ends here by default, so a script is available unless an
     * override says otherwise.
     */
    open fun isAllowed(): Boolean = true

    // Activity requests.

    override fun handleActivity(activityId: String): ActivityResult = checkActivity(activityId)

    open fun checkActivity(activityId: String): ActivityResult = rejectActivity(activityId)

    /**
     * By default every activity request is passed on; a script overrides checkActivity to take one
     * up.
     */
    open fun rejectActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun doInit() {
        // The wander runs its pick's onStart before it runs the pick (chooseNextActivity): run() does
        // not run it a second time.
        startedBefore = !commandQueue.isEmpty()
        // Read before super.doInit, on the queue exactly as the pick left it.
        super.doInit()
    }

    override fun run() {
        // The base run comes first; the hooks below then always run in this fixed order.
        super.run()
        onLoad()
        loadActors()
        buildActor()
        onAppearing()
        onShow()
        onAttach()
        subscribeEvents()
        // Skipped when the wander already ran onStart, so its steps are not queued twice.
        if (!startedBefore) onStart()
        runScript()
        createSnowman()
        runPanScript()
        onEnter()
        setup()
        // The scene's own steps follow the ones setup queues (the swimming scene's way to the pond).
        buildScript()
        onSetup()
        addInitialBehaviors()
        createScene()
        onResume()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        // If the base tick finished the script, none of the per-tick hooks run.
        if (finished) return
        onTick(delta)
        onUpdate(delta)
        update(delta)
        // Given the script's elapsed time, not this tick's delta.
        updateAlpha(elapsedMillis)
        // finished is checked again because one of the hooks above may have finished the script.
        if (!finished && injectedAi == null && commandQueue.isEmpty()) {
            refill()
        }
    }

    private fun refill() {
        // With a loopCount of 3, three refills run and the fourth attempt finishes the script
        // instead.
        if (!repeat && loopCount > 0 && refills >= loopCount) {
            finish()
            return
        }
        // Counted before the hooks run, so a refill that queues nothing still counts.
        refills++
        // The scene scripts' no-argument onTick (and the snowball bodies' onPostActivate) queue their
        // next steps, as an animal script's onTick does.
        onTick()
        onPostActivate()
        onReset()
        // A scene body with nothing to do while its actor is in the interaction waits there for its
        // partner (the pair scene then drives it); otherwise an empty refill ends the script.
        val waitsInInteraction = parent is actors.DefaultScriptSpineActor && spineActor.activity != null
        if (commandQueue.isEmpty() && !finished && !waitsInInteraction) {
            finish()
        }
    }

    override fun doFinish() {
        // The base finish comes first, then the end hooks in fixed order.
        super.doFinish()
        onFinish()
        onEnd()
        onExit()
        onRelease()
        release()
        onDetach()
        onDispose()
        dispose()
    }

    override fun setState(command: Command) {
        // On each new command, resetAttachments runs before onStateChanged.
        super.setState(command)
        resetAttachments(command)
        onStateChanged(command)
    }

    /** [v] became the current command. */
    open fun onStateChanged(command: Command) {
    }

    /** Asked to end: the queue ends after the current command (ScriptSpineActor.stop). */
    open fun requestFinish() {
    }

    override fun stop() {
        // requestFinish is always told before the base stop runs.
        requestFinish()
        super.stop()
    }

    override fun onApproach(data: ApproachData) {
        super.onApproach(data)
        onActorData(data)
    }

    // The walk clip for a heading.

    override fun getWalkAnimation(angleByStation: Float, seasonStation: Boolean): String =
        getAnimationSet(angleByStation, seasonStation)

    /**
     * Calls the base version directly; calling getWalkAnimation here would loop back into the
     * override above.
     */
    open fun getAnimationSet(progress: Float, flag: Boolean): String = super.getWalkAnimation(progress, flag)

    // Blend time, clip speed and the turn clips' chain are ScriptSpineActor's; humans play turns.

    override fun turnAnimations(cur: String, next: String): Array<String>? = getTransitions(cur, next)

    // The clips the script knows as locomotion clips.

    override fun getAnimationNames(): Set<String> = getKnownAnimations()

    /**
     * Calls the base version directly, for the same reason as getAnimationSet.
     */
    open fun getKnownAnimations(): Set<String> = super.getAnimationNames()

    /**
     * The clip of a child track (index 0: rotation track 1, index 1: hand track 2) that goes with
     * the main clip [name]; "" for none.
     */
    fun getChildAnimation(name: String, index: Int): String {
        if (index == 0) {
            // Index 0 asks the rotation chain; any other index asks getHandTrack; null becomes "".
            return getWalkAnimation(name, canRotate(name)) ?: ""
        }
        return getHandTrack(name, index) ?: ""
    }

    /**
     * By default every main clip may get a rotation clip.
     */
    open fun canRotate(baseAnim: String): Boolean = true

    open fun getHandTrack(baseAnim: String, i: Int): String? = null

    // The rotation clip for a main clip: null or "" for none.

    open fun getWalkAnimation(walkAnim: String, z: Boolean): String? = mapWalkAnim(walkAnim, z)

    open fun mapWalkAnim(walkAnim: String, dir: Boolean): String? = resolveWalkAnim(walkAnim, dir)

    open fun resolveWalkAnim(walkAnim: String, focus: Boolean): String? = getRotationAnimation(walkAnim, focus)

    open fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? = getTurnAnimation(walkAnim, rotate)

    open fun getTurnAnimation(walkAnim: String, z: Boolean): String? = getSitAnim(walkAnim, z)

    /**
     * Turns "" into null, so callers of this chain see null for no rotation clip.
     */
    open fun getSitAnim(walkAnim: String, sit: Boolean): String? = getRotationAnim(walkAnim, sit).ifEmpty { null }

    open fun getRotationAnim(walkAnim: String, default: Boolean): String = getHeadAnimation(walkAnim, default)

    /**
     * A locomotion clip "walk/<angle>" turns the body with "rotation/<angle>" when the skeleton has
     * it, else "rotation/0"; other clips have no rotation clip.
     */
    open fun getHeadAnimation(walkAnim: String, animHorizontal: Boolean): String {
        // For example, with base animation "walk", "walk/45" maps to "rotation/45" when the
        // skeleton has it, else to "rotation/0"; "idle" maps to "".
        if (!animHorizontal) return ""
        val group = spineActor.baseAnimation + "/"
        if (!walkAnim.startsWith(group)) return ""
        val rotation = "rotation/" + walkAnim.removePrefix(group)
        return if (spineObject.state.hasAnimation(rotation)) rotation else "rotation/0"
    }

    // Whether head turns play over a main clip.

    fun supportsHead(baseAnim: String): Boolean = supportsHeadTurn(baseAnim)

    /**
     * Every link defaults to the next and the last returns true; whatever a link's name says, a
     * true result lets the head turns play.
     */
    open fun supportsHeadTurn(baseAnim: String): Boolean = isAnimationAllowed(baseAnim)

    open fun isAnimationAllowed(animation: String): Boolean = isBaseAnimAllowed(animation)

    open fun isBaseAnimAllowed(baseAnim: String): Boolean = supportsBaseAnim(baseAnim)

    open fun supportsBaseAnim(baseAnim: String): Boolean = acceptsBaseAnim(baseAnim)

    open fun acceptsBaseAnim(baseAnim: String): Boolean = isAnimationBlocked(baseAnim)

    open fun isAnimationBlocked(baseAnim: String): Boolean = isExcludedAnim(baseAnim)

    open fun isExcludedAnim(baseAnim: String): Boolean = shouldSkipBaseAnim(baseAnim)

    open fun shouldSkipBaseAnim(baseAnim: String): Boolean = isBaseAnimOverridden(baseAnim)

    open fun isBaseAnimOverridden(baseAnim: String): Boolean = isWalkBaseAnim(baseAnim)

    open fun isWalkBaseAnim(baseAnim: String): Boolean = canInterrupt(baseAnim)

    open fun canInterrupt(baseAnim: String): Boolean = shouldPlayBase(baseAnim)

    open fun shouldPlayBase(baseAnim: String): Boolean = true

    // Head turns.

    /** Seconds a head pose is held before the next turn: 2 to 5 s at random. */
    fun getAnimationDelay(headAnim: String): Float = getHeadAnimationInterval(headAnim)

    /**
     * For example, nextFloat 0.5 gives 2 + 1.5 = 3.5 s.
     */
    open fun getHeadAnimationInterval(headAnim: String): Float = 2f + random.nextFloat() * 3f

    /** The clip group of [name] ("walk" of "walk/0"), null for a clip without a group. */
    fun getBaseName(name: String): String? {
        val i = name.indexOf('/')
        // Only the first slash counts: "a/b/c" gives "a".
        return if (i < 0) null else name.substring(0, i)
    }

    /** Heading of a locomotion clip in degrees: 0, 45 or 90. */
    fun getWalkAngle(name: String): Int = when {
        // 90 is tested before 45, so a name holding both gives 90; any other name, such as
        // "walk/30", gives 0.
        name.contains("90") -> 90
        name.contains("45") -> 45
        else -> 0
    }

    /** The clip turning the actor round from [base], toward the left side when [toLeft]. */
    fun getFlipAnimation(base: String, toLeft: Boolean): String? {
        // For example, "walk" turning toward the left gives "walk_flip_left".
        if (base.isEmpty()) return null
        return base + "_flip_" + if (toLeft) "left" else "right"
    }

    /**
     * Plays [flip] on the main track; when it completes the actor faces the other way, [next]
     * follows and [onDone] is told.
     */
    fun playFlip(flip: String, next: String, toLeft: Boolean, onDone: () -> Unit) {
        val entry = getAnimationQueue().play(0, AnimationSettings(flip, false))
        // Swaps the facing: direction 1 becomes 2, and any other direction becomes 1.
        val turn = {
            setDirection2(if (spineActor.direction == 1) 2 else 1)
            getAnimationQueue().play(0, AnimationSettings(next, true, false, false, 0f, 0f))
            onDone()
        }
        // With no entry the turn runs at once, so the new facing, the next clip and onDone still
        // happen.
        if (entry == null) turn() else entry.runOnComplete(turn)
    }

    // Appearance and home.

    /** Plays [animation] of the arena's prop spine named [name] at [speed]. */
    fun playSpineAnimation(name: String, animation: String, speed: Float) {
        for (child in container.children) {
            // Non-spine children are skipped, and every prop with that name plays, not only the
            // first.
            val prop = child as? SpineActor ?: continue
            if (prop.name != name) continue
            prop.spineObject.setAnimation(0, animation, false).timeScale = speed
        }
    }

    /** Back to the actor's own skin and activity. */
    fun resetAppearance() {
        spineActor.resetAppearance()
    }

    /**
     * The clips of leaving home in variant [index] (1: carrying something): the human's and the
     * door's; by default the actor's own choice (HeadTurnHuman.getVariantData).
     */
    open fun getHomeOutAnimations(index: Int): Pair<String, String> = getHomeExitAnimation(index)

    open fun getHomeExitAnimation(i: Int): Pair<String, String> = getExitSequence(i)

    /**
     * The actor's pair for the variant, else the plain home_out / open_home_out pair.
     */
    open fun getExitSequence(index: Int): Pair<String, String> =
        human.getVariantData(index) ?: Pair("home_out", "open_home_out")

    /** Queues coming out of the house door, variant [variant]. */
    fun leaveHome(variant: Int) {
        // Only queued here; the actor moves when the command runs.
        enqueueCommand(Prepare(variant))
    }

    fun enqueueHomeExit(variant: Int) = leaveHome(variant)

    fun walkOutOfHome() = leaveHome(0)

    /** The command that takes the actor back into the house: the actor's own entry. */
    fun createExitCommand(): HeadState = human.getHeadState()

    /**
     * Each of these names gives the same command as createExitCommand.
     */
    fun createEndAction(): HeadState = createExitCommand()

    fun createLeaveCommand(): HeadState = createExitCommand()

    fun exitCommand(): HeadState = createExitCommand()

    fun createEndCommand(): HeadState = createExitCommand()

    fun createReturnCommand(): HeadState = createExitCommand()

    fun createGoHomeCommand(): HeadState = createExitCommand()

    fun createEnterHomeCommand(): HeadState = createExitCommand()

    fun buildCompleteCommand(): HeadState = createExitCommand()

    /**
     * With no duration the idle plays one pass of its clip.
     */
    fun createIdleAnimation(): Idle = Idle()

    /** Comes out of the house: what a scene that walks to its spot from home queues first (the digging's detour twice, as the mowing's prepare). */
    fun enqueueIdle() = walkOutOfHome()

    fun playIdle() = enqueueIdle()

    // Commands of human scripts. Each reaches its script through location.

    /**
     * Plays [name] on the main track ([tracks] "all": with its child tracks). A looping clip is
     * left playing and the command ends at once; otherwise it ends with the clip.
     */
    class PlayAnimation(private val clip: String, private val tracks: String, private val loop: Boolean = false) : Command() {
        override fun describe(): String = "playAnimation $clip"

        override fun execute() {
            location.spineActor.isVisible = true
            location.getAnimationQueue().play(0, AnimationSettings(clip, loop))
            // A looping clip never completes, so the command ends now instead of waiting on track
            // 0.
            if (loop) finish()
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /** Turns the actor to face [direction] (1 left, 2 right), through a flip clip when it has one. */
    class Delay(private val direction: Int) : Command() {
        override fun describe(): String = "turn $direction"

        override fun execute() {
            val actor = location.spineActor
            // Already facing that way: nothing plays.
            if (actor.direction == direction) {
                finish()
                return
            }
            val human = actor as? HeadTurnHuman
            // With no human or no main clip to flip from, the actor turns at once.
            if (human == null || actor.animationNames[0].isEmpty()) {
                location.setDirection2(direction)
                finish()
                return
            }
            // Finishes in the callback, so the command lasts as long as the flip.
            human.flipDirection(direction == 1, actor.animationNames[0]) {
                location.setDirection2(direction)
                finish()
            }
        }
    }

    /**
     * Comes out of the house in variant [variant] (see getHomeOutAnimations): the actor shows at
     * the door (node 2), facing out (direction 2), and plays its home-out clip; the door plays its
     * own. Run by a scene content's script (DefaultScriptSpineActor), it plays the human's own clips.
     */
    class Prepare(private val variant: Int = 0) : Command() {
        override fun describe(): String = "homeOut"

        override fun execute() {
            val script = location
            // Position, node and facing are set before the clip starts, so it plays from the door,
            // facing out.
            script.setPositionToNode(2)
            (script as? AnimCommands)?.setCurrentNode(2)
            script.setDirection2(2)
            // The variant's clips may turn the actor themselves (GrandpaWellScene faces 1).
            val pair = (script as? AnimCommands)?.getHomeOutAnimations(variant) ?: checkNotNull((script.spineActor as HeadTurnHuman).getVariantData(variant))
            script.spineActor.isVisible = true
            script.spineActor.shown = true
            val entry = script.getAnimationQueue().play(0, AnimationSettings(pair.first, false))
            val door = script.arena.doorController.playTrack(pair.second, script.defaultSpeed)
            // Paired only when both tracks started, so trackPairs never holds half a pair.
            if (entry != null && door != null) {
                script.trackPairs.add(Pair(entry, door))
            }
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /** Ends the coming out: the actor stands in its idle pose in front of the house. */
    class Settle : Command() {
        override fun describe(): String = "settle"

        override fun execute() {
            location.spineActor.setPseudoZ(Float.NaN)
            // For example, a default animation "walk" plays "walk/stay", looping.
            location.getAnimationQueue().play(0, AnimationSettings(location.spineActor.getDefaultAnimation() + "/stay", true))
            finish()
        }
    }

    /** Puts the actor inside the house door (node 2), hidden, ready to come out. */
    class StartCommand : Command() {
        override fun describe(): String = "start"

        override fun execute() {
            location.setPositionToNode(2)
            (location as? AnimCommands)?.setCurrentNode(2)
            // Hidden and not shown, the same state a finished HeadState leaves.
            location.spineActor.isVisible = false
            location.spineActor.shown = false
            finish()
        }
    }

    /** Clears the actor's tracks, so the next clip starts from the setup pose. */
    class Reset : Command() {
        override fun describe(): String = "reset"

        override fun execute() {
            location.spineActor.resetAnimations()
            // Cleared along with the tracks, since those entries no longer play.
            location.trackPairs.clear()
            finish()
        }
    }

    /** Stands idle for [duration] s (NaN: one pass of the idle clip). */
    class Idle(var duration: Float = Float.NaN) : Command() {
        private var time = 0f

        override fun describe(): String = "idle"

        override fun execute() {
            val state = location.spineObject.state
            // Prefers "idle/0" and falls back to "idle" when the skeleton lacks it.
            val name = if (state.hasAnimation("idle/0")) "idle/0" else "idle"
            location.spineActor.isVisible = true
            // Loops only when timed; an untimed idle plays once and ends with track 0.
            location.getAnimationQueue().play(0, AnimationSettings(name, !duration.isNaN()))
        }

        override fun update(dt: Float) {
            if (duration.isNaN()) {
                waitTrack(0, dt)
                return
            }
            time += dt
            // For example, a duration of 1.5 at dt 0.5 ends on the third update.
            if (time >= duration) finish()
        }
    }

    /**
     * Going into the house at the door: [playEntryAnimation] plays the actor's entry (the actor
     * overrides it); the command ends when [duration] s have passed and the main track is done,
     * and the actor is then hidden inside. A stopped entry (cut short or never run) leaves the
     * actor as it is.
     */
    open class HeadState : Command() {
        /** How long the entry lasts, seconds. */
        var duration = 1f

        /** Whether the script's current node becomes the door node. */
        var updatePathIndex = true

        /** The (human clip, door clip) pair to enter with instead of the actor's choice. */
        var cachedPair: Pair<String, String>? = null

        /** Whether the entry may play one of the animated entry scenes. */
        var isActive = true

        /** Whether the entry plays at once when the command runs (it always does here). */
        var autoStart = true

        private var time = 0f

        /**
         * Renamed on the JVM so it does not clash with the setter generated for autoStart.
         */
        @JvmName("autoStartAssign")
        fun setAutoStart(value: Boolean) {
            autoStart = value
        }

        fun setAnimatedEntry(value: Boolean) {
            isActive = value
        }

        fun setEntrySequence(pair: Pair<String, String>) {
            cachedPair = pair
        }

        /**
         * Writes the same field as setEntrySequence; the later call wins.
         */
        fun setHomeInAnimations(pair: Pair<String, String>) {
            cachedPair = pair
        }

        /** The script running the command. */
        fun actor(): AnimCommands = location as AnimCommands

        override fun describe(): String = "homeIn"

        open fun playEntryAnimation() {
            // Without a pair nothing plays here, and the command then waits only on duration and
            // track 0.
            val pair = cachedPair ?: return
            actor().getAnimationQueue().play(0, AnimationSettings(pair.first, false))
        }

        override fun execute() {
            // Reset so that a rerun of the same command waits the full duration again.
            time = 0f
            location.spineActor.isVisible = true
            if (updatePathIndex) {
                actor().setCurrentNode(2)
            }
            playEntryAnimation()
        }

        override fun update(dt: Float) {
            time += dt
            // Track 0 is checked only once duration has passed, so an entry lasts at least
            // duration seconds even with a shorter clip.
            if (time < duration) return
            waitTrack(0, dt)
        }

        override fun finish() {
            // A repeated finish or a stopped command leaves visibility unchanged.
            if (!isDone && !isStopped) {
                location.spineActor.isVisible = false
                location.spineActor.shown = false
            }
            super.finish()
        }
    }

    /** An entry whose actor plays [pair] (human clip, door clip) at [speed]. */
    open class Entry : HeadState() {
        var pair: Pair<String, String>? = null
        var speed = 1f

        /**
         * The same script as actor(); the cast throws ClassCastException when another kind of
         * script runs the command.
         */
        val script: AnimCommands
            get() = actor()
    }
}
