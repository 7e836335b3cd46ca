/*
 * Sets a named skeleton slot to the given attachment at execute and finishes immediately.
 */
package app.command

class SetAttachmentCommand(
    private val slot: String,
    private val attachment: String
) : Command() {

    override fun describe(): String = "SetAttachment"

    override fun execute() {
        location.spineObject.setAttachment(slot, attachment)
        finish()
    }
}
