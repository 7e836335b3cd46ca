/*
 * Runs a patty-cake clapping game between grandpa and grandma, one step method per partner. Each
 * step bumps a shared counter, and the rounds go from a start clip, through default clap rounds,
 * to a confused and consolation ending once counterHalf reaches a random cycle length. Clap rounds
 * play faster as the counter grows and play a random clap sound on each clap event. randomizeSetup
 * picks the side and terrain, and the two actor configs read both values when they are built, so
 * it must run first. Each config's actor, on reset, either joins the pair or plays a short solo
 * reaction and idles.
 */
package app.cats

import app.action.ActionWrapper
import app.command.BarrierCommand
import app.command.Command
import app.command.EndCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseAction
import direction.directionSign
import direction.opposite
import kotlin.math.floor
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import script.ScreenHost
import spine.actor.AnimationSettings
import v4.WeightedRandom
import util.pick
import village.ActorController
import village.IdleSceneContent
import village.ScriptSpineActor
import walk.WalkTransitionBase

class PattyCakeScene(
    val grandpa: GrandpaActor,
    val grandma: Grandma,
) : LandscapeBehavior(grandpa, grandma) {
    val baseAnim: String = "patty_cake"
    val interactionName: String get() = baseAnim

    /**
     * 1 or 2: grandpa's slot; grandma always takes the opposite one. It stays 2 unless
     * randomizeSetup runs.
     */
    var side: Int = 2
        private set

    private var terrain: WalkTransitionBase.TerrainType = WalkTransitionBase.TerrainType.ROAD
    /**
     * Drawn once per scene from 5 to 19 inclusive; it sets both how many rounds are played and how
     * fast the speed-up grows.
     */
    private val cycleLength: Int = Random.nextInt(5, 20)

    init {
        // One side's last steps end its own part: the other's ending must not cut them off.
        allowFinish = false
    }
    /**
     * Drawn once with a 70% chance. It picks the confused and consolation variants and each body's
     * solo reaction, so both partners always agree.
     */
    val isLaughing: Boolean = Random.nextDouble() < 0.7
    private val confusedAnim: String get() = if (isLaughing) "patty_cake/confused" else "patty_cake/confused2"
    private val consolationAnim: String get() = if (isLaughing) "patty_cake/consolation" else "patty_cake/consolation2"

    /**
     * Only tree terrain shifts the actors, by 51; every other terrain uses 0.
     */
    private val terrainOffset: Int
        get() = when (terrain) {
            WalkTransitionBase.TerrainType.TREE -> 51
            else -> 0
        }

    val terrainConfig: WalkTransitionBase
        get() = landscape.terrainConfigs.forType(terrain)

    /**
     * Speed grows by 1.5/cycleLength every two counter steps, from 1.5. With cycleLength 10 and
     * counter 6: floor(3) = 3, (3/10 + 1) × 1.5 = 1.95. Float division keeps the fraction.
     */
    private fun computeSpeed(): Float {
        val cycleProgress = floor(counter / 2.0f)
        return (cycleProgress / cycleLength + 1) * 1.5f
    }

    override fun onFirstActorStep(s: ScriptSpineActor) {
        require(s is GrandpaBaseAction)
        advanceCounter(counter + 1)
        when {
            counterHalf == 0 -> {
                // Puts grandpa one z unit below grandma's script actor for drawing while he walks
                // to a point 75 units off her.
                s.sceneActor.setPseudoZ(scriptActor.spineActor.worldZ - 1.0f)
                s.playAnimation("patty_cake/start")
                grandpa.walkTo(grandma, -75f, 0f)
            }

            // At or past the cycle length this side ends: confused clip, then consolation, then it
            // leaves the scene.
            counterHalf >= cycleLength -> {
                s.enqueueCommand(BarrierCommand())
                queueNamedAnimation(s, confusedAnim)
                // The callback comes after the confused clip in the queue, so grandpa follows
                // grandma and moves one z unit above her only once the confusion is played.
                s.scheduleCallback {
                    grandpa.followGrandma(grandma)
                    s.sceneActor.setPseudoZ(scriptActor.spineActor.worldZ + 1.0f)
                }
                s.enqueueCommand(BarrierCommand())
                // The non-laughing consolation goes through GrandpaWinAnimation, which drops
                // grandpa back below grandma at its after_candy_pass event.
                if (!isLaughing) {
                    s.enqueueCommand(GrandpaWinAnimation(consolationAnim))
                } else {
                    s.playAnimation(consolationAnim)
                }
                // NaN clears the forced depth before grandpa finishes, as onEnd does too.
                s.scheduleCallback { s.sceneActor.setPseudoZ(Float.NaN) }
                s.scheduleCallback {
                    s.spineActor.finishActivity()
                    s.extractAi()
                }
            }

            else -> {
                s.enqueueCommand(BarrierCommand())
                queueNamedAnimation(s, "patty_cake/default")
            }
        }
    }

    override fun onSecondActorStep(s: ScriptSpineActor) {
        require(s is GrandmaMood)
        advanceCounter(counter + 1)
        when {
            counterHalf == 0 -> {
                s.playAnimation("patty_cake/start")
            }

            counterHalf >= cycleLength -> {
                s.enqueueCommand(BarrierCommand())
                queueNamedAnimation(s, confusedAnim)
                // Grandma adds her laughter clip only in the laughing variant, between the
                // confused clip and the consolation.
                if (isLaughing) {
                    s.playAnimation("patty_cake/laughter")
                }
                s.enqueueCommand(BarrierCommand())
                s.playAnimation(consolationAnim)
                s.scheduleCallback {
                    s.spineActor.finishActivity()
                    s.extractAi()
                }
            }

            else -> {
                s.enqueueCommand(BarrierCommand())
                queueNamedAnimation(s, "patty_cake/default")
            }
        }
    }

    /**
     * Every clap round goes through ClapAnimation, so its speed and clap sounds come from the
     * current counter.
     */
    private fun queueNamedAnimation(s: ScriptSpineActor, name: String) {
        s.enqueueCommand(ClapAnimation(name))
    }

    override fun onEnd() {
        grandpa.setPseudoZ(Float.NaN)
    }

    fun prepare() = randomizeSetup()

    /**
     * Weights 0.5 and 0.4 favour road slightly over tree. Call it before GrandpaBody and
     * GrandmaBody: their configs read side and terrain when built.
     */
    fun randomizeSetup() {
        side = if (Random.nextBoolean()) 1 else 2
        terrain = WeightedRandom(
            arrayOf(
                Pair(0.5f, WalkTransitionBase.TerrainType.ROAD),
                Pair(0.4f, WalkTransitionBase.TerrainType.TREE),
            ),
        ).next()
    }

    /**
     * Each call builds a new config that reads side and terrain when it is made.
     */
    fun GrandpaBody() = GrandpaActorConfig()

    fun GrandmaBody() = GrandmaActorConfig()

    inner class GrandpaActorConfig : ActorController() {
        init {
            setOffset(terrainOffset)
            setSlotX(side)
            setSpacing(0f)
            // Row count is the terrain row minus the node's row cell plus one: row 5 and cell 3
            // give 3 rows.
            setRowCount(terrainConfig.row - landscape.navigation.nodeFor(zone).region.cell[1] + 1)
            setLoop(true)
        }

        override fun createActor(): ScreenHost {
            val scene = this@PattyCakeScene
            return object : GrandpaBaseAction("grandpa-patty-cake") {
                /**
                 * Patty-cake clips are never excluded for this actor; any other clip is left to
                 * the base rule.
                 */
                override fun isExcludedAnim(baseAnim: String): Boolean {
                    return if (!baseAnim.startsWith("patty_cake")) {
                        super.isExcludedAnim(baseAnim)
                    } else {
                        false
                    }
                }

                private val isNotLaughing: Boolean
                    get() = !scene.isLaughing

                /** Joins the pair: this script's queue is driven by [scene] until it finishes. */
                private fun joinPair(scene: DualScriptBehavior) {
                    behavior = scene
                }

                override fun onReset() {
                    // Both partners must still be in the patty-cake activity. If grandma is only
                    // heading into it, grandpa scratches his head; otherwise he hands his queue to
                    // the scene.
                    if (human.isActivityActive(scene.baseAnim) && scene.grandma.isActivityActive(scene.baseAnim)) {
                        if (scene.grandma.goingActivity == scene.baseAnim) {
                            playAnimation("mini_scene/scratch_head")
                        } else {
                            scheduleCallback { joinPair(scene) }
                        }
                    } else {
                        // Going solo: in the non-laughing variant grandpa first plays a random
                        // default clip, then idles in a loop until the end command.
                        if (isNotLaughing) {
                            playAnimation(GrandpaActor.defaultAnim().pick())
                        }
                        runAction(ActionWrapper(IdleSceneContent().apply { setLoop(true) }))
                        enqueueCommand(EndCommand())
                    }
                }

                override fun onRelease() {
                    human.enterGoingActivityIfAny()
                }
            }
        }
    }

    inner class GrandmaActorConfig : ActorController() {
        init {
            // Grandma mirrors grandpa: opposite slot, 83 units off him on the side's sign, and the
            // same offset and rows.
            setSlotX(side.opposite())
            setOffset(terrainOffset)
            setSpacing(side.directionSign() * 83f)
            setRowCount(terrainConfig.row - landscape.navigation.nodeFor(zone).region.cell[1] + 1)
            setLoop(true)
        }

        override fun createActor(): ScreenHost {
            val scene = this@PattyCakeScene
            return object : GrandmaMood("grandma-patty-cake") {
                override fun isExcludedAnim(baseAnim: String): Boolean {
                    // Grandma also keeps her dance and idle clips, used in her solo reaction
                    // below.
                    return if (!baseAnim.startsWith("patty_cake") && !baseAnim.startsWith("dance")
                        && !baseAnim.startsWith("idle")
                    ) {
                        super.isExcludedAnim(baseAnim)
                    } else {
                        false
                    }
                }

                private val shouldLaugh: Boolean
                    get() = scene.isLaughing

                override fun onReset() {
                    // When grandpa is only heading into the game, grandma waits on idle/0; when
                    // both are in it, she does nothing here.
                    if (human.isActivityActive(scene.baseAnim) && scene.grandpa.isActivityActive(scene.baseAnim)) {
                        if (scene.grandpa.goingActivity == scene.baseAnim) {
                            playAnimation("idle/0")
                        }
                    } else {
                        // In the laughing variant grandma dances happily before idling alone.
                        if (shouldLaugh) {
                            playAnimation("dance/happy/start")
                            playAnimation("dance/happy/default")
                            playAnimation("dance/happy/end")
                        }
                        runAction(ActionWrapper(IdleSceneContent().apply { setLoop(true) }))
                        enqueueCommand(EndCommand())
                    }
                }

                override fun onRelease() {
                    human.enterGoingActivityIfAny()
                }
            }
        }
    }

    /**
     * Plays one clap round on track 0 at computeSpeed's rate and finishes when that track is done.
     */
    private inner class ClapAnimation(private val animName: String) : Command() {
        override fun describe(): String {
            return "clap"
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun execute() {
            val entry: SpineTrackEntry? = location.animationQueue.addTrack(
                0,
                AnimationSettings(animName, false, timeScale = computeSpeed()),
            )
            entry?.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT) {
                    // Picks a sound variant from 1 to 9 per event, e.g. clap4 or clapd4; events
                    // with other names play nothing.
                    val n: Int = Random.nextInt(1, 10)
                    var soundFile: String? = null
                    if (eventName == "clap") {
                        soundFile = "clap" + n
                    } else if (eventName == "clap_double") {
                        soundFile = "clapd" + n
                    }
                    if (soundFile != null) {
                        location.soundManager.playSound(soundFile)
                    }
                }
            }
        }
    }

    /**
     * Plays grandpa's consolation and moves him back one z unit below grandma when the clip
     * reaches after_candy_pass.
     */
    private inner class GrandpaWinAnimation(private val animName: String) : Command() {
        override fun describe(): String {
            return "grandpaWin"
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun execute() {
            val entry: SpineTrackEntry? = location.animationQueue.addTrack(
                0,
                AnimationSettings(animName, false),
            )
            entry?.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT && eventName == "after_candy_pass") {
                    location.sceneActor.setPseudoZ(scriptActor.spineActor.worldZ - 1.0f)
                }
            }
        }
    }

    /** The partner's script (grandma's), whose depth grandpa is drawn against. */
    private val scriptActor: ScriptSpineActor get() = scriptB
}

/** The actor a scene's script plays. */
private val ScriptSpineActor.sceneActor get() = spineActor

/** Queues [script] to run in this script's place, as the body scripts name it. */
private fun ScriptSpineActor.runAction(script: ScreenHost) = add(script)

/** The walk-graph node the controller places its actor at (the terrain's node). */
private val ActorController.zone: Int get() = targetIndex
