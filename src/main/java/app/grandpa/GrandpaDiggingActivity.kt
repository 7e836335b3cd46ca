/*
 * Drives grandpa's digging activity as a queue of commands. onStart picks one of two navigation
 * nodes and a dig start point, queues the approach with the spade raised, and subscribes to
 * "rain". fillQueue then queues one of several sequences: a finishing walk-back, short or long dig
 * runs, a treasure find, or a deep hole with four possible endings. Digs moves the actor along X
 * using the progress function installed in onStart, and stops once it is far enough from
 * digStartPos. Shovel and chest items are attached and removed through boolean setters that skip
 * repeated values. A separate oil-jet skeleton is created in setup, shown by DigDeep, faded in
 * onTick and disposed in onFinish.
 */
package app.grandpa

import human.AnimCommands
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.SetModeCommand
import app.command.Sleep
import app.command.StopMoveCommand
import app.command.WalkTo
import n4.DirectionUtil
import spine.actor.SpineActor
import rs.lib.mp.gl.actor.setVisible
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.alpha
import rs.lib.mp.spine.SpineTrackEntry
import events.EventBus
import geom.Point
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Listens on the event bus for rain. A rain event sets isRaining, which makes both fillQueue and
 * any running Digs wind the dig down.
 */
class GrandpaDiggingActivity : GrandpaBaseAction("grandpa_digging"), EventBus.EventListener {
    /**
     * Navigation node the actor walks back to before completing. onStart sets it to 36 or 20, and
     * several branches treat 20 specially.
     */
    private var spotId = 0
    /**
     * Oil-jet skeleton created in setup. It is null before then and is always read null-safely.
     */
    private var oilActor: SpineActor? = null

    /**
     * These flags mirror what is attached to the hand, so each setter returns early when asked for
     * the state it already has.
     */
    private var shovelRaised = false
    private var shovelOn = false
    private var chestOn = false
    /**
     * Set to true only by onRainEvent and never cleared here. Once set, it forces the finishing
     * branch in fillQueue and ends any Digs on its next update.
     */
    private var isRaining = false

    /** Set once the hole is dug; the oil jet then fades out. */
    private var isOilFading = false
    /**
     * Read only by getTurnAnimation to pick a turn animation for these names.
     */
    private val digAnimations = arrayOf(
        "diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2", "diging/rotation",
        "diging/dig_sweat", "diging/dig_hole", "diging/throw_out_oil", "diging/throw_out_shovel",
        "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel",
        "diging/climb_out_treasure", "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head", "mini_scene/forgot_something",
    )

    private val oilAnimations = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Fixed once per instance as 0 or 1. Phase 0 digs lines repeatedly with a chance of treasure;
     * phase 1 starts a short line and then digs a deep hole.
     */
    private val phase = random.nextInt(2)
    /**
     * Origin for the Digs distance check. onStart sets it to the dig spot, and each Digs.execute
     * resets it to the current position.
     */
    private var digStartPos = Point(0f, 0f)
    /**
     * Set by BeginLine. fillQueue compares the actor's world X against it to detect a drift of
     * more than 125 units.
     */
    private var lineStartPos = Point(0f, 0f)

    /**
     * Each ending sequence queues this result just before Complete.
     */
    private fun resumeDefaultMood() = createExitCommand()

    private fun setWorldPos(pos: Point) = setPos(pos)

    /**
     * Alias of direction2; Digs reads direction2 to sign the horizontal speed.
     */
    private var targetDir: Int
        get() = direction2
        set(value) {
            direction2 = value
        }

    private fun createSpineActor(name: String, animation: String, scale: Float) = loadSkeleton(name, animation, scale)

    private val skeleton get() = spineObject

    @get:JvmName("positionOf")
    private val position get() = getPosition()

