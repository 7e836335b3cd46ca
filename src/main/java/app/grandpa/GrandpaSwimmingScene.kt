/*
 * Runs grandpa's swimming outing as a queue of commands, in either a human swimming mode or a duck
 * mode picked at construction. setup places the actor, picks an entry route to navigation node 18
 * and registers for rain events, and buildScript queues the jump, a randomized water routine, the
 * walk back to node 2 and the home entry. The inner task classes each start an animation in
 * execute and decide in update when to call finish, sharing the targetX, speedX and modeAnimation
 * fields of the scene. A rain event cancels the queue and rebuilds it with a short route out of
 * the water and back home.
 */
package app.grandpa

import human.AnimCommands
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayCommand
import app.command.SetModeCommand
import app.command.TimedCommand
import app.command.WalkTo
import events.EventBus
import events.EventBus.EventListener
import geom.Point
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import audio.SoundHandle
import spine.actor.AnimationSettings
import spine.actor.SpineActor
import village.LandscapeDepth
import rs.lib.mp.gl.actor.setVisible

class GrandpaSwimmingScene(private val duckMode: Boolean) : GrandpaBaseAction("grandpa_swimming"), EventListener {
    /**
     * Thin wrapper over loadSkeleton, used by loadActors to build the two splash actors.
     */
    private fun createSpineActor(name: String, animation: String, scale: Float) = loadSkeleton(name, animation, scale)

    /**
     * Absolute world X that the current swim, slide or sit-back task moves toward; each of their
     * execute methods overwrites it, measured from node 18.
     */
    private var targetX = 0f
    /**
     * Signed distance from the actor to targetX taken when the task started; update uses only its
     * sign to pick the direction and the finish check.
     */
    private var speedX = 0f
    /**
     * Animation set that overrides getAnimationSet and is read by resolveSpeed; it stays null
     * until a duck mode task sets it.
     */
    private var modeAnimation: String? = null
    private lateinit var splashActor: SpineActor
    private lateinit var splashLoopActor: SpineActor
    private lateinit var splashSound: SoundHandle
    /**
     * Alias for spineActor, used for world position and visibility.
     */
    private val mainActor get() = spineActor

    private fun requireSplashSpine(): SpineObject = splashActor.getSpineObject()
    private fun requireSplashLoopSpine(): SpineObject = splashLoopActor.getSpineObject()


    private fun queueDuckScript() {
        // channel is the default Kotlin Random and drives the branch choices, while delay lengths
        // come from scriptRandom.
        val channel = Random
        // nextInt has an exclusive upper bound, so the duck makes 4 to 8 laps.
        val swimSteps = channel.nextInt(4, 9)
        // Base idle length grows with tiredness; for example tiredness 0.5 gives 6000 + 4500 =
        // 10500 ms, the upper bound for the sit-back delay below.
        val idleDelayMs = (6000 + rig.tiredness() * 9000).toLong()

        repeat(swimSteps) { index ->
            enqueueCommand(DuckSwimTask(850f))

            if (channel.nextFloat() < 0.5f) {
                enqueueCommand(DuckQuackTask())
            }

            enqueueCommand(DuckFlipTask(1))

            // One lap in five takes a short return to +450; the others go to +650 and may add a
            // slide, a sit-back with a pause and a quack.
            if (channel.nextFloat() < 0.2f) {
                enqueueCommand(DuckSwimTask(450f))
            } else {
                enqueueCommand(DuckSwimTask(650f))

                if (channel.nextFloat() < 0.5f) {
                    enqueueCommand(DuckSlideTask(250f))
                }

                if (channel.nextFloat() < 0.5f) {
                    enqueueCommand(DuckSitBackTask(850f))
                    enqueueCommand(DelayCommand(scriptRandom.nextLong(4000L, idleDelayMs)))
                }

                if (channel.nextFloat() < 0.5f) {
                    enqueueCommand(DuckQuackTask())
                }
            }

            // Every lap but the last flips back to direction 2 for the next outward swim; the last
            // one swims close to node 18 at +120 before DuckComeAshoreTask.
            if (index != swimSteps - 1) {
                enqueueCommand(DuckFlipTask(2))
            } else {
                enqueueCommand(DuckSwimTask(120f))
            }
        }

        enqueueCommand(DuckComeAshoreTask())
    }

