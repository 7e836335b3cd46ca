package animal.script

import app.command.Command

/** Turns of an animal. */
class Turn private constructor() {

    /**
     * Turns the animal to face [direction] with its turn clip (AnimalScript.DirectionCommand).
     * With waitForEnd the command also holds until track 0 has ended.
     */
    class Action(private val direction: Int) : Command() {
        private val turn = AnimalScript.DirectionCommand(direction)
        private var waitForEnd = false
        private var turned = false

        fun setWaitForEnd(waitForEnd: Boolean) {
            this.waitForEnd = waitForEnd
        }

        override fun describe(): String = "turn(" + direction + ")"

        override fun execute() {
            turn.location = location
            turn.execute()
            // A turn that ends at once still counts, so execute alone can finish the command.
            checkTurned()
        }

        override fun update(dt: Float) {
            if (!turned) {
                turn.update(dt)
                checkTurned()
            } else {
                // Reached only with waitForEnd: the turn is over and track 0 is awaited.
                waitTrack(0, dt)
            }
        }

        private fun checkTurned() {
            if (!turn.isDone) {
                return
            }
            // Set once; from then on update waits on track 0 instead of driving the turn.
            turned = true
            if (!waitForEnd) {
                finish()
            }
        }

        override fun stop() {
            super.stop()
            turn.stop()
        }
    }
}
