// Stand-in for the engine library's Spine cache (rs.lib.mp.spine.SpineCache): the skeleton data
// loaded so far, one per path, shared by the objects that load that path.
package rs.lib.mp.spine

class SpineCache {
    private val skeletons = HashMap<String, SkeletonData>()

    internal fun load(path: String): SkeletonData = skeletons.getOrPut(path) { SkeletonData(path) }
}

/**
 * A loaded skeleton (also its objects' stateData). The skeleton files are missing, so this is a
 * placeholder: every animation and slot name is present, and every animation lasts one second,
 * lengthened to cover the events added to it.
 */
class SkeletonData internal constructor(val path: String) {
    /** Event times (seconds) and names, by animation; adding one twice keeps one. */
    private val events = HashMap<String, LinkedHashSet<Pair<Float, String>>>()

    fun hasAnimation(name: String): Boolean = name.isNotEmpty()

    fun getAnimationDuration(name: String): Float =
        if (hasAnimation(name)) maxOf(PLACEHOLDER_DURATION, getEvents(name).maxOfOrNull { it.first } ?: 0f) else 0f

    /** Adds the event [eventName] to [animation] at [frame] (30 a second). */
    fun addEvent(animation: String, frame: Int, eventName: String) {
        events.getOrPut(animation) { LinkedHashSet() }.add(Pair(frame / 30f, eventName))
    }

    internal fun getEvents(animation: String?): List<Pair<Float, String>> =
        animation?.let { events[it]?.toList() }.orEmpty()

    fun hasSlot(name: String): Boolean = name.isNotEmpty()

    companion object {
        const val PLACEHOLDER_DURATION = 1f
    }
}