    private fun queueSwimmingScript() {
        // 5 to 9 loops, each made of one far swim and one near swim, with a dive after both.
        val loopCount = Random.nextInt(5, 10)
        repeat(loopCount) {
            enqueueCommand(DelayCommand(scriptRandom.nextLong(3000L, 5000L)))
            // SurfaceTask's argument is the direction the swimmer faces after surfacing: 2 for the
            // outward swim to +550, 1 for the return to +120.
            enqueueCommand(SurfaceTask(2))
            enqueueCommand(IdleSwimTask(scriptRandom.nextInt(1000, 5000)))
            enqueueCommand(SwimTask(550))
            enqueueCommand(DiveTask())

            enqueueCommand(DelayCommand(scriptRandom.nextLong(3000L, 5000L)))
            enqueueCommand(SurfaceTask(1))
            enqueueCommand(IdleSwimTask(scriptRandom.nextInt(1000, 5000)))
            enqueueCommand(SwimTask(120))
            enqueueCommand(DiveTask())
        }

        // After the last dive the swimmer surfaces facing direction 1 and leaves the water.
        enqueueCommand(DelayCommand(500L))
        enqueueCommand(SurfaceTask(1))
        enqueueCommand(ComeAshoreTask())
    }

    // Playback speed for the given animation; NaN leaves the default speed.
    private fun resolveSpeed(scene: GrandpaSwimmingScene, name: String, value: Float): Float {
        // Returns a fixed 0.1 for the quack. The current mode animation gets runSpeed for a run
        // animation, or walkSpeed times timeScale otherwise, so walkSpeed 4 at timeScale 0.5 gives
        // 2. Any other name gets NaN.
        val speed: Float
        if (name == "duck/krya_krya") {
            speed = 0.1f
        } else if (name == scene.modeAnimation) {
            if (name.contains("run")) {
                speed = scene.spineActor.runSpeed
            } else {
                val walkSpeed: Float = scene.spineActor.walkSpeed
                speed = scene.spineActor.timeScale * walkSpeed
            }
        } else {
            speed = Float.NaN
        }
        return speed
    }

    /**
     * The duck outing needs a temperature of at least 20; the swimming outing needs the layer to
     * allow swimming.
     */
    override fun canRun(): Boolean {
        return if (duckMode) {
            super.canRun() && layer.weather.getTemperature() >= 20f
        } else {
            super.canRun() && layer.isSwimmingAllowed()
        }
    }

    /**
     * The jump comes first, then the mode's water routine. The shared tail then walks to node 2,
     * completes the action and enters home.
     */
    override fun buildScript() {
        enqueueCommand(JumpTask())
        if (duckMode) {
            queueDuckScript()
            // Puts the duck back into its walk animation set before it walks home.
            enqueueCommand(DuckSetModeWalkTask())
        } else {
            queueSwimmingScript()
        }

        enqueueCommand(WalkTo(2, WalkTo.Mode.MOVE))
        enqueueCommand(CompleteAction())
        val homeBehavior = GrandpaActor.GrandpaBehavior(grandpa)
        // The human swimmer gets the animated home entry. The duck uses the duck/home_in and
        // open_home_in pair instead.
        homeBehavior.setAnimatedEntry(!duckMode)
        if (duckMode) {
            homeBehavior.setEntrySequence(Pair("duck/home_in", "open_home_in"))
        }
        enqueueCommand(homeBehavior)
        enqueueCommand(Complete())
    }

    override fun getAnimationSet(progress: Float, flag: Boolean): String {
        // A mode animation set by a duck mode task takes priority over the base class choice.
        modeAnimation?.let { return it }
        return super.getAnimationSet(progress, flag)
    }

