/*
 * Runs grandpa's winter skating scene. onEnter either snaps him straight into a mid-trick pose
 * near node 18 for the "jump" trick, or places him or walks him to node 18 and queues the start
 * animation. Each onReset then queues a random skating move, or, after 180 seconds or once
 * skatingFinished is true, the finish animation, a walk to node 2 and the completion commands.
 * Every move is a SkateActionState that plays one animation on track 0 and waits on it, and
 * onStateChanged turns culling back on before each new command.
 */
package app.grandpa

import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.WalkTo
import village.AnimTrackPlayer

class IceSkatingScene : GrandpaBaseAction("grandpa_ice_skating") {
    private fun moveTo(node: Int) = placeAt(node)
    private var moveDirection by ::direction2

    private var skatingFinished = false
    /**
     * JvmName gives the setter its own JVM name, so it doesn't clash with the explicit
     * setTrickName function.
     */
    @set:JvmName("trickNameValue") var trickName: String? = null

    /**
     * Index 0 is the start, 1 the finish, and 2 to 5 are the moves that onReset draws from.
     */
    private val skateAnims = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )

    override fun canRunNow() = super.canRunNow() && seasonId == "winter"

    override fun onReset() {
        if (skatingFinished || elapsedSeconds > 180) {
            enqueueCommand(SkateActionState(skateAnims[1]))
            enqueueCommand(WalkTo(2, WalkTo.Mode.MOVE))
            enqueueCommand(CompleteAction())
            enqueueCommand(createIdleAnimation())
            enqueueCommand(Complete())
        } else {
            // The draw starts at index 2, so start and finish are never picked as a move.
            enqueueCommand(SkateActionState(skateAnims[scriptRandom.nextInt(2, 6)]))
        }
    }

    fun setTrickName(name: String?) {
        trickName = name
    }

    override fun onStateChanged(command: Command) {
        spineObject.setUseCulling(true)
        super.onStateChanged(command)
    }

    override fun onEnter() {
        grandpa.setSkeletonName("sport2")

        // For the jump trick he is offset 80 and 50 from node 18's coordinates and begins
        // lastochka at 220/30 ≈ 7.33 s, with the queue cleared and the skeleton reset to its setup
        // pose.
        if (trickName == "jump") {
            super.onEnter()
            animationQueue.clear()
            spineObject.skeleton.setSkin("sport2")
            spineObject.skeleton.setToSetupPose()
            grandpa.setStatic(true)

            val node = navigation.nodeAt(18).point
            activeSet.setWorldX(node.coords[0] + 80f)
            activeSet.setWorldZ(node.coords[1] + 50f)
            val track = AnimTrackPlayer.playAnimation(animationQueue, 0, "skates/lastochka", false)
            spineObject.setUseCulling(false)
            moveDirection = 1
            checkNotNull(track).trackTime = 220 / 30f
        } else {
            if (hasFlag(1)) {
                moveTo(18)
            } else {
                placeAtStart()
                enqueueCommand(WalkTo(3, WalkTo.Mode.MOVE))
                enqueueCommand(WalkTo(18, WalkTo.Mode.MOVE))
            }
            // Unlike the jump path, super.onEnter runs only after the walk and start commands are
            // queued.
            enqueueCommand(SkateActionState(skateAnims[0]))
            super.onEnter()
        }
    }

    inner class SkateActionState(private val animName: String) : Command() {
        override val name = "action($animName)"

        override fun describe(): String = name

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun execute() {
            AnimTrackPlayer.playAnimation(animationQueue, 0, animName, false)
            // Culling stays off while a move plays; onStateChanged turns it back on before the
            // next command.
            spineObject.setUseCulling(false)
            moveDirection = 1
        }
    }

    companion object
}
