package village

import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import human.AnimCommands

/**
 * A human who is out goes back into the house: with the flag set, first walks to the door (node 2);
 * then stops and plays the way in.
 */
class EnteredAction : AnimCommands("entered") {
    private var walkToDoor = false

    fun setFlag(value: Boolean) {
        walkToDoor = value
    }

    override fun onStart() {
        super.onStart()
        if (walkToDoor) {
            // It is queued first, so it runs before the completion and end commands.
            enqueueCommand(DelayAction(2))
        }
        // These three run in the order they are queued.
        enqueueCommand(CompleteAction())
        enqueueCommand(createEndAction())
        enqueueCommand(Complete())
    }
}