    override fun loadActors() {
        super.loadActors()
        // The one-shot splash and the looping wake are separate skeletons at different scales,
        // positioned by the tasks each time they are used.
        splashActor = createSpineActor("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    /**
     * Removes the rain listener added at the end of setup and releases both splash skeletons after
     * the base actors.
     */
    override fun dispose() {
        super.dispose()
        eventBus.removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun onEvent(value: Any) {
        // The cast throws for any value that is not an EventBus.Event.
        onRainEvent(value as EventBus.Event)
    }

    override fun setup() {
        // Inertia mode lets the duck tasks steer through motionState.approach instead of setting
        // positions directly.
        motionState.setMode(SpineActor.InertiaMode.INERTIA)
        // Routes every animation speed query through resolveSpeed, so mode animations follow walk
        // or run speed.
        spineActor.progressFunction = { name, value -> resolveSpeed(this, name, value) }
        val start = navigation.getNode(2).getPosition()
        // Starts hidden at node 2 with Z pushed 2 units back; a later mode or run-out task makes
        // the actor visible.
        mainActor.setWorldX(start.getCoords()[0])
        mainActor.setWorldZ(start.getCoords()[1] + 2f)
        mainActor.setVisible(false)
        splashSound = sceneFactory.getSoundPool().load("village/village_splash.ogg")
        grandpa.setSkin(GrandpaBaseAction.skinNames().random(Random))

        // With flag 1 the actor spawns straight at node 18 facing direction 2 and queues no entry
        // route.
        if (hasFlag(1)) {
            spawnAtNode(18, 0f, 40f)
            setDirection2(2)
        } else if (Random.nextFloat() < 0.7f) {
            spineActor.runSpeed = 8.0f
            val runTarget = Point(-20f, 40f)
            if (duckMode) {
                placeAtStart()
                enqueueCommand(DuckSetModeRunTask())
                enqueueCommand(WalkTo(18, runTarget))
                enqueueCommand(DuckSetModeWalkTask())
            } else {
                // The human run-out finishes the pending action and starts the animation command
                // first. HomeRunOutTask then places and reveals the actor at node 2, ahead of the
                // run.
                enqueueCommand(CompleteAction())
                enqueueCommand(AnimCommands.StartCommand())
                enqueueCommand(HomeRunOutTask())
                enqueueCommand(SetModeCommand("run"))
                enqueueCommand(WalkTo(18, runTarget))
                enqueueCommand(SetModeCommand("walk"))
            }
        } else if (duckMode) {
            placeAtStart()
            enqueueCommand(DuckSetModeWalkTask())
            enqueueCommand(WalkTo(18, Point(0f, 40f)))
        } else {
            placeAtStart()
            // Stretches only when the rig allows it and no head turn is active.
            if (rig.canStretch() && !headTurn.hasActiveSide()) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(SetModeCommand("walk"))
            enqueueCommand(WalkTo(18, Point(50f, 40f)))
            enqueueCommand(TryWaterTask())
        }

        // Registered last, so a rain event only fires once the entry route is queued.
        eventBus.addListener("rain", this)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {

            // Once the swimmer or duck is already coming ashore, rain changes nothing and that
            // route continues.
            if (commandQueue.getCurrentType() in listOf(ComeAshoreTask::class, DuckComeAshoreTask::class)) {
                return
            }

            // Everything pending is dropped; the current type is then read again to choose the
            // rebuilt route.
            commandQueue.cancel()
            enqueueCommand(SetModeCommand("walk"))

            val currentType = commandQueue.getCurrentType()

            // A jump or water test caught by the rain is queued again so the animation it started
            // can play out before the walk.
            if (currentType == JumpTask::class) {
                enqueueCommand(JumpTask())
            } else if (currentType == TryWaterTask::class) {
                enqueueCommand(TryWaterTask())
            }

            // By Kotlin precedence this is A || (B && C). A DelayCommand always qualifies, and so
            // does a scene task other than the four listed, so only actors actually in the water
            // get the swim-out steps.
            if (
                listOf(DelayCommand::class).contains(commandQueue.getCurrentType()) ||
                        ACTION_CLASSES.contains(commandQueue.getCurrentType())
                        && commandQueue.getCurrentType() !in listOf(
                    TryWaterTask::class,
                    DuckSetModeWalkTask::class,
                    HomeRunOutTask::class,
                    DuckSetModeRunTask::class
                )
            ) {
                if (duckMode) {
                    enqueueCommand(DuckFlipTask(0))
                    enqueueCommand(DuckSwimTask(90.0f))
                    enqueueCommand(DuckComeAshoreTask())
                } else {
                    // A swimmer who is under water, in a dive or a pause between dive and surface,
                    // surfaces first. One facing direction 2 dives and resurfaces, which turns
                    // them toward shore.
                    if (commandQueue.getCurrentType() == DiveTask::class || commandQueue.getCurrentType() == DelayCommand::class) {
                        enqueueCommand(SurfaceTask(0))
                    } else {
                        if (direction2 == 2) {
                            enqueueCommand(DiveTask())
                            enqueueCommand(SurfaceTask(0))
                        }
                    }

                    // A short swim to +140, a half-second idle and the climb out are shared by
                    // every human rain exit.
                    enqueueCommand(SwimTask(140))
                    enqueueCommand(IdleSwimTask(500))
                    enqueueCommand(ComeAshoreTask())
                }
            }

            // Same home tail as buildScript, but the home entry comes from createEnterHomeCommand.
            enqueueCommand(WalkTo(2, WalkTo.Mode.MOVE))
            enqueueCommand(CompleteAction())
            enqueueCommand(createEnterHomeCommand())
            enqueueCommand(Complete())
            commandQueue.start()
        }
    }

    /**
     * Mix durations in seconds for switching into the given animation. The swim, float and
     * home_out animations cut in with no blend, and the base class handles every pair not listed.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0.0f
        }
        if (next == "swimming/swim_start") {
            return 0.2f
        }
        if (next == "swimming/swim") {
            return 0.0f
        }
        if (next == "swimming/run") {
            return 0.3f
        }
        if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }
        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.contains("home_out")) {
            return 0.0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun getExitSequence(index: Int): Pair<String, String> {
        // The duck leaves home with its own animation paired with the home's open_home_out.
        if (duckMode) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getExitSequence(index)
    }

    /**
     * Climbs out of the water and shakes off, ending the human water routine.
     */
    inner class ComeAshoreTask : Command() {
        private val stateName = "comeAshore"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            val current = spineObject.getState().getCurrent(0)
            if (current?.getAnimationName() == "swimming/get_out_of_water") {
                // During the climb the actor is moved left by hand at 33 * 1.5625, about 51.6
                // units per second scaled by dt.
                mainActor.setWorldX(mainActor.getWorldX() - dt * 33f * 1.5624999f)
            }
            val entry = spineActor.trackEntries[0]
            // Finishes only when a track 0 entry exists and reports complete; a missing entry
            // keeps the task running.
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }

        override fun execute() {
            // Overwrites the X and Z velocity components with the coordinates of Point(0f) so
            // inertia from swimming does not carry the actor while the climb animation plays.
            val velocity = motionState.getVelocity()
            val origin = Point(0f)
            val x = origin.getCoords()[0]
            velocity.getComponents()[0] = x
            val z = origin.getCoords()[1]
            velocity.getComponents()[2] = z

            animationQueue.play(0, "swimming/get_out_of_water", false)
            // The shake is queued after the climb on the same track.
            animationQueue.add(0, "swimming/shake_after_water", false, true)
        }
    }

    /**
     * Plays the dive and a delayed splash at the actor's spot.
     */
    inner class DiveTask : Command() {
        private val stateName = "dive"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // Keeps the looping wake invisible for the whole dive by setting its alpha to zero
            // each frame.
            requireSplashLoopSpine().setAlpha(0.0f)
            val entry = spineActor.trackEntries[0]
            // Unlike ComeAshoreTask, a missing track entry also ends the task.
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }

        override fun execute() {
            animationQueue.play(0, "swimming/dive", false)
            splashActor.setWorldX(mainActor.getWorldX())
            splashActor.setWorldY(10.0f)
            // Z one unit less than the actor; SurfaceTask places the splash the same way.
            splashActor.setWorldZ(mainActor.getWorldZ() - 1.0f)
            requireSplashSpine().getState().clearTrack(0)
            // Clearing first drops any splash still playing. The new one is added with a 0.6
            // second delay so it lines up with the dive.
            requireSplashSpine().getState().addAnimation(0, "animation2", false, 0.6f)
        }
    }

    /**
     * Duck version of coming ashore, with no shake. The actor is moved left at 33 units per second
     * while the climb animation plays.
     */
    inner class DuckComeAshoreTask : Command() {
        private val stateName = "duckComeAshore"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            val current = spineObject.getState().getCurrent(0)
            if (current?.getAnimationName() == "duck/get_out_of_water") {
                mainActor.setWorldX(mainActor.getWorldX() - dt * 33f)
            }
            val entry = spineActor.trackEntries[0]
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }

        override fun execute() {
            // Zeroes X and Z motion the same way as ComeAshoreTask before the climb starts.
            val velocity = motionState.getVelocity()
            val origin = Point(0f)
            val x = origin.getCoords()[0]
            velocity.getComponents()[0] = x
            val z = origin.getCoords()[1]
            velocity.getComponents()[2] = z
            animationQueue.play(0, "duck/get_out_of_water", false)
        }
    }

