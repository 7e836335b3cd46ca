// Stand-in for the engine library's Spine cache (rs.lib.mp.spine.SpineCache): the skeleton data
// loaded so far, one per path, shared by the objects that load that path.
package rs.lib.mp.spine

class SpineCache {
    private val skeletons = HashMap<String, SkeletonData>()

    internal fun load(path: String): SkeletonData = skeletons.getOrPut(path) { SkeletonData(path) }
}

/**
 * A loaded skeleton. The skeleton files are missing, so this is the placeholder of GUIDE §6: every
 * animation and slot name is present, and every animation lasts one second.
 */
internal class SkeletonData(val path: String) {
    fun hasAnimation(name: String): Boolean = name.isNotEmpty()

    fun getAnimationDuration(name: String): Float = if (hasAnimation(name)) PLACEHOLDER_DURATION else 0f

    fun hasSlot(name: String): Boolean = name.isNotEmpty()

    companion object {
        const val PLACEHOLDER_DURATION = 1f
    }
}
