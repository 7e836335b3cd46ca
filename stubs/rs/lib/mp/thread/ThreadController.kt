// Stand-in for the engine library's thread controller (rs.lib.mp.thread.ThreadController, reached
// as renderer.threadController): the frame thread and the blocks posted to it.
package rs.lib.mp.thread

class ThreadController {
    private val thread = Thread.currentThread()
    private val posted = ArrayList<() -> Unit>()

    /** Queues [block] for the next frame, even when called on the frame thread. */
    fun post(block: () -> Unit) {
        synchronized(posted) { posted.add(block) }
    }

    fun checkThread() {
        check(Thread.currentThread() === thread) { "Not on the frame thread: " + Thread.currentThread().name }
    }

    /** Runs the blocks posted before this call; blocks they post wait for the next frame. */
    internal fun runPosted() {
        val blocks = synchronized(posted) { posted.toList().also { posted.clear() } }
        blocks.forEach { it() }
    }
}
