/*
 * Debug script with flag 1 set: on start it stops movement, queues a home exit, then leaves.
 */
package app.grandma

class GrandmaTestbedScript : GrandmaMood("grandma_testbed"){
    init {
        setFlags(1)
        setDebug(true)
    }

    fun restart() {
        enqueueHomeExit(2)
        enqueueCommand(createLeaveCommand())
    }

    override fun onStart() {
        stopMovement()
        restart()
    }
}