    /**
     * Queues an optional stretch, a DelayAction whose argument depends on i (3 when i is 20,
     * otherwise 34), a stop, the forgot-something scene, a completion step, the exit command and a
     * one-second sleep.
     */
    private fun queueOpening(i: Int) {
        if (rig.canStretch() && !human.hasActiveSide()) {
            enqueueCommand(StretchAction())
        }
        if (i == 20) {
            enqueueCommand(DelayAction(3))
        } else {
            enqueueCommand(DelayAction(34))
        }
        enqueueCommand(StopMoveCommand())
        enqueueCommand(AnimAction("mini_scene/forgot_something"))
        enqueueCommand(DelayAction(2))
        enqueueCommand(CompleteAction())
        enqueueCommand(resumeDefaultMood())
        enqueueCommand(Sleep(1000L))
    }

    /**
     * Adds one condition to the base checks: no digging when the atlas name is "winter".
     */
    override fun canStart(): Boolean {
        return super.canStart() && atlasName != "winter"
    }

    override fun fillQueue() {
        // Looks only at the first animation name. Only "diging/dig" counts as digging, so any
        // other current animation makes phase 0 begin a new line.
        val wasDigging = spineActor.animationNames[0] in listOf("diging/dig")
        // Rain or more than 180 elapsed seconds ends the activity in either phase. It plays the
        // finish animation, raises the spade, walks to spotId and completes.
        if (isRaining || elapsedSeconds > 180f) {
            enqueueCommand(AnimAction("diging/dig_finish2"))
            enqueueCommand(ShowSpade(true))
            enqueueCommand(WalkTo(spotId, WalkTo.Mode.MOVE))
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(resumeDefaultMood())
            enqueueCommand(Complete())
        } else if (phase == 0) {
            if (wasDigging) {
                // One chance in five of finding treasure and ending; otherwise digging continues.
                val i = random.nextInt(5)
                if (i == 0) {
                    enqueueCommand(Treasure())
                    enqueueCommand(WalkTo(spotId, WalkTo.Mode.MOVE))
                    enqueueCommand(DelayAction(2))
                    enqueueCommand(CompleteAction())
                    enqueueCommand(resumeDefaultMood())
                    enqueueCommand(Complete())
                } else {
                    // The sweat chance falls as rig level rises. Level 0 gives 1.0, level 0.75
                    // gives sqrt(0.25) = 0.5, and level 1 gives 0. A level above 1 yields NaN, so
                    // the comparison is false and no sweat is rolled.
                    val sweatChance = sqrt(1.0f - rig.level())
                    val sweat = random.nextFloat() < sweatChance

                    // Signed horizontal drift since the last BeginLine. For example, worldX 300
                    // with a line start of 150 gives 150, which exceeds 125 in the positive
                    // direction. Past 125 either way, a new line starts with a 10-unit dig, after
                    // delay 1 for positive drift or delay 2 for negative.
                    val scrollOffset = actor.worldX - lineStartPos.toArray()[0]
                    if (scrollOffset > 0f && abs(scrollOffset) > 125f) {
                        if (sweat) {
                            enqueueCommand(AnimAction("diging/dig_sweat"))
                        }
                        enqueueCommand(AnimCommands.Delay(1))
                        enqueueCommand(BeginLine())
                        enqueueCommand(Digs(10))
                    } else if (scrollOffset < 0f && abs(scrollOffset) > 125f) {
                        if (sweat) {
                            enqueueCommand(AnimAction("diging/dig_sweat"))
                        }
                        enqueueCommand(AnimCommands.Delay(2))
                        enqueueCommand(BeginLine())
                        enqueueCommand(Digs(10))
                    } else if (sweat) {
                        enqueueCommand(Digs(75))
                        enqueueCommand(AnimAction("diging/dig_sweat"))
                        enqueueCommand(Digs(65))
                    } else {
                        enqueueCommand(Digs(140))
                    }
                }
            } else {
                // Not digging yet: lower the spade, play the start animation, mark the line start
                // and dig 10 units.
                enqueueCommand(ShowSpade(false))
                enqueueCommand(AnimAction("diging/dig_start2"))
                enqueueCommand(BeginLine())
                enqueueCommand(Digs(10))
            }
        } else if (phase == 1) {
            // Phase 1 does a short line, then a deep hole whose outcome is drawn uniformly from 0
            // to 3, then walks back and completes.
            enqueueCommand(ShowSpade(false))
            enqueueCommand(AnimAction("diging/dig_start2"))
            enqueueCommand(BeginLine())
            enqueueCommand(Digs(10))
            val depth = random.nextInt(4)
            enqueueCommand(DigDeep(depth))
            enqueueCommand(WalkTo(spotId, WalkTo.Mode.MOVE))
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            enqueueCommand(resumeDefaultMood())
            enqueueCommand(Complete())
        }
    }

