/*
 * Poses the named animation at the stored frame and finishes. With looping set, the pose is posted
 * to the active set's thread controller instead of applied inline, so finish comes later.
 */
package app.command

open class SetAnimationFrameCommand(
    private val animName: String
) : Command() {
    private var frame = 0
    private var looping = false

    override fun describe(): String = "setAnimationFrame($animName)"

    override fun execute() {
        if (looping) {
            val queue = location.activeSet.getThreadController()
            queue.post { applyFrame() }
        } else {
            applyFrame()
        }
    }

    private fun applyFrame() {
        location.spineActor.setAnimationFrame(animName, frame)
        finish()
    }

    fun setLooping(value: Boolean) {
        looping = value
    }
}
