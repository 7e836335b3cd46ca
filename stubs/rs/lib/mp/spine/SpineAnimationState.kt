// Stand-in for the engine library's Spine animation state (rs.lib.mp.spine.SpineAnimationState):
// tracks of entries that really play. An entry queued with addAnimation starts when the one before
// it completes, plus its delay; a non-looping entry stays current, complete, until replaced.
// Setting or queueing an animation prints one line: actor name, track, animation.
package rs.lib.mp.spine

class SpineAnimationState internal constructor(private val owner: SpineObject) {
    private val tracks = HashMap<Int, SpineTrackEntry>()

    fun hasAnimation(name: String): Boolean = owner.skeleton.data?.hasAnimation(name) ?: false

    /** Seconds; 0 for an animation the skeleton lacks. */
    fun getAnimationDuration(name: String): Float = owner.skeleton.data?.getAnimationDuration(name) ?: 0f

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    /** Replaces the track's current and queued entries with [name]. */
    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        println(owner.ownerName + " [" + track + "] " + name)
        return setCurrent(track, SpineTrackEntry(this, name, loop, getAnimationDuration(name)))
    }

    /** Queues [name] to start [delay] seconds after the last entry of the track completes. */
    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        println(owner.ownerName + " [" + track + "] then " + name)
        val entry = SpineTrackEntry(this, name, loop, getAnimationDuration(name))
        entry.delay = delay
        var last = tracks[track] ?: return setCurrent(track, entry)
        while (last.next != null) {
            last = last.next
        }
        last.next = entry
        return entry
    }

    /** Queues the empty animation, which leaves the track [mix] s after it starts, [delay] s after the last entry. */
    fun addEmptyAnimation(track: Int, mix: Float, delay: Float): SpineTrackEntry {
        val entry = SpineTrackEntry(this, null, false, mix)
        entry.delay = delay
        var last = tracks[track] ?: return setCurrent(track, entry)
        while (last.next != null) {
            last = last.next
        }
        last.next = entry
        return entry
    }

    /** Replaces every track's animation with the empty one, which leaves the track after [mix] s. */
    fun setEmptyAnimations(mix: Float) {
        for (track in tracks.keys.toList()) {
            setCurrent(track, SpineTrackEntry(this, null, false, mix))
        }
    }

    /** Replaces the track's animation with the empty one, which leaves the track after [mix] s. */
    fun setEmptyAnimation(track: Int, mix: Float): SpineTrackEntry = setCurrent(track, SpineTrackEntry(this, null, false, mix))

    fun clearTrack(track: Int) {
        tracks.remove(track)?.fire(SpineTrackEntry.END)
    }

    fun clearTracks() {
        for (track in tracks.keys.toList()) {
            clearTrack(track)
        }
    }

    private fun setCurrent(track: Int, entry: SpineTrackEntry): SpineTrackEntry {
        tracks.put(track, entry)?.fire(SpineTrackEntry.END)
        entry.events = owner.skeleton.data?.getEvents(entry.animationName).orEmpty()
        entry.fire(SpineTrackEntry.START)
        return entry
    }

    /** Advances every track by [dt] seconds, firing the listeners and completion blocks. */
    internal fun update(dt: Float) {
        for (track in tracks.keys.sorted()) {
            var entry = tracks[track] ?: continue
            var time = dt
            while (true) {
                if (entry.delay > 0f) {
                    val wait = minOf(entry.delay, time)
                    entry.delay -= wait
                    time -= wait
                    if (entry.delay > 0f) break
                }
                val left = entry.advance(time)
                // A completion block or listener may have replaced the entry.
                if (left < 0f || tracks[track] !== entry) break
                val next = entry.next
                if (next == null) {
                    if (entry.animationName == null) clearTrack(track)
                    break
                }
                setCurrent(track, next)
                entry = next
                time = left
            }
        }
    }
}