    /**
     * Loads the chest, shovel and oil-jet skeletons. Only the oil jet is kept; it is scaled to the
     * actor and placed on layer 1.
     */
    override fun setup() {
        super.setup()
        createSpineActor("chest", "animation", 1f)
        createSpineActor("shovel", "animation", 1f)
        val oilJet = createSpineActor("diging_add", "oil_jet", actor.scale)
        oilJet.setLayer(1)
        oilActor = oilJet
    }

    /**
     * Disposes the oil jet, removes both hand items by name and stops listening for rain.
     */
    override fun onFinish() {
        oilActor?.dispose()
        human.removeItem("chest")
        human.removeItem("shovel")
        eventBus.unsubscribe(this)
    }

    private fun oilSpineObject(): SpineObject? {
        // Returns null until setup has created the oil actor.
        return (oilActor ?: return null).spineObject
    }

    /** Forward speed of the digger: only while the shovel pushes during "diging/dig". */
    private fun onDigProgress(name: String, time: Float): Float {
        // p is the fraction of the current loop on track 0: trackTime 2.5 over a 2.0 duration
        // gives 0.25. checkNotNull throws if track 0 has no entry. With p = 0.7 the result is 0.4
        // times walkSpeed; with p = 0.25 it is 0. Any other animation name yields NaN.
        val track = checkNotNull(skeleton.state.getCurrent(0))
        val p = (track.trackTime / track.trackDuration) % 1f
        return if (name == "diging/dig") {
            if (p in 0.59574467f..0.85106385f) {
                spineActor.walkSpeed * 0.4f
            } else {
                0f
            }
        } else {
            Float.NaN
        }
    }

    /** Animation events named "snd_*" play the matching sound. */
    private fun onDigEvent(entry: SpineTrackEntry, type: Int, name: String) {
        // Only animation events are handled; start, end and completion calls are ignored.
        if (type != SpineTrackEntry.EVENT) return

        if (name.startsWith("snd_")) {
            // Drops the four-character prefix and adds ".ogg", so an event "snd_dig" plays
            // "dig.ogg".
            val soundName = name.substring(4)
            soundManager.playSound("$soundName.ogg")
        }
    }

    /**
     * Attaches the shovel with first argument 1, where setShovelRaisedState uses 0; every other
     * attach argument is identical. Turning the state off removes the "shovel" item.
     */
    private fun setShovelOnState(z: Boolean) {
        if (z == shovelOn) return

        shovelOn = z

        val loc = Point(-65f, 55f).rotate(-130.0f)
        if (z) {
            human.attachItemToHand2(
                1,
                0,
                "shovel",
                null,
                0f,
                1f,
                loc,
                Point(0f),
                0f,
                130.0f,
            )
        } else {
            human.removeItem("shovel")
        }
    }

    /**
     * Used by ShowSpade and DigDeep. It shares the "shovel" item name with setShovelOnState, so
     * turning either state off removes that item.
     */
    private fun setShovelRaisedState(z: Boolean) {
        if (z == shovelRaised) return

        shovelRaised = z

        val loc = Point(-65f, 55f).rotate(-130.0f)
        if (z) {
            human.attachItemToHand2(
                0, 0, "shovel", null, 0f, 1f, loc, Point(0f), 0f, 130.0f
            )
        } else {
            human.removeItem("shovel")
        }
    }

