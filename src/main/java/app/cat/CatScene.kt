package app.cat

import animal.script.AnimalAction
import animal.script.AnimalScript
import app.cats.DualScriptBehavior
import app.command.Command
import spine.actor.SpineActor
import village.ActorController
import yo.lib.mp.gl.landscape.core.LandscapeContext
import math.MathUtil
import kotlin.math.exp
import kotlin.random.Random

abstract class CatScene : AnimalScript("cat") {
    private var fadeRemaining = 0f
    private var fadeStartZ = 0f

    init {
        motionState.setScale(2f)
    }

    val cat: Cat
        get() = actor() as Cat

    override fun onPreUpdate() {
        super.onPreUpdate()
        // Clears every post-update hook each frame, so hooks last for at most one update.
        worldContext().onPostUpdate.removeAll()
    }

    override fun randomizeSpeed() {
        super.randomizeSpeed()
        // The playback speed lands in [0.9, 1.1), a change of up to ten percent either way.
        spineActor.setTimeScale(Random.nextFloat() * 0.2f + 0.9f)
    }

    override fun updateFade(millis: Long) {
        super.updateFade(millis)
        val dt = millis * 0.001f
        if (fadeRemaining > 0f) {
            fadeRemaining -= dt
            // Eases worldZ toward fadeStartZ. At 16 ms the old value keeps exp(-0.032), about
            // 0.97, so roughly 3% of the gap closes each frame.
            actor().worldZ = MathUtil.interpolate(actor().worldZ, fadeStartZ, exp(-dt * 2f))
        }
    }

    /**
     * Blend times are in seconds. Pairs not listed here fall back to the base class.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "walk/turn" && cur == "walk/0") {
            return 0.1f
        }
        if (next == "run/turn" && cur == "run/0") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (next.startsWith("idle/") && cur == "walk/stop") {
            return 0.4f
        }
        if (next.startsWith("idle/") && cur == "walk/0") {
            return 0.25f
        }
        if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        }
        // These clips cut straight to the next one with no blending.
        if (cur == "scene/grandma_pet/end") {
            return 0f
        }
        if (cur == "grandpa/fisher/fishing_busted") {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    /** The script's actor, the cat, as the scenes name it. */
    val ownerActor: SpineActor
        get() = spineActor

    val landscapeContext: LandscapeContext
        get() = landscapeView.context

    /** The pair scene this script takes part in; setting it starts the scene. */
    val loadingTask: DualScriptBehavior?
        get() = behavior

    fun setLoadingTask(scene: DualScriptBehavior) {
        behavior = scene
    }

    /** The cat this scene plays. */
    fun requireCat(): Cat = cat

    /** Ends the scene. */
    fun complete() = finish()

    /** Runs [scene] now as a sub-script; this one goes on after it. */
    fun startTask(scene: CatScene) = runSubScript(scene)

    /** Queues the cat's change to the pose [action]. */
    fun startAction(action: AnimalAction) = setPose(action)

    /** Runs [command] now, ahead of what is queued. */
    fun runAction(command: Command) {
        startCommand(command)
    }

    /**
     * Plays what [controller] yields: it puts the cat at its place, and its script runs next,
     * before what is queued.
     */
    fun startController(controller: ActorController) {
        controller.start(actor)
        controller.attach(spineActor)?.let { addNext(it) }
    }

    /** Turns the cat to face [direction], as the script's facing (setDirection2). */
    fun setDirection(direction: Int) {
        setDirection2(direction)
    }

    /** Holds the script in [state] (a wait) until the state's command finishes. */
    fun enterState(state: Command) {
        enqueueCommand(state)
    }

    /** Joins the cat fight: the fight scene becomes this script's pair behaviour and starts. */
    fun attachFight(scene: DualScriptBehavior) {
        behavior = scene
    }
}
