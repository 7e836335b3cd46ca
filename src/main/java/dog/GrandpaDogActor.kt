package dog

import app.cats.GrandpaDogActivity
import walk.WalkTransitionBase.Place as Spot
import village.ActivityResult
import village.ActorController
import village.HumanType
import village.SceneContent
import village.ScriptSpineActor
import animal.script.GoTargetScript
import animal.script.TransitionScript
import app.command.Command
import audio.SoundManager
import spine.actor.SpineActor
import level.Level.LevelId
import village.WalkTarget
import animal.script.PlayTarget
import animal.script.TargetLocator
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import n4.DirectionUtil
import math.Range
import app.command.AnimationAction
import app.command.RunScriptCommand
import rs.core.p
import rs.lib.mp.gl.actor.Actor2dEvent
import events.EventBus
import tg.TaskNames
import v4.RandomUtil
import script.ScreenHost
import time.Clock as GameClock

class GrandpaDogActor(
    private val startCallback: ((GrandpaDogActor) -> Unit)? = null
) : DogScript(), EventBus.EventListener {

    private var pendingAction: SceneContent? = null
    private var walkTask: SceneContent? = null
    private var idling = false

    /** It took up a scene itself (onActivity) and plays it (its steps are dropped), until the pair lets it go. */
    var playsScene = false
        private set

    /** The dog has just left one spot of its roaming, off screen (until its next tick): free then for the arena's scenes (DogActor.isIdle). */
    var isBetweenSpots = false
        private set
    private val targetLocator = TargetLocator(this)

    // Walks to a bone location and digs there
    private inner class BoneLocationActor(
        private val boneLocation: DogActor.BoneItem
    ) : DogScript() {

        private var chestMode = false
        fun setChestMode(chestMode: Boolean) {
            this.chestMode = chestMode
        }

        override final fun doStart() {
            // Go to the bone location
            val target = SceneContent(
                boneLocation.posX - DirectionUtil.sign(dog.direction) * 40f,
                dog.currentItem
            )
            target.isInterruptible = true
            runCommand(GoTargetScript(target))

            // Dig bone location
            when {
                chestMode -> playScene("scene/digs/chest")

                // One dig in ten yields a rare find, split evenly between the skull and the
                // helmet.
                Random.nextFloat() < 0.1f ->
                    if (Random.nextFloat() < 0.5f)
                        enqueueCommand(DinoSkullScene())
                    else
                        playScene("scene/digs/makedonian_helm")

                else ->
                    runCommand(DigBoneDogScript())
            }

            // Finishes only if no commands were queued, so this script stays active while the walk
            // and dig run.
            finishIfEmpty()
        }
    }

    inner class DinoSkullScene : app.command.AnimationAction("scene/digs/dino_scull") {

        init {
            soundEvent = { name ->
                if (name == "snd") {
                    soundManager.playSound("core/dog-05", volume = 4f)
                }
            }
        }
    }

    override fun onEvent(e: Any?) {
        val event = e as EventBus.Event
        when {
            isDebug -> {
                p("===${actor.name}.onEvent(${event.name})")
            }

            dog.isLogging() -> {
                p("===${actor.name}.onEvent(${event.name})")
            }
        }
        when (event.name) {
            "beware_road" ->
                avoidRoad()
        }
    }

    fun playDemo(demoBone: String) {
        stopMovement()
        val isChestDig = demoBone == "chest"
        if (isChestDig) {
            dog.direction = 1
            dog.setSpot(Spot.TREE)
            dog.worldZ = dog.spot.z
            // The chest spot is fixed at -470; the same 40-unit offset as a normal dig is applied.
            dog.worldX = -470f - DirectionUtil.sign(dog.direction) * 40f
            this.playScene("scene/digs/chest")
            return
        }
        dog.setSpot(Spot.ROAD)
        dog.direction = if (!Random.nextBoolean()) 2 else 1
        dog.worldX = walkRange.target() - DirectionUtil.sign(dog.direction) * 40f
        when (demoBone) {
            "dinoSkull" -> {
                enqueueCommand(DinoSkullScene())
            }
            "helmet" -> {
                this.playScene("scene/digs/makedonian_helm")
            }
            else -> {
                runCommand(DigBoneDogScript())
            }
        }
    }

    fun finishInteraction() {
        finishScript()
    }

    override fun doFinish() {
        eventBus.removeHandler("beware_road", this)
        // Handlers added in doStart are removed here so a finished script no longer receives road
        // events or exit callbacks.
        dog.onExit.remove(::onExited)
    }

    override fun doStart() {
        // Start is rejected unless the actor scale matches this exact value to within 1e-6; any
        // other scale throws IllegalStateException before handlers are registered.
        check(abs(actor.scale - 0.09374999f) < 0.000001f)
        eventBus.addHandler("beware_road", this)
        dog.onExit.add(::onExited)
        val pending = pendingAction

        if (pending != null) {
            // A pending action and a start callback are mutually exclusive; when a pending action
            // exists the callback is never invoked.
            check(startCallback == null)
            stopMovement()
            pending.start(actor)
            if (pending is ActorController) {
                // The cast throws if attach returns anything other than a ScriptSpineActor.
                val script = pending.attach(spineActor) as ScriptSpineActor
                script.flags = flagsValue
                runCommand(script)
            }
            return
        }
        startCallback?.invoke(this)
    }

    override fun onActivity(activityId: String): ActivityResult {
        // A dog that is resetting refuses every activity, including ones it would otherwise pass
        // on.
        if (dog.releasePending) {
            return ActivityResult.REJECT
        }
        when (activityId) {
            "play_dog_stick",
            "dog_eats_sausage" -> {
                acceptActivity()
                playsScene = true
                startDogPlay(activityId)
                return ActivityResult.ACCEPT
            }
            else -> return ActivityResult.PASS
        }
    }

    private fun startDogPlay(activityId: String) {
        dog.playAnimation(activityId)
        val activity = sceneFactory.scene().activity() as GrandpaDogActivity
        val variant = activity.variant
        val sign = DirectionUtil.sign(variant)
        val target = walk.WalkTransitionBase()
        target.setFacing(DirectionUtil.opposite(variant))
        target.isInterruptible = true
        target.isSkipIdle = true
        val nearX = activity.spotX + 150f * sign
        // The comparison uses the integer sign of the truncated offset, so an offset under one
        // unit counts as zero and always differs from sign, forcing a walk. Example: variant sign
        // 1, spotX 0, dog at 120 gives offset -30, sign -1, so the dog walks to 200.
        val needWalk = (dog.worldX - nearX).toInt().sign != sign
        if (needWalk) {
            target.setTargetX(activity.spotX + sign * 200f)
            target.setTargetZ(dog.worldZ)
        }

        // Run movement script
        enqueueCommand(RunScriptCommand(GoTargetScript(target)))
    }

    override fun onUpdate() {
        // The dog picks its next step only once the steps queued so far are done, and not while a
        // pair scene drives it (its AI replaced).
        if (!commandQueue.isEmpty() || injectedAi != null) {
            return
        }
        // A dog told to idle stays where it is, idling, until an activity asks for it.
        if (idling) {
            enqueueScript(RandomIdleDogScript())
            return
        }
        when (dog.mouthType) {
            DogActor.MouthType.BONE -> {
                val viewportSideWorldX = dog.getViewportWorldXRange()

                // Already past the start of the viewport range, leave
                if (DirectionUtil.sign(dog.direction) * (dog.worldX - viewportSideWorldX.start) > 0f) {
                    runCommand(Retreat())
                    return
                }

                // Walk on, then finish with the bone
                val targetX = computeWalkTarget()
                val target = SceneContent(targetX, dog.currentItem)
                runCommand(GoTargetScript(target))
                runCommand(BoneEndDogScript())
                return
            }

            DogActor.MouthType.SAUSAGE -> {
                // The sausage is eaten 100 to 200 units ahead in the current facing direction.
                val distance = Random.nextFloat() * 100f + 100f

                // Walk a bit further, then eat the sausage
                val targetX = dog.worldX + DirectionUtil.sign(dog.direction) * distance
                val target = SceneContent(targetX, dog.currentItem)
                runCommand(GoTargetScript(target))
                runCommand(EatSausageDogScript())
                return
            }

            else -> {
                val task = benchTask
                when {
                    // A completed bench task takes priority and drops any cached walk task so the
                    // next walk starts fresh.
                    task != null && task.isComplete() -> {
                        walkTask = null
                        runCommand(GoTargetScript(task))
                        return
                    }

                    else -> {
                        // The walk task is created once and reused across updates until it is
                        // cleared here, on exit, or when no next target remains.
                        val walk = walkTask ?: run {
                            val created = createWalkTask()
                            walkTask = created
                            created
                        }

                        val waypoint = targetLocator.findNextTarget(walk)
                        if (waypoint != null) {
                            runScript(GoTargetScript(waypoint)) {
                                // A cancelled walk skips the idle animation so the interrupting
                                // action is not followed by a stray idle.
                                if (it.isCancelled) {
                                    return@runScript
                                }
                                runCommand(RandomIdleDogScript())
                            }
                            return
                        }

                        // No next target - finish walk
                        walkTask = null
                        runCommand(GoTargetScript(walk))
                        return
                    }
                }
            }
        }
    }

    private val benchTask: ActorController? get() {
        val atBench = currentSpot == Spot.BENCH
        if (!atBench) {
            return null
        }
        return createPlayTask()
    }

    private fun createWalkTask(): SceneContent {
        return object : ActorController(
            walkSpec().distanceFor(walkDirection),
            walkSpec().spot()) {

            override fun createAction(): ScreenHost {
                return object : ScreenHost() {
                    override fun doStart() {
                        // At the end of a walk the dog retreats seven times in ten, otherwise
                        // turns around.
                        if (Random.nextFloat() < 0.7f) {
                            runCommand(Retreat())
                        } else {
                            enqueueCommand(Turn(DirectionUtil.opposite(walkDirection)))
                        }
                        this.finish()
                    }
                }
            }
        }
    }

    private fun createPlayTask(): PlayTarget? {
        // Music is playing
        if (eventBus.hasTask("music_play")) {
            return MusicPlayCommand(this)
        }

        // Approach a human whose task is active
        val subScripts = ArrayList<HumanApproachCommand>()
        for (type in HumanType.entries) {
            if (eventBus.hasTask(TaskNames.nameOf(type))
                && GameClock.nowMillis() - dog.lastTime > Random.nextInt(10, 100) * 1000L
            ) {
                subScripts.add(HumanApproachCommand(type, this))
            }
        }
        // One of the humans whose task is active, picked at random.
        if (!subScripts.isEmpty()) {
            return RandomUtil.randomElement(subScripts.toTypedArray())
        }
        return null
    }

    private fun computeWalkTarget(): Float {
        val viewportSideWorldX = walkRange
        val aheadX = dog.worldX + DirectionUtil.sign(walkDirection) * 40f

        // Keep the target ahead of the dog in its walking direction
        if (walkDirection == 2) {
            if (aheadX - viewportSideWorldX.min > 0f)
                // This writes into the Range returned by walkRange; the getter builds a new Range
                // on each read, so the change does not persist between calls.
                viewportSideWorldX.min = aheadX
        } else if (viewportSideWorldX.max - aheadX > 0f) {
            viewportSideWorldX.max = aheadX
        }
        return RandomUtil.randomIn(viewportSideWorldX)
    }

    private val walkRange: Range get() {
        val minX = dog.getViewportSideWorldX(1)
        // Both ends sit 50 units inside the viewport edges. If the viewport is under 100 units
        // wide, min ends up above max.
        val min = minX + 50
        val maxX = dog.getViewportSideWorldX(2)
        val max = maxX - 50
        return Range(min, max)
    }

    fun setPendingAction(action: SceneContent) {
        pendingAction = action
    }

    /** The scene body the dog plays (the pending action), as the arena names it. */
    fun setBody(body: SceneContent) {
        setPendingAction(body)
    }

    /** Runs [child] as the dog's next step; [callback] follows its finish. */
    fun runChild(child: ScreenHost, callback: ((Any?) -> Unit)? = null) {
        add(child, callback)
    }

    /** The dog stays where it is, idling, instead of roaming. */
    fun idle() {
        idling = true
    }

    /** [callback] runs when the script has finished. */
    fun onFinish(callback: () -> Unit) {
        onFinishCallback = callback
    }

    fun enterScene() {
        if (!spineActor.isOnScreen) {
            stopMovement()
        }
        spineActor.isVisible = true
        spineActor.direction = if (!random.nextBoolean()) 2 else 1
        spineActor.setSpot(spotPicker().pick().spot())
        // Any music or bench task overrides the randomly picked spot so the dog enters at the
        // bench.
        if (eventBus.hasTask("music_play") || eventBus.hasTask("grandpa_bench") || eventBus.hasTask("grandma_bench")) {
            spineActor.setSpot(Spot.BENCH)
        }
        // The dog starts off screen on the side opposite its facing, so it walks in across the
        // view.
        spineActor.worldX = spineActor.getOffViewportWorldX(DirectionUtil.opposite(spineActor.direction))
    }

    fun onExited(e: Actor2dEvent) {
        spineActor.isVisible = false
        walkTask = null
        isBetweenSpots = true
        chooseNextAction()
    }

    override fun doTick(delta: Long) {
        isBetweenSpots = false
        super.doTick(delta)
    }

    private fun chooseNextAction() {
        val mouthType = dog.mouthType
        when {
            // Carrying a bone: go to another preferred spot
            mouthType == DogActor.MouthType.BONE -> {
                val selectedSpot = preferredSpots.toMutableList()
                // The current item is removed so the dog moves to a different spot; if it is the
                // only entry left, the pick runs on an empty list.
                selectedSpot.remove(dog.currentItem)
                runAction(RandomUtil.randomItem(selectedSpot))
            }

            mouthType == DogActor.MouthType.SAUSAGE -> {
                val selectedSpot = spotPicker().items().toMutableList()
                selectedSpot.remove(dog.currentItem)
                runAction(RandomUtil.randomItem(selectedSpot))
            }

            else -> {
                // Occasionally dig for a bone
                if (Random.nextFloat() < 0.1f) {
                    val bone = dog.bone
                    if (bone != null)
                        walkTo(bone.spot) { runCommand(BoneLocationActor(bone)) }
                    else
                        walkTo(Spot.ROAD) { dog.mouthType = DogActor.MouthType.BONE }
                    return
                }
                // This roll runs only after the bone roll fails, so the chest dig happens about
                // once in roughly 111 exits.
                if (Random.nextFloat() < 0.01f) {
                    walkToFacing(Spot.TREE, 2) {
                        val chestDig = BoneLocationActor(dog.BoneItem(-470f, Spot.TREE))
                        chestDig.setChestMode(true)
                        runCommand(chestDig)
                    }
                    return
                }
            }
        }

        // Next spot
        val spot = spotPicker().pick().spot()
        val direction = spineActor.direction
        // One walk in ten reverses the current facing.
        val nextDirection = if (Random.nextFloat() < 0.1f) DirectionUtil.opposite(spineActor.direction) else direction
        walkToFacing(spot, nextDirection) { finishInteraction() }
    }

    private val dog: DogActor
        get() = dogActor

    /** The depth of a place's level. */
    private val Spot.z: Float
        get() = dog.getLevels().findLevel(this).worldZ

    /** The dog's place, set through the script's actor. */
    private fun SpineActor.setSpot(spot: Spot) {
        (this as DogActor).setSpot(spot)
    }

    /** A random x of the range, where the dog goes to dig. */
    private fun Range.target(): Float = RandomUtil.randomIn(this)

    private val isDebug: Boolean
        get() = debugMode

    private val currentSpot: Spot
        get() = dog.spot

    private val walkDirection: Int
        get() = dog.direction

    /** Ends the dog's part in its interaction (if any); the roaming goes on from onUpdate. */
    private fun finishScript() {
        if (!dog.activityFinished) dog.finishActivity()
    }

    /** A scene it took up itself let it go: its part is over, and the dog leaves the activity (as a scene's body does). */
    override fun onAiExtracted() {
        playsScene = false
        dog.resetActivity()
    }

    /** Takes up a requested activity: the roaming queued so far is dropped. */
    private fun acceptActivity() {
        stopMovement()
        commandQueue.clear()
    }

    /** Plays one scene clip (a dig) where the dog stands. */
    private fun playScene(name: String) {
        enqueueCommand(AnimationAction(name))
    }

    /** A vehicle is coming: a dog on the road goes up to the tree level (one in a scene stays in it, from when it is asked, before its first step has begun). */
    private fun avoidRoad() {
        // The level it is on decides (a level change by walking leaves the spot behind).
        if (dog.levelId != Spot.ROAD || injectedAi != null || dog.hasActivity()) {
            return
        }
        commandQueue.clear()
        enqueueScript(TransitionScript(3))
    }

    /** The dog leaves the view at the end of a walk; once off screen it has exited (onExited picks what next). */
    private fun Retreat(): ScreenHost = ExitOffscreenScript().also { exit ->
        // Off screen the dog starts afresh: what was queued for the place it left is dropped.
        exit.onFinishSignal.add { if (!exit.isCancelled) { commandQueue.clear(); dog.exited() } }
    }

    private fun Turn(direction: Int): Command = TurnActivity(direction)

    /** With a bone or sausage the dog heads for [spot] next. */
    private fun runAction(spot: Spot) {
        dog.setSpot(spot)
    }

    /** Where a walk across the current place ends, and on which place. */
    private inner class WalkSpec {
        fun distanceFor(direction: Int): Float = dog.getOffViewportWorldX(direction)

        fun spot(): Spot = dog.spot
    }

    private fun walkSpec(): WalkSpec = WalkSpec()

    /** A place the dog may roam to, with its weight. */
    private class SpotChoice(private val spot: Spot, val weight: Float) {
        fun spot(): Spot = spot
    }

    private class SpotPicker(private val choices: List<SpotChoice>) {
        fun items(): List<Spot> = choices.map { it.spot() }

        fun pick(): SpotChoice {
            var r = Random.nextFloat() * choices.sumOf { it.weight.toDouble() }.toFloat()
            for (choice in choices) {
                r -= choice.weight
                if (r < 0f) {
                    return choice
                }
            }
            return choices.last()
        }
    }

    private fun spotPicker(): SpotPicker = SpotPicker(spotChoices)

    /**
     * The dog comes into view on [spot] from the side behind it, facing [direction], walks to a
     * random x in view, then [callback] runs.
     */
    private fun walkToFacing(spot: Spot, direction: Int, callback: () -> Unit) {
        dog.setSpot(spot)
        dog.direction = direction
        dog.worldX = dog.getOffViewportWorldX(DirectionUtil.opposite(direction))
        dog.isVisible = true
        enqueueScript(GoTargetScript(WalkTarget(RandomUtil.randomIn(walkRange), dog.worldZ)))
        scheduleCallback { callback() }
    }

    private fun walkTo(spot: LevelId, callback: () -> Unit) {
        walkToFacing(spot as? Spot ?: dog.spot, if (Random.nextBoolean()) 2 else 1, callback)
    }

    companion object {

        private val spotChoices = listOf(
            SpotChoice(Spot.ROAD, 0.4f),
            SpotChoice(Spot.TREE, 0.3f),
            SpotChoice(Spot.BENCH, 0.2f),
            SpotChoice(Spot.BACKYARD, 0.1f),
        )

        private val preferredSpots: List<Spot> = listOf(
            Spot.ROAD,
            Spot.TREE,
            Spot.BACKYARD
        )
    }
}
