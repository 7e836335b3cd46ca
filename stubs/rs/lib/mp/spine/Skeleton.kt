// Stand-in for the engine library's Spine skeleton (rs.lib.mp.spine.Skeleton, spineObject.skeleton):
// the pose of one object, kept as bookkeeping: which attachment each slot shows.
package rs.lib.mp.spine

class Skeleton internal constructor() {
    internal var data: SkeletonData? = null

    /** Attachment name by slot, set since the setup pose. */
    internal val attachments = HashMap<String, String>()

    fun hasSlot(name: String): Boolean = data?.hasSlot(name) ?: false

    fun setToSetupPose() {
        attachments.clear()
    }

    /** The skin shown; "" for the default. */
    var skinName = ""
        private set

    fun setSkin(name: String) {
        skinName = name
    }
}