    /**
     * Turned on by Treasure, or by DigDeep with depth 2, from their waitTrack blocks. The chest is
     * also removed by name in onFinish.
     */
    private fun setChestState(z: Boolean) {
        if (z == chestOn) return

        chestOn = z
        if (z) {
            human.attachItemToHand2(0, 2, "chest", null, 0f, 1f, Point(0f, 10f))
        } else {
            human.removeItem("chest")
        }
    }

    /**
     * Pauses the human and installs onDigProgress as the progress function that Digs reads. It
     * then picks the spot and, unless flag 1 is set, queues the approach.
     */
    override fun onStart() {
        human.setPaused(true)
        spineActor.setProgressFunction { name, time ->
            onDigProgress(name, time)
        }
        var walkAdvance = Point(0f)
        // Either node 36 or node 20, with equal chance.
        spotId = listOf(36, 20).random()
        if (spotId == 20) {
            // For spot 20 the start point lies beyond the node by 0.99 of the offset from node 3
            // to node 20. That same advance is later passed as the walk offset.
            walkAdvance = navigation.getNode(spotId).position
                .sub(navigation.getNode(3).position)
                .mul(0.99f)
            digStartPos = navigation.getNode(spotId).position
                .add(walkAdvance)
        } else {
            digStartPos = navigation.getNode(spotId).position
        }
        // With flag 1 the actor is placed at the start directly, facing direction 2 at spot 20,
        // and no approach is queued.
        if (hasFlag(1)) {
            setWorldPos(digStartPos)
            if (spotId == 20) {
                targetDir = 2
            }
        } else {
            // One time in five, the forgot-something opening runs before the spade is raised, with
            // idles on both sides.
            if (random.nextInt(5) == 0) {
                enqueueIdle()
                queueOpening(spotId)
                enqueueCommand(ShowSpade(true))
                enqueueIdle()
            } else {
                enqueueCommand(ShowSpade(true))
                enqueueIdle()
            }
            if (rig.canStretch() && !human.hasActiveSide()) {
                enqueueCommand(StretchAction())
            }
            // Spot 20 walks in MOVE_OFFSET mode, offset by walkAdvance, so the actor heads toward
            // digStartPos rather than the bare node.
            if (spotId == 20) {
                enqueueCommand(DelayAction(3))
                enqueueCommand(WalkTo(spotId, WalkTo.Mode.MOVE_OFFSET).also { it.setOffset(walkAdvance) })
            } else {
                // The route to the spot's node (DelayAction walks to its node).
                enqueueCommand(DelayAction(spotId))
            }
            enqueueCommand(StopMoveCommand())
        }

        // onFinish removes this subscription.
        eventBus.subscribe("rain", this)

    }

    /**
     * The cast is unchecked, so any payload that is not an EventBus.Event throws
     * ClassCastException.
     */
    override fun onEvent(e: Any) {
        onRainEvent(e as EventBus.Event)
    }