    /**
     * Turns the duck to targetDirection by playing the rotation animation twice around the
     * direction change.
     */
    inner class DuckFlipTask(private val targetDirection: Int) : Command() {
        private val stateName = "duckFlip"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // Each frame eases velocity toward Point(0f) at rate 0.2, so the duck drifts to a stop
            // while turning.
            motionState.approach(Point(0f), 0.2f, dt)
        }

        override fun execute() {
            // When the duck already faces the target the task finishes at once and plays nothing.
            if (direction2 != targetDirection) {

                val entry = animationQueue.play(0, "duck/rotation", false)

                entry?.runOnComplete {
                    // The direction flips between the two rotation plays. The second play uses mix
                    // duration 0, so it starts with no blend from the first.
                    setDirection2(targetDirection)

                    val rotation = animationQueue.playWith(0, AnimationSettings("duck/rotation", false, false, true))

                    rotation?.setMixDuration(0.0f)

                    rotation?.runOnComplete {
                        // finish is posted to the main loop instead of being called inside the
                        // animation completion callback.
                        landscapeView.getMainLoop().post { finish() }
                    }
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Plays the quack, whose playback speed resolveSpeed fixes at 0.1.
     */
    inner class DuckQuackTask : Command() {
        private val stateName = "duckQuack"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            val friction = motionState.getFriction()
            // Friction drops to 0.2 only while updateTrack runs for this frame; the saved value is
            // restored right after, so later tasks see the old friction.
            motionState.setFriction(0.2f)
            updateTrack(0, dt)
            motionState.setFriction(friction)
        }

        override fun execute() {
            animationQueue.play(0, "duck/krya_krya", false)
        }
    }

    /**
     * Reveals the actor, switches to the run animation and sets modeAnimation to duck/run so speed
     * follows runSpeed; it finishes in the same call.
     */
    inner class DuckSetModeRunTask : Command() {
        private val stateName = "duckSetModeRun"

        override fun describe(): String {
            return stateName
        }

        override fun execute() {
            mainActor.setVisible(true)
            runAnimation()
            modeAnimation = "duck/run"
            finish()
        }
    }

    /**
     * Same as DuckSetModeRunTask but for walking, with modeAnimation duck/walk.
     */
    inner class DuckSetModeWalkTask : Command() {
        private val stateName = "duckSetModeWalk"

        override fun describe(): String {
            return stateName
        }

        override fun execute() {
            mainActor.setVisible(true)
            setWalkAnimation()
            modeAnimation = "duck/walk"
            finish()
        }
    }

    /**
     * Sits back in the idle2 pose and coasts toward node 18's X plus offsetX.
     */
    inner class DuckSitBackTask(private val offsetX: Float) : Command() {
        private val stateName = "duckSitBack"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            motionState.approach(Point(0f), 0.3f, dt)

            // Ends at the target, or early once the X velocity falls below 0.1 in size, so a slow
            // coast can stop short of targetX.
            if ((speedX > 0f && mainActor.getWorldX() >= targetX) ||
                (speedX < 0f && mainActor.getWorldX() <= targetX) ||
                abs(motionState.getVelocity().getComponents()[0]) < 0.1f
            ) {
                finish()
            }
        }

        override fun execute() {
            val node = navigation.getNode(18).getPosition()
            // For example, node X 100 and offset 850 give a target of 950; from X 700, speedX is
            // 250 and the task ends once X reaches 950.
            targetX = node.getCoords()[0] + offsetX

            speedX = targetX - mainActor.getWorldX()
            animationQueue.play(0, "duck/swimming_idle2", true)
        }
    }

    /**
     * Same coasting and finish rule as DuckSitBackTask, but with the looping swimming_idle pose.
     */
    inner class DuckSlideTask(private val offsetX: Float) : Command() {
        private val stateName = "duckSlide"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            motionState.approach(Point(0f), 0.3f, dt)
            if ((speedX > 0f && mainActor.getWorldX() >= targetX) ||
                (speedX < 0f && mainActor.getWorldX() <= targetX) ||
                abs(motionState.getVelocity().getComponents()[0]) < 0.1f
            ) {
                finish()
            }
        }

        override fun execute() {
            val node = navigation.getNode(18).getPosition()
            targetX = node.getCoords()[0] + offsetX

            speedX = targetX - mainActor.getWorldX()
            animationQueue.play(0, "duck/swimming_idle", true)
        }
    }

