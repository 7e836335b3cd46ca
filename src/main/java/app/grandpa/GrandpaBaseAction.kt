package app.grandpa

import human.AnimCommands
import spine.actor.SpineActor
import app.command.Command
import app.grandma.Grandma
import xg.GrandpaAnimations
import app.command.DelayCommand
import rs.lib.mp.gl.actor.setVisible
import spine.actor.AnimationSettings

/**
 * Base for grandpa action scripts: no inertia, 0.6 speed factor, and an umbrella item that is
 * attached and detached as a pair.
 */
abstract class GrandpaBaseAction(id: String) : AnimCommands(id) {
    /**
     * True once the umbrella item has been added. It is never reset here, so a later close or
     * finish removes the item again.
     */
    private var umbrellaOpened = false

    companion object {
        val headPartNames = arrayOf("head_3_2", "head_face", "head_face_back", "head_profil",
                "man_0006_ear",
                "man_0006_face",
                "man_0007_hare",
                "man_0008_head_shadow",
                "man_0009_head_back"
        )
        val nakedVariantNames = arrayOf("naked_flowers", "naked_gray", "naked_strip")
    }

    init {
        getBody().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
        setSpeedFactor(0.6f)

    }

    private fun showUmbrella() {
        umbrellaOpened = true
        getHuman().addItem(0, 0, "umbrella", null, 0f, 0.93f)
    }

    private fun hideUmbrella() {
        // Fails if the umbrella was never shown, so callers test umbrellaOpened first.
        check(umbrellaOpened)
        getHuman().removeItem("umbrella")
    }

    private fun getUmbrellaController(): Grandma {
        return getVillage().getGrandma()
    }

    override fun supportsHeadTurn(baseAnim: String): Boolean {
        if (baseAnim.startsWith("home")) return false
        return super.supportsHeadTurn(baseAnim)
    }

    /**
     * Leaving the water or a special animation goes straight into walking through "walk/start".
     * Any other next animation gets no transition.
     */
    override fun getTransitions(cur: String, next: String): Array<String>? = when {
        cur == "swimming/get_out_of_water" -> if (next == "walk/0") arrayOf("walk/start") else null
        cur in GrandpaAnimations.getSpecialAnimations() -> if (next == "walk/0") arrayOf("walk/start") else null
        else -> super.getTransitions(cur, next)
    }

    inner class StretchAction : Command() {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "stretch"

        override fun update(dt: Float) {
            completeWithTrack(0, dt)
        }

        override fun execute() {
            actor.isVisible = true
            getTrackPlayer().play(0, "stretch", false)
        }
    }

    inner class UmbrellaOpenAction : Command() {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "umbrellaOpen"

        override fun update(dt: Float) {
            // The umbrella is attached once the opening animation has finished
            waitTrack(0, dt) {
                showUmbrella()
            }
        }

        override fun execute() {
            actor.isVisible = true
            getTrackPlayer().play(0, "umbrella/start_left", false)
        }

    }

    /**
     * Gets grandpa ready for the rain: the umbrella opens next (UmbrellaOpenAction). Nested, so a
     * scene can make it as GrandpaBaseAction.PrepareAction().
     */
    class PrepareAction : Command() {
        override fun describe(): String = "prepare"

        override fun execute() {
            location.addNextCommand((location as GrandpaBaseAction).UmbrellaOpenAction())
            finish()
        }
    }

    inner class UmbrellaCloseAction : Command() {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "umbrellaClose"

        override fun update(dt: Float) {
            completeWithTrack(0, dt)
        }

        override fun execute() {
            actor.isVisible = true
            // The item comes off before the closing animation plays, so the two never overlap.
            if (umbrellaOpened) hideUmbrella()
            getTrackPlayer().play(0, "umbrella/end_left", false)
        }
    }

    val grandpa: GrandpaActor
        get() = actor as GrandpaActor

    fun grandpaActor(): GrandpaActor = grandpa

    protected val rig
        get() = grandpa.getStateController()

    protected val pig
        get() = getVillage().pig


    protected fun playUmbrellaAnimation() {
        playSpineAnimation("umbrella", "animation", 1f)
    }

    override fun getKnownAnimations(): Set<String> {
        val result = super.getKnownAnimations() + GrandpaAnimations.getSpecialAnimations() +
                setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
        return result
    }

    /**
     * Empty callbacks replace any actor callbacks left on the pig and the grandma by earlier
     * actions.
     */
    override fun onStart() {
        super.onStart()
        pig.setActorCallback { }
        getUmbrellaController().setActorCallback { }
    }

    override fun onFinish() {
        super.onFinish()
        pig.setVisible(false)
        // Removes an umbrella left open if the action ends without a close command.
        if (umbrellaOpened) hideUmbrella()
    }

    /**
     * The close animation starts with no mix, cutting straight from the current pose.
     */
    override fun getMixDuration(cur: String, next: String): Float = when (next) {
        "umbrella/end_left" -> 0f
        else -> super.getMixDuration(cur, next)
    }

    /** The landscape around the action: day or night, rain, whether it suits sitting out. */
    protected val environment: GrandpaEnvironment
        get() = GrandpaEnvironment(landscapeView.context)

    protected fun environment(): GrandpaEnvironment = environment

    /**
     * Varies the speed factor at random by up to [variance] of itself either way (1.2 with 0.1:
     * 1.08 to 1.32), once, when called.
     */
    fun setWalkSpeedVariance(variance: Float) {
        setSpeedFactor(getSpeedFactor() * (1f + (scriptRandom.nextFloat() * 2f - 1f) * variance))
    }

    /** Holds the queue [seconds] before its first command (a delay put first); 0 holds nothing. */
    fun setStartDelay(seconds: Float) {
        if (seconds > 0f) addNextCommand(DelayCommand((seconds * 1000f).toLong()))
    }

    /**
     * Takes at once the pose that coming out of the house and settling end in (Prepare, then
     * Settle): at walk-graph node [node], visible, facing out (2), standing in the idle clip.
     */
    fun setPose(node: Int) {
        setPositionToNode(node)
        setCurrentNode(node)
        setDirection2(2)
        spineActor.isVisible = true
        spineActor.setPseudoZ(Float.NaN)
        getAnimationQueue().play(0, AnimationSettings(spineActor.getDefaultAnimation() + "/stay", true))
    }

    /** Clears the actor's tracks, so the next clip starts from the setup pose (as Reset does). */
    fun resetPose() {
        spineActor.resetAnimations()
        trackPairs.clear()
    }

}