    /**
     * Once isOilFading is set, alpha drops by deltaMs/9000 per tick, so a fade from 1 takes 9
     * seconds; a 16 ms tick removes about 0.0018.
     */
    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)

        val spineObject = oilSpineObject()
        if (isOilFading && spineObject != null) {
            val alpha = spineObject.alpha - deltaMs / 1000.0f / 9.0f
            spineObject.alpha = alpha
        }
    }

    /**
     * Any event named "rain" sets isRaining and queues a switch to mode "run"; other names are
     * ignored.
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            isRaining = true
            enqueueCommand(SetModeCommand("run"))
        }
    }

    /**
     * When z is true, dig and sweat turns use "diging/rotation" and the other digAnimations use
     * "rotation/0". When z is false these names return null. All other names go to the base class.
     */
    override fun getTurnAnimation(walkAnim: String, z: Boolean): String? {
        return when {
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> if (z) "diging/rotation" else null
            walkAnim in digAnimations -> if (z) "rotation/0" else null
            else -> super.getTurnAnimation(walkAnim, z)
        }
    }

    /**
     * No blend out of "diging/hole_shovel", and none into the start, finish and throw-out
     * animations; every other pair keeps the base duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "diging/hole_shovel") return 0f

        return when {
            next in listOf("diging/dig_start2", "diging/dig_finish2", "diging/throw_out_shovel", "diging/throw_out_treasure") -> {
                0f
            }

            else -> {
                super.getTransitionDuration(cur, next)
            }
        }
    }

    /**
     * Records the current position as the line start and finishes immediately, so fillQueue
     * measures drift from this point.
     */
    inner class BeginLine : Command() {
        private val myDescription = "beginLine"

        override fun describe(): String {
            return myDescription
        }

        override fun execute() {
            this@GrandpaDiggingActivity.lineStartPos = position
            finish()
        }
    }

    /**
     * Loops "diging/dig" and moves the actor until it is myDist units along X from where this
     * command started.
     */
    inner class Digs(private val myDist: Int) : Command() {
        private val myDescription = "digs($myDist)"

        override fun describe(): String {
            return myDescription
        }

        override fun update(delta: Float) {
            // The target velocity is the progress speed signed by direction2. While the speed is
            // zero the actor eases toward rest at rate 6; otherwise it uses the motion state's
            // acceleration.
            val dir = DirectionUtil.toSign(direction2)
            val speed = spineActor.currentProgress
            val effectiveSpeed = if (speed > 0f) motionState.acceleration else 6f
            motionState.moveToward(Point(speed * dir, 0f), effectiveSpeed, delta)

            // Only horizontal distance counts. Rain or the 180-second limit also finish the
            // command early.
            val dist = abs(actor.worldX - digStartPos.toArray()[0])
            if (isRaining || elapsedSeconds > 180f || dist >= myDist) {
                finish()
            }
        }

        override fun execute() {
            // Resets the origin so each Digs measures its own run; Digs(10) stops 10 units from
            // here.
            digStartPos = position
            val trackEntry = animationQueue.setAnimation(0, "diging/dig", true)
            attachEventListener(trackEntry)
        }
    }

    /**
     * Routes this track entry's callbacks to onDigEvent. Each new entry needs its own call, and a
     * null entry is skipped.
     */
    private fun attachEventListener(trackEntry: SpineTrackEntry?) {
        trackEntry?.setListener { _, type, entry, name ->
            onDigEvent(entry, type, name)
        }
    }

    /**
     * Sets the raised-shovel state and finishes in the same call.
     */
    inner class ShowSpade(private val myShow: Boolean) : Command() {
        private val myDescription = "showSpade($myShow)"

        override fun describe(): String {
            return this.myDescription
        }

        override fun execute() {
            setShovelRaisedState(myShow)
            finish()
        }
    }

    /**
     * Plays the hole animation together with the oil skeleton. On completion it switches to an
     * ending chosen by myDepth: 0 climbs out, 1 throws out oil and plays the oil jet, 2 throws out
     * treasure, 3 throws out the shovel.
     */
    inner class DigDeep(private val myDepth: Int) : Command() {
        private val myDescription = "digDeep"

        override fun describe(): String {
            return this.myDescription
        }

        /**
         * Each update shows the oil actor and pins it to the actor, 4 units higher. The waitTrack
         * block on track 0 starts the oil fade and, for depth 2 or 3, attaches the chest or both
         * shovel states.
         */
        override fun update(delta: Float) {

            val oilActor = this@GrandpaDiggingActivity.oilActor
            oilActor?.setVisible(true)
            oilActor?.worldX = actor.worldX
            oilActor?.worldY = actor.worldY + 4f
            oilActor?.worldZ = actor.worldZ

            waitTrack(0, delta) {
                this@GrandpaDiggingActivity.isOilFading = true

                when (this@DigDeep.myDepth) {
                    2 -> {
                        setChestState(true)
                    }

                    3 -> {
                        setShovelRaisedState(true)
                        setShovelOnState(true)
                    }
                }
            }
        }

        override fun execute() {
            // The hole entry carries the sound listener, and the oil skeleton takes the actor's
            // direction.
            val trackEntry = animationQueue.setAnimation(0, "diging/dig_hole", false)
            attachEventListener(trackEntry)
            val direction = actor.direction
            this@GrandpaDiggingActivity.oilActor?.direction = direction
            // A zero default mix makes the oil skeleton cut between animations without blending.
            oilSpineObject()?.setDefaultMix(0f)
            oilSpineObject()?.setAnimation(0, "dig_hole", false)
            when (myDepth) {
                0 -> {
                    trackEntry?.runOnComplete {
                        this@GrandpaDiggingActivity.animationQueue.setAnimation(
                            0,
                            "diging/climb_out",
                            false
                        )
                        setShovelRaisedState(false)
                    }
                }

                1 -> {
                    // Depth 1 is the only ending that switches the oil skeleton to "oil_jet".
                    trackEntry?.runOnComplete {
                        this@GrandpaDiggingActivity.animationQueue.setAnimation(
                            0,
                            "diging/throw_out_oil",
                            false
                        )
                        animationQueue.addAnimation(0, "mini_scene/scratch_head", false, true)
                        oilSpineObject()?.setAnimation(0, "oil_jet", false)
                        setShovelRaisedState(false)
                    }
                }

                2 -> {
                    trackEntry?.runOnComplete {
                        // The replacement entry gets its own sound listener, since the listener
                        // set in execute belongs to the hole entry.
                        this@GrandpaDiggingActivity.attachEventListener(
                            this@GrandpaDiggingActivity.animationQueue.setAnimation(
                                0,
                                "diging/throw_out_treasure",
                                false
                            )
                        )
                        animationQueue.addAnimation(0, "diging/climb_out_treasure", false, true)
                        animationQueue.addAnimation(0, "diging/hole_treasure", false, true)
                        setShovelRaisedState(false)
                    }
                }

                3 -> {
                    trackEntry?.runOnComplete {
                        this@GrandpaDiggingActivity.attachEventListener(
                            this@GrandpaDiggingActivity.animationQueue.setAnimation(
                                0,
                                "diging/throw_out_shovel",
                                false
                            )
                        )
                        animationQueue.addAnimation(0, "diging/climb_out_shovel", false, true)
                        // Depth 3 leaves the raised state alone here; its update block turns both
                        // shovel states on instead.
                        this@GrandpaDiggingActivity.attachEventListener(
                            animationQueue.addAnimation(0, "diging/hole_shovel", false, true)
                        )
                    }
                }

            }
        }
    }

    /**
     * Plays the treasure animation once; the waitTrack block attaches the chest.
     */
    inner class Treasure : Command() {
        private val myDescription = "treasure"
        override fun describe(): String = myDescription

        override fun update(delta: Float) {
            waitTrack(0, delta) {
                setChestState(true)
            }
        }

        override fun execute() {
            animationQueue.setAnimation(0, "diging/dig_treasure", false)
        }
    }

    /**
     * Plays one named animation on track 0 and waits on it through waitTrack.
     */
    inner class AnimAction(private val animName: String) : Command() {
        private val myDescription = "action($animName)"
        override fun describe(): String = myDescription

        override fun update(delta: Float) {
            waitTrack(0, delta)
        }

        override fun execute() {
            animationQueue.setAnimation(0, animName, false)
        }
    }

    companion object
}

/**
 * Read by Digs as the forward speed that onDigProgress produces.
 */
private val SpineActor.currentProgress: Float
    get() = getCurrentProgress()
