/*
 * Scripts a scene around the apple tree in which the actor kicks and shakes it, with the tree's
 * reaction chosen by the landscape's season. onShow loads an overlay skeleton, queues a random run
 * of TreeAnimationAction and ShakeMegaAction commands, dispatches a persistent "tree_shake" event
 * and subscribes to "rain". Each command plays a character animation from treeAnimationPaths and a
 * tree animation from treeAnimationNames on the "tree_spn" skeleton, and in autumn or winter it
 * can also show the overlay with a winterAnimationNames clip. A rain event replaces whatever is
 * still queued with an umbrella sequence and an exit, and onStop undoes the listener, the signal
 * and the overlay's visibility.
 */
package app.grandpa

import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import engine.GameSpeed
import color.ColorTransform
import events.EventBus
import geom.Point
import geom.Vector3
import script.ScreenHost
import kotlin.math.exp
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.setVisible
import rs.lib.mp.pixi.getScale
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import village.ActorController
import village.SceneContent

class GrandpaAppleTree : GrandpaBaseAction("grandpa_apple_tree"),
    EventBus.EventListener {
    /**
     * Overlay skeleton loaded in onShow; it stays null before that, which is why every use goes
     * through a safe call.
     */
    private var treeActor: SpineActor? = null
    /**
     * Created on the first read of landscapeRef, with target node 8, facing -1 and mode 1 set in
     * its init block.
     */
    private val contentLazy: Lazy<TreeActorBuilder> = lazy { TreeActorBuilder() }
    /**
     * Character animations indexed by command action number; 5 and 6 are the winter substitutes
     * picked by adjustKickIndex for 0 and 2. Any path here makes resolveWalkAnim answer
     * "rotation/0" or null, and entries 3 and 8 start with no blend in getTransitionDuration.
     */
    private val treeAnimationPaths: Array<String> = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat",
    )
    /**
     * Animations for the "tree_spn" skeleton; 0 to 3 are the plain versions, 4 to 7 the autumn and
     * winter variants, and 8 is the idle that update loops once both tracks finish.
     */
    private val treeAnimationNames: Array<String> = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle",
    )
    /**
     * Clips for the overlay skeleton, indexed by resolveShakeIndex; entry 2 is also the animation
     * it is loaded with.
     */
    private val winterAnimationNames: Array<String> = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega",
    )
    /**
     * Only these seasons allow the plain shake (action 1) in the random run and the
     * collect-then-juggle-or-eat ending.
     */
    private val summerSeasons: kotlin.collections.List<String> = listOf("summer")

    override val landscapeRef: SceneContent get() = contentLazy.value

    private fun addSpineActor(name: String, animation: String, scale: Float) = loadSkeleton(name, animation, scale)

    @JvmName("containerOf")
    private fun getContainer() = container

    @JvmName("landscapeViewOf")
    private fun getLandscapeView() = landscapeView

    // Asked to end (not at load: the kicks and shakes are queued only in onShow, after the load).
    override fun requestFinish() {
        finishIfEmpty()
    }

    /**
     * Reverses the setup from onShow; before onShow findTreeSpine returns null, so the hide step
     * is then skipped.
     */
    override fun onStop() {
        getSceneFactory().getSignals().remove("tree_shake")
        eventBus.removeListener(this)
        val spine = findTreeSpine()
        spine?.setVisible(false)
    }

    override fun onEvent(event: Any?) {
        // The cast expects every delivered event to be an EventBus.Event; onRainEvent then drops
        // any type other than "rain".
        onRainEvent(event as EventBus.Event)
    }

    override fun onShow() {
        playUmbrellaAnimation()
        treeActor = addSpineActor("tree_add", winterAnimationNames[2], 1f)

        // The loop body runs count + 1 times because the break comes after the work; a count of 2
        // gives passes i = 0, 1, 2, so three kicks, each followed by a look into the sky (action
        // 4) on a coin flip.
        var count = scriptRandom.nextIntInRange(1, 3)
        var i = 0
        if (count >= 0) {
            while (true) {
                enqueueCommand(TreeAnimationAction(0))
                if (scriptRandom.nextBoolean()) {
                    // Action 4 is not below 3, so execute plays only the character animation and
                    // leaves the tree skeleton alone.
                    enqueueCommand(TreeAnimationAction(4))
                }
                if (i == count) break
                i += 1
            }
        }

        // Winter applies ColorTransform.create(0f) to both apple slots, queues count + 1 plain
        // shakes (action 1) and ends with one mega shake (action 2), which adjustKickIndex and
        // resolveAnimationIndex turn into the winter clips.
        if (getLandscapeView().getContext().getSeasonState().getSeasonId() == "winter") {
            getSpineOfActor().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            getSpineOfActor().setSlotColorTransform("apple_2", ColorTransform.create(0f))
            count = scriptRandom.nextIntInRange(1, 3)
            i = 0
            if (count >= 0) {
                while (true) {
                    enqueueCommand(TreeAnimationAction(1))
                    if (i == count) break
                    i += 1
                }
            }
            enqueueCommand(TreeAnimationAction(2))
        } else {
            // In "spring" and "naked" only the kicks queued above play; no shakes follow.
            if (listOf("spring", "naked").contains(getLandscapeView().getContext().getSeasonState().getSeasonId())) {
                getSpineOfActor().setSlotColorTransform("apple_1", ColorTransform.create(0f))
                getSpineOfActor().setSlotColorTransform("apple_2", ColorTransform.create(0f))
            } else {
                count = scriptRandom.nextIntInRange(3, 6)
                i = 0
                if (count >= 0) {
                    while (true) {
                        // Kind 0 becomes a plain shake only in summer; elsewhere it is bumped to
                        // 1. For example in autumn a roll of 0 or 1 both queue
                        // TreeAnimationAction(2), and a roll of 2 queues ShakeMegaAction, so
                        // autumn never gets the plain shake here.
                        var actionKind = scriptRandom.nextInt(3)
                        if (actionKind == 0 && !summerSeasons.contains(getLandscapeView().getContext().getSeasonState().getSeasonId())) {
                            actionKind = 1
                        }
                        if (actionKind != 0) {
                            if (actionKind != 1) {
                                if (actionKind == 2) {
                                    enqueueCommand(ShakeMegaAction())
                                }
                            } else {
                                enqueueCommand(TreeAnimationAction(2))
                            }
                        } else {
                            enqueueCommand(TreeAnimationAction(1))
                        }
                        if (i == count) break
                        i += 1
                    }
                }

                // Summer closes with the collection clip (7) and then juggling (3) or eating (8);
                // none of these is below 3, so the tree skeleton keeps its current animation.
                if (summerSeasons.contains(getLandscapeView().getContext().getSeasonState().getSeasonId())) {
                    enqueueCommand(TreeAnimationAction(7))
                    if (scriptRandom.nextBoolean()) {
                        enqueueCommand(TreeAnimationAction(3))
                    } else {
                        enqueueCommand(TreeAnimationAction(8))
                    }
                }
            }
        }

        // Dispatched only after the queue is filled; the rain listener is added last, so a rain
        // dispatched while the queue is being built is not seen.
        eventBus.dispatch(
            EventBus.Event("tree_shake", this, persistent = true),
        )
        eventBus.addListener("rain", this)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.getType() != "rain") return

        // Rain is ignored while a GrandpaBehavior or Complete command is current. A rain during
        // the umbrella sequence itself finds UmbrellaOpenAction or a later command current, so it
        // clears and restarts that sequence.
        val shouldReturnNow = listOf(GrandpaActor.GrandpaBehavior::class, Complete::class).contains(
            getCommandQueue().getCurrentCommandClass(),
        )
        if (shouldReturnNow) return

        // Drops the remaining kicks and shakes so the umbrella sequence, CompleteAction, exit
        // command and Complete run next in that order.
        getCommandQueue().clear()
        enqueueCommand(UmbrellaOpenAction())
        enqueueCommand(DelayAction(2))
        enqueueCommand(UmbrellaCloseAction())
        enqueueCommand(CompleteAction())
        enqueueCommand(createExitCommand())
        enqueueCommand(Complete())
    }

    /**
     * For the tree scenes the walk animation is replaced by "rotation/0" when focus is true and by
     * null otherwise; all other names go to the base class.
     */
    override fun resolveWalkAnim(walkAnim: String, focus: Boolean): String? {
        if (treeAnimationPaths.contains(walkAnim)) {
            return if (focus) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, focus)
    }

    /**
     * A missing "tree_spn" child or one of another type makes the cast throw, so this needs the
     * skeleton to be in the container.
     */
    private fun findTreeActor(): SpineActor = getContainer().getChildByName("tree_spn") as SpineActor

    private fun findTreeSpine(): SpineObject? {
        return treeActor?.getSpineObject()
    }

    // Index into treeAnimationPaths; in winter the kick and mega shake use the winter scenes.
    private fun adjustKickIndex(actionIndex: Int): Int {
        // Example: in winter action 0 becomes 5 ("mini_scene/kick_the_winter_tree") and 2 becomes
        // 6; action 1 keeps "apple/shake_apple_tree" in every season.
        return when (actionIndex) {
            0 -> if (getLandscapeView().getContext().getSeasonState().getSeasonId() == "winter") 5 else actionIndex
            2 -> if (getLandscapeView().getContext().getSeasonState().getSeasonId() == "winter") 6 else actionIndex
            else -> actionIndex
        }
    }

    // Index into treeAnimationNames for the tree itself, depending on the season.
    private fun resolveAnimationIndex(actionIndex: Int): Int {
        // Example: autumn turns 0 into 4 ("kick_autumn_tree") and 2 into 5; winter turns them into
        // 6 and 7; action 1 stays "shake_apple_tree" everywhere.
        return when (actionIndex) {
            0 -> when (getLandscapeView().getContext().getSeasonState().getSeasonId()) {
                "autumn" -> 4
                "winter" -> 6
                else -> actionIndex
            }

            in 2..3 -> when (getLandscapeView().getContext().getSeasonState().getSeasonId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> actionIndex
            }

            else -> actionIndex
        }
    }

    // Index into winterAnimationNames for the overlay tree, or -1 when it stays hidden.
    private fun resolveShakeIndex(actionIndex: Int): Int {
        // Example: winter gives 0 for actions 0 and 1 and 2 for action 2, autumn gives 1 only for
        // action 2, and summer, spring and "naked" always give -1.
        return when (actionIndex) {
            0 -> when (getLandscapeView().getContext().getSeasonState().getSeasonId()) {
                "winter" -> 0
                else -> -1
            }

            1 -> when (getLandscapeView().getContext().getSeasonState().getSeasonId()) {
                "winter" -> 0
                else -> -1
            }

            in 2..3 -> when (getLandscapeView().getContext().getSeasonState().getSeasonId()) {
                "autumn" -> 1
                "winter" -> 2
                else -> -1
            }

            else -> -1
        }
    }

    private fun getSpineOfActor(): SpineObject {
        return findTreeActor().getSpineObject()
    }

    /**
     * Juggling and eating start at once with no blend from the previous animation.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next == treeAnimationPaths[3] || next == treeAnimationPaths[8]) {
            return 0.0f
        }
        return super.getTransitionDuration(cur, next)
    }

    private inner class TreeActorBuilder : ActorController() {
        /**
         * Makes the enclosing scene action the host of this controller.
         */
        override fun getHost(): ScreenHost = this@GrandpaAppleTree

        init {
            setTargetNode(8)
            setFacing(-1f)
            setMode(1)
        }
    }

    inner class TreeAnimationAction(private val actionIndex: Int) : Command() {
        /**
         * Built once from the action number and returned by describe.
         */
        private val label: String = "action($actionIndex)"

        override fun describe(): String = label

        override fun update(dt: Float) {
            // Ease the actor towards navigation node 8 and damp its velocity.
            val targetRig = getNavigation().getNode(8)
            // Example of the easing: with dt = 0.5 the decay is e^-1, about 0.37, so an actor at x
            // = 10 with the node at x = 0 moves to about 3.7. The Z target sits one unit below the
            // node's second coordinate, and velocity shrinks by 0.7 each call whatever dt is.
            val point = targetRig.getPosition()
            val centerX = getActor().getWorldX()
            val decay = exp(-dt * 2f)

            getActor().setWorldX(point.getCoords()[0] + (centerX - point.getCoords()[0]) * decay)
            val centerZ = getActor().getWorldZ()
            val targetZ = point.getCoords()[1] - 1f
            getActor().setWorldZ(targetZ + (centerZ - targetZ) * decay)

            val motion = getMotionState()
            val velocity = motion.getVelocity()
            motion.setVelocity(
                Vector3(
                    velocity.getComponents()[0] * 0.7f,
                    velocity.getComponents()[1] * 0.7f,
                    velocity.getComponents()[2] * 0.7f,
                ),
            )

            // The predicate is true only when the character's track 0 and the tree's track 0 are
            // each empty or complete; on that call it also starts the looping idle on the tree at
            // the game time scale.
            waitUntil(dt) {
                val trackHasTreeEntry = getSpineActor().getTrackEntries()[0]
                val stateHasTreeAnim = getSpineOfActor().getState().getCurrent(0)
                if ((trackHasTreeEntry == null || trackHasTreeEntry.isComplete()) &&
                    (stateHasTreeAnim == null || stateHasTreeAnim.isComplete())
                ) {
                    getSpineOfActor().setAnimation(0, treeAnimationNames[8], true, false).setTimeScale(
                        GameSpeed.getTimeScale(),
                    )
                    true
                } else {
                    false
                }
            }

            // The overlay follows the actor's X and Y and sits one unit lower in Z.
            treeActor?.setWorldX(getActor().getWorldX())
            treeActor?.setWorldY(getActor().getWorldY())
            treeActor?.setWorldZ(getActor().getWorldZ() - 1f)
        }

        override fun execute() {
            val motion = getMotionState()
            val velocity = motion.getVelocity()
            // Copies the coordinates of Point(0f) into the X and Z velocity components; Y is left
            // as it is.
            val point = Point(0f)
            velocity.getComponents()[0] = point.getCoords()[0]
            velocity.getComponents()[2] = point.getCoords()[1]

            val animationIndex = adjustKickIndex(actionIndex)
            // A null track gets no listener. Sounds on the "snd" event depend on the adjusted
            // index: 0 and 5 play kick.ogg, 1 plays treeshake.ogg, 2 plays treeshake2.ogg, and 3,
            // 4, 6, 7 and 8 attach nothing.
            val track = getAnimationQueue().playAnimation(0, treeAnimationPaths[animationIndex], false)
            when (animationIndex) {
                0, 5 -> track?.setListener { _, type, _, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        val soundHandle = soundManager.createSound("kick.ogg")
                        soundManager.play(soundHandle)
                    }
                }

                1 -> track?.setListener { _, type, _, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        val soundHandle = soundManager.createSound("treeshake.ogg")
                        soundManager.play(soundHandle)
                    }
                }

                2 -> track?.setListener { _, type, _, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        val soundHandle = soundManager.createSound("treeshake2.ogg")
                        soundManager.play(soundHandle)
                    }
                }
            }

            // Only actions 0 to 2 drive the tree skeleton, each with kick2.ogg on its "snd" event;
            // the overlay is shown, scaled to the actor and started only when resolveShakeIndex is
            // not -1.
            if (actionIndex < 3) {
                val resolvedIndex = resolveAnimationIndex(actionIndex)
                val spineTrack = getSpineOfActor().setAnimation(0, treeAnimationNames[resolvedIndex], false, false)
                spineTrack.setTimeScale(GameSpeed.getTimeScale())
                spineTrack.setListener { _, type, _, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        val soundHandle = soundManager.createSound("kick2.ogg")
                        soundManager.play(soundHandle)
                    }
                }
                val winterIndex = resolveShakeIndex(actionIndex)
                if (winterIndex >= 0) {
                    treeActor?.setVisible(true)
                    treeActor?.setScale(getActor().getScale())
                    val winterTree = findTreeSpine()
                    winterTree?.setAnimation(0, winterAnimationNames[winterIndex], false, false)
                }
            }
        }
    }

    /**
     * Shares update with TreeAnimationAction but differs in execute: the character clip always
     * comes from adjustKickIndex(2) with treeshake2.ogg attached, so winter index 6 gets a sound
     * here, and the tree plays "shake_apple_tree_mega2" outside autumn and winter.
     */
    inner class ShakeMegaAction : Command() {
        private val label: String = "shakeMega2"

        override fun describe(): String = label

        override fun update(dt: Float) {
            // Ease the actor towards navigation node 8 and damp its velocity.
            val targetRig = getNavigation().getNode(8)
            val point = targetRig.getPosition()
            val centerX = getActor().getWorldX()
            val decay = exp(-dt * 2f)

            getActor().setWorldX(point.getCoords()[0] + (centerX - point.getCoords()[0]) * decay)
            val centerZ = getActor().getWorldZ()
            val targetZ = point.getCoords()[1] - 1f
            getActor().setWorldZ(targetZ + (centerZ - targetZ) * decay)

            val motion = getMotionState()
            val velocity = motion.getVelocity()
            motion.setVelocity(
                Vector3(
                    velocity.getComponents()[0] * 0.7f,
                    velocity.getComponents()[1] * 0.7f,
                    velocity.getComponents()[2] * 0.7f,
                ),
            )

            waitUntil(dt) {
                val trackHasTreeEntry = getSpineActor().getTrackEntries()[0]
                val stateHasTreeAnim = getSpineOfActor().getState().getCurrent(0)
                if ((trackHasTreeEntry == null || trackHasTreeEntry.isComplete()) &&
                    (stateHasTreeAnim == null || stateHasTreeAnim.isComplete())
                ) {
                    getSpineOfActor().setAnimation(0, treeAnimationNames[8], true, false).setTimeScale(
                        GameSpeed.getTimeScale(),
                    )
                    true
                } else {
                    false
                }
            }

            treeActor?.setWorldX(getActor().getWorldX())
            treeActor?.setWorldY(getActor().getWorldY())
            treeActor?.setWorldZ(getActor().getWorldZ() - 1f)
        }

        override fun execute() {
            val motion = getMotionState()
            val velocity = motion.getVelocity()
            val point = Point(0f)
            velocity.getComponents()[0] = point.getCoords()[0]
            velocity.getComponents()[2] = point.getCoords()[1]

            val animationIndex = adjustKickIndex(2)
            val track = getAnimationQueue().playAnimation(0, treeAnimationPaths[animationIndex], false)
            track?.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                    val soundHandle = soundManager.createSound("treeshake2.ogg")
                    soundManager.play(soundHandle)
                }
            }

            // Autumn uses 5 and winter uses 7 as for action 2; every other season falls back to 3.
            val megaIndex = when (getLandscapeView().getContext().getSeasonState().getSeasonId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val spineTrack = getSpineOfActor().setAnimation(0, treeAnimationNames[megaIndex], false, false)
            spineTrack.setTimeScale(GameSpeed.getTimeScale())
            spineTrack.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                    val soundHandle = soundManager.createSound("kick2.ogg")
                    soundManager.play(soundHandle)
                }
            }

            val winterIndex = resolveShakeIndex(2)
            if (winterIndex >= 0) {
                treeActor?.setVisible(true)
                treeActor?.setScale(getActor().getScale())
                val winterTree = findTreeSpine()
                winterTree?.setAnimation(0, winterAnimationNames[winterIndex], false, false)
            }
        }
    }

    companion object
}

/**
 * Reads the actor property of the scene action for the commands' positioning code.
 */
private fun GrandpaAppleTree.getActor(): Actor = actor

/** The game's time scale (its speed). */
private fun GameSpeed.getTimeScale(): Float = speed