    /**
     * Swims the duck toward node 18's X plus offsetX under steered inertia.
     */
    inner class DuckSwimTask(private val offsetX: Float) : Command() {
        private val stateName = "duckSwim"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // Target X velocity is 2.5 times timeScale in the direction of speedX, reached at rate
            // 2.0.
            motionState.approach(Point(spineActor.timeScale * 2.5f * sign(speedX), 0f), 2.0f, dt)

            // Finishes only on reaching or passing targetX in the travel direction, not when
            // velocity drops.
            if (speedX > 0f) {
                if (mainActor.getWorldX() >= targetX) {
                    finish()
                }
            } else if (speedX < 0f) {
                if (mainActor.getWorldX() <= targetX) {
                    finish()
                }
            }
        }

        override fun execute() {
            val node = navigation.getNode(18).getPosition()
            targetX = node.getCoords()[0] + offsetX

            speedX = targetX - mainActor.getWorldX()
            animationQueue.play(0, "duck/swimming", true)
        }
    }

    /**
     * Runs out of the home door for the human run-out entry, starting at node 2 facing direction
     * 2.
     */
    inner class HomeRunOutTask : Command() {
        private val stateName = "homeRunOut"

        override fun finish() {
            super.finish()
            // Clears the pseudo depth set in execute so normal depth sorting resumes after the
            // door animation.
            mainActor.setPseudoZ(Float.NaN)
        }

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            val entry = spineActor.trackEntries[0]
            if (entry == null) {
                finish()
                return
            } else {
                // trackEnd minus trackTime is just the remaining time, so this finishes once under
                // 0.6 seconds remain. With 0.5 s left the run toward node 18 can take over while
                // the animation finishes.
                val trackEnd = entry.getTrackTime() + entry.getTrackRemainingTime()
                if (entry.isComplete() || entry.getTrackTime() > trackEnd - 0.6f) {
                    finish()
                }
            }
        }

        override fun execute() {
            setDirection2(2)

            val start = navigation.getNode(2).getPosition()
            mainActor.setWorldX(start.getCoords()[0])
            mainActor.setWorldY(0f)
            mainActor.setWorldZ(start.getCoords()[1])
            // Pseudo Z one beyond the landscape's maximum depth draws the actor in front while
            // coming out of the door.
            mainActor.setPseudoZ(LandscapeDepth.maxZ() + 1.0f)
            mainActor.setVisible(true)

            animationQueue.play(0, "home_out/home_out_run", false)
            // The home's door animation runs alongside, then loops idle.
            sceneFactory.getHome().playAnimation("open_home_out_run", defaultSpeed)
            sceneFactory.getHome().queueAnimation("idle", defaultSpeed, true)
        }
    }

    /**
     * Loops the idle float; TimedCommand ends it after durationMs.
     */
    inner class IdleSwimTask(durationMs: Int) : TimedCommand(durationMs) {
        private val stateName = "idleSwim"

        override fun describe(): String {
            return stateName
        }

        override fun execute() {
            animationQueue.play(0, "swimming/idle", true)
        }
    }

    /**
     * Jumps into the water and starts the entry splash when the animation passes splashFrame.
     */
    inner class JumpTask : Command() {

        private val stateName = "jump"
        private var splashDone: Boolean = false
        private lateinit var track: SpineTrackEntry

        private var splashFrame = 0
        /**
         * Read when the task is constructed, so a jump queued after a run uses the run-jump
         * animation.
         */
        private val isRunJump = spineActor.animationNames[0].contains("run")

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // track is assigned in execute, which must run before the first update.
            val currentFrame = track.getCurrentFrame()

            if (duckMode) {

                // The duck keeps moving forward at twice walk speed on a run jump, otherwise only
                // from frame 25 on, and stands still before that.
                val speed = if (isRunJump || currentFrame >= 45 || currentFrame.toFloat() >= 25.0f) 2.0f else 0.0f
                motionState.approach(
                    Point(speed * spineActor.walkSpeed * spineActor.timeScale, 0.0f),
                    2.0f,
                    dt
                )
                // splashDone makes the splash and sound fire once, on the first frame past
                // splashFrame.
                if (currentFrame > splashFrame && !splashDone) {
                    splashDone = true
                    // The duck splash lands 50 units ahead of the actor and one unit behind in Z.
                    splashActor.setWorldX(mainActor.getWorldX() + 50.0f)
                    splashActor.setWorldY(10.0f)
                    splashActor.setWorldZ(mainActor.getWorldZ() - 1.0f)
                    soundManager.playSound(splashSound)
                    splashActor.setVisible(true)
                    requireSplashSpine().getState().clearTrack(0)
                    requireSplashSpine().getState().setAnimation(0, "animation", false)
                }
            } else {
                motionState.approach(Point(0f), 2.0f, dt)
            }

            // The human splash is set 250 units ahead at the actor's own Z.
            if (!duckMode && !splashDone && currentFrame > splashFrame) {
                splashDone = true
                splashActor.setWorldX(mainActor.getWorldX() + 250.0f)
                splashActor.setWorldY(10.0f)
                splashActor.setWorldZ(mainActor.getWorldZ())
                splashActor.setVisible(true)
                requireSplashSpine().setAnimation(0, "animation", false, false)
                soundManager.playSound(splashSound)
            }

            if (track.isComplete()) {

                if (!duckMode) {
                    // The human is moved forward by a fixed offset once the jump ends, placing it
                    // at the spot where the animation leaves it.
                    mainActor.setWorldX(mainActor.getWorldX() + 234.37498f)
                }

                finish()
            }
        }

        override fun execute() {

            val prefix = if (duckMode) "duck" else "swimming"

            val entry = if (isRunJump) {
                // The run jump reaches the water by frame 40, the standing jump by frame 70.
                splashFrame = 40
                animationQueue.play(
                    0,
                    prefix + "/jump_after_run",
                    false
                )
            } else {
                splashFrame = 70
                animationQueue.play(
                    0,
                    prefix + "/jump_water",
                    false
                )
            }
            // Fails fast when the queue returned no entry.
            track = checkNotNull(entry)
        }
    }

    /**
     * Pops up to float facing lane, with a splash at the actor's position.
     */
    inner class SurfaceTask(private val lane: Int) : Command() {
        private val stateName = "surface"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // Keeps the wake hidden while floating up.
            requireSplashLoopSpine().setAlpha(0.0f)
            val entry = spineActor.trackEntries[0]
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }

        override fun execute() {
            // lane is passed to setDirection2, so 1 and 2 decide which way the following swim
            // faces.
            setDirection2(lane)
            animationQueue.play(0, "swimming/float", false)
            splashActor.setWorldX(mainActor.getWorldX())
            splashActor.setWorldY(10.0f)
            splashActor.setWorldZ(mainActor.getWorldZ() - 1.0f)
            requireSplashSpine().getState().setAnimation(0, "animation2", false)
        }
    }

    /**
     * Swims along X by direct position updates toward node 18's X plus offsetX scaled by 1.5625.
     */
    inner class SwimTask(private val offsetX: Int) : Command() {
        private val stateName = "swim"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // At timeScale 1 this is 50 * 1.5625 = 78.125 units per second in the direction of
            // speedX.
            mainActor.setWorldX(mainActor.getWorldX() + Math.signum(speedX) * dt * 50.0f * 1.5624999f * spineActor.timeScale)
            // The wake trails about 54.7 units (35 * 1.5625) behind the swimmer on the side it
            // came from.
            splashLoopActor.setWorldX(mainActor.getWorldX() - Math.signum(speedX) * 35.0f * 1.5624999f)
            splashLoopActor.setWorldZ(mainActor.getWorldZ())

            if (speedX > 0f) {
                // Finishing stops further updates, so the wake is left where the swim ended.
                if (mainActor.getWorldX() >= targetX) {
                    finish()
                    splashLoopActor.setVisible(false)
                }
            } else if (speedX < 0f) {
                if (mainActor.getWorldX() <= targetX) {
                    finish()
                    requireSplashLoopSpine().setAlpha(0.0f)
                }
            }
        }

        override fun execute() {
            val node = navigation.getNode(18).getPosition()
            // For example, offset 550 gives a target 859.375 units right of node 18.
            targetX = node.getCoords()[0] + offsetX * 1.5624999f
            speedX = targetX - mainActor.getWorldX()
            // swim_start leads into the looping swim on the same track; the wake loops at half
            // alpha until a later task hides it.
            animationQueue.play(0, "swimming/swim_start", true)
            animationQueue.add(0, "swimming/swim", true, true)
            requireSplashLoopSpine().setAnimation(0, "animation", true, false)
            requireSplashLoopSpine().setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }
    }

    /**
     * Dips a foot in the water before the jump, choosing one of two animations at random.
     */
    inner class TryWaterTask : Command() {
        private val stateName = "try_water"

        override fun describe(): String {
            return stateName
        }

        override fun update(dt: Float) {
            // Hides the wake while the test animation plays; the task ends when the track entry
            // completes or is gone.
            requireSplashLoopSpine().setAlpha(0.0f)

            val entry = spineActor.trackEntries[0]

            if (entry == null || entry.isComplete()) {
                finish()
            }
        }

        override fun execute() {
            if (scriptRandom.nextBoolean()) {
                animationQueue.play(0, "swimming/testing_water", false)
            } else {
                animationQueue.play(0, "swimming/testing_water2", false)
            }
        }
    }

    companion object {
        // Commands that belong to this scene's water script.
        private val ACTION_CLASSES = arrayOf(
            JumpTask::class,
            SurfaceTask::class,
            SwimTask::class,
            DiveTask::class,
            TryWaterTask::class,
            ComeAshoreTask::class,
            HomeRunOutTask::class,
            DuckSetModeRunTask::class,
            DuckSetModeWalkTask::class,
            DuckComeAshoreTask::class,
            DuckSwimTask::class,
            DuckFlipTask::class,
            DuckSlideTask::class,
            DuckSitBackTask::class,
            DuckQuackTask::class
        )
    }
}
