package village

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationSettings

/**
 * Plays a script's animations on its actor's Spine tracks. Each play sets the clip (or queues it
 * after the track's last entry), blends it in over the script's transition duration unless the
 * settings give a mix, runs it at the script's speed for that clip, and records the entry and
 * name in the actor's trackEntries and animationNames, which the waiting commands read.
 * Scripts may subclass it (getAnimationQueue) and override createEntry or createTrackEntry.
 */
open class AnimTrackPlayer(private val script: ScriptSpineActor) {

    fun play(track: Int, settings: AnimationSettings): SpineTrackEntry? = createEntry(track, settings)

    fun play(track: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry? =
        play(track, AnimationSettings(name, loop, queue))

    fun setAnimation(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop)

    /**
     * This throws NullPointerException if an override of createEntry returns null.
     */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry = play(track, name, loop, queue)!!

    fun add(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    fun add(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? = play(track, name, loop, queue)

    /**
     * Unlike play, queue defaults to true here.
     */
    fun addAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = true): SpineTrackEntry? = play(track, name, loop, queue)

    /** Queues [name] after the track's last entry. */
    fun queueAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop, true)

    fun addTrack(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    fun startTrack(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop)

    fun start(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop)

    fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop)

    fun playTrack(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? = play(track, name, loop, queue)

    fun set(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    fun playWith(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    fun playWithSettings(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    fun setAnimationSettings(track: Int, settings: AnimationSettings): SpineTrackEntry? = play(track, settings)

    /** Queues an empty entry that fades the track out over [mix] s once its last entry completes. */
    fun addDelay(track: Int, mix: Float): SpineTrackEntry {
        // animationNames is left as it was, unlike in stop and clearTrack.
        val entry = script.spineObject.state.addEmptyAnimation(track, mix, 0f)
        script.spineActor.trackEntries[track] = entry
        return entry
    }

    /** Fades the track out over [mix] s. */
    fun stop(track: Int, mix: Float) {
        // The empty name becomes the "current" that the next play passes to getTransitionDuration.
        script.spineObject.state.setEmptyAnimation(track, mix)
        script.spineActor.trackEntries[track] = null
        script.spineActor.animationNames[track] = ""
    }

    fun stopTrack(track: Int, mix: Float) = stop(track, mix)

    fun clearTrack(track: Int) {
        // This removes the track at once, with no mix.
        script.spineObject.state.clearTrack(track)
        script.spineActor.trackEntries[track] = null
        script.spineActor.animationNames[track] = ""
    }

    fun clear() {
        // It covers every index trackEntries has room for, whether used or not.
        for (track in script.spineActor.trackEntries.indices) {
            clearTrack(track)
        }
    }

    /** Whether the track's entry is still playing. */
    fun isPlaying(track: Int): Boolean {
        val entry = script.spineActor.trackEntries[track] ?: return false
        // An entry with no animation name counts as not playing.
        return entry.animationName != null && !entry.isComplete()
    }

    /**
     * Makes the entry for [settings] on [track] (null when none was made), then tells the actor
     * (SpineActor.onTrackEvent), which starts its child tracks for it.
     */
    open fun createEntry(track: Int, settings: AnimationSettings): SpineTrackEntry? {
        val entry = createTrackEntry(track, settings)
        // The actor is told after the entry has been recorded in trackEntries and animationNames.
        script.spineActor.onTrackEvent(track, settings, entry)
        return entry
    }

    open fun createTrackEntry(track: Int, settings: AnimationSettings): SpineTrackEntry {
        val state = script.spineObject.state
        val actor = script.spineActor
        // This is read before it is overwritten, so the mix is timed from the previous clip to the
        // new one.
        val current = actor.animationNames[track]
        // An entry is queued only when the track has one already. An empty track is set at once.
        val entry = if (settings.queue && state.getCurrent(track) != null) {
            state.addAnimation(track, settings.name, settings.loop, settings.delay)
        } else {
            state.setAnimation(track, settings.name, settings.loop)
        }
        // A NaN mixDuration leaves the mix to the script.
        val mix = if (settings.mixDuration.isNaN()) script.getTransitionDuration(current, settings.name) else settings.mixDuration
        entry.setMixDuration(mix)
        // For example, a timeScale of 1 with a script speed of 1.5 runs at 1.5.
        entry.timeScale = settings.timeScale * script.getAnimationSpeed(track, settings.name)
        // This records the newest entry, even one that is only queued.
        actor.trackEntries[track] = entry
        actor.animationNames[track] = settings.name
        return entry
    }

    companion object {
        fun playAnimation(queue: AnimTrackPlayer, track: Int, name: String, loop: Boolean): SpineTrackEntry? =
            queue.play(track, name, loop)
    }
}
