package actors

import app.command.CallbackCommand
import app.command.Complete
import app.command.MoveToCommand
import app.command.SetModeCommand
import app.command.StopMoveCommand
import app.command.WaitCommand
import app.command.WaitTracksCommand
import geom.Point
import human.AnimCommands
import village.ActivityResult
import village.ActorController
import village.SceneContent
import village.ScriptSpineActor

/**
 * Plays a SceneContent on the actor: brings the actor to the content's place (walking there, or
 * placing it at once when flag bit 1 is set on this script or the controller), turns it as the
 * content asks, runs the script the content yields and finishes after it. A content that waits
 * for the animation holds until track 0 completes; a looping or blocking content without a script
 * keeps the actor there until this script is stopped.
 */
class DefaultScriptSpineActor(val content: SceneContent) : ScriptSpineActor("sceneContent") {
    private var exclusive = false

    /** The interaction the content plays; the actor takes it as its activity on start. */
    fun setName(name: String) {
        setActivity(name)
        // Kept beside the actor's activity so doTick and the arrival callback can match the actor
        // against it.
        activityName = name
    }

    private var activityName: String? = null

    /** An exclusive script rejects every activity request while it runs. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    override fun handleActivity(activityId: String): ActivityResult {
        if (exclusive) return ActivityResult.REJECT
        return super.handleActivity(activityId)
    }

    /**
     * Its own queue run out (a pair scene that drove it has let it go), or the interaction it plays
     * was finished (the pair's last step, finishActivity): the content is over, and the body it runs
     * ends with it.
     */
    override fun doTick(delta: Long) {
        super.doTick(delta)
        // A set injectedAi means a pair scene drives the queue, so an empty queue ends the content
        // only without one.
        if (!finished && injectedAi == null && commandQueue.isEmpty()) finish()
        if (!finished && activityName != null && spineActor.activity == activityName && spineActor.activityFinished) finish()
    }

    override fun doStart() {
        super.doStart()
        content.start(actor)
        val controller = content as? ActorController
        if (content.hasPlace()) {
            val x = SceneContent.findWorldX(this, content)
            val z = SceneContent.findWorldZ(this, content)
            // Bit 1 from either this script's flags or the controller's mode is enough to skip the
            // walk.
            if (hasFlag(1) || (controller != null && (controller.mode and 1) != 0)) {
                setPosition(x, z)
            } else {
                // From the house the actor first comes out of the door, as the scenes that leave home do.
                if (!spineActor.shown) enqueueCommand(AnimCommands.Prepare())
                enqueueCommand(SetModeCommand("walk"))
                enqueueCommand(MoveToCommand(Point(x, z)))
                enqueueCommand(StopMoveCommand(true, x))
            }
        }
        // Queued after any walk, so the turn and entering the activity happen on arrival; a placed
        // actor does them first.
        enqueueCommand(CallbackCommand {
            // Flipped turns the actor back the way it came; otherwise it takes the content's side.
            val facing = if (content.isFlipped) (if (actor.direction == 1) 2 else 1) else content.direction
            // 0 names no side: the actor keeps the facing it has.
            if (facing != 0) setDirection2(facing)
            // Arrived: the actor is in the interaction it was going to (its partner's body waits
            // while it is still going there).
            if (activityName != null && spineActor.goingActivity == activityName) spineActor.enterGoingActivity()
        })
        if (content.isWaitForAnimation) {
            enqueueCommand(WaitTracksCommand(arrayOf(0), false))
        }
        // content.start has already run above when the controller is asked for its script.
        val script = controller?.attach(spineActor)
        if (script != null) {
            add(script)

        } else if (content.isLoop || content.isBlocking) {
            enqueueCommand(WaitCommand())
        }
        // Last in the queue, after the walk, the turn and any wait.
        enqueueCommand(Complete())
    }
}
