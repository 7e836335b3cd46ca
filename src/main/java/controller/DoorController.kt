package controller

import landscape.LandscapeView
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import village.VillageLandscape

/**
 * The house door: its Spine object shown as the actor door_spn at the door (node 2), and the
 * animations played on it as the characters come and go.
 */
class DoorController(private val door: SpineObject, view: LandscapeView) {
    private val actor: SpineActor

    init {
        val arena = (view.landscape as VillageLandscape).arena
        // Made once, at construction, as the actor door_spn at node 2, starting on "idle".
        actor = arena.spineLoader.attach(door, "door_spn", 2, 1f, "idle")
        // Published on HouseActor for other scenes. A later controller replaces this actor there.
        village.HouseActor.door = actor
    }

    /**
     * Null once the actor is disposed, so callers do not drive a disposed actor.
     */
    fun doorActor(): SpineActor? = if (actor.isDisposed()) null else actor

    fun hasAnimation(name: String): Boolean = door.state.hasAnimation(name)

    /** Plays [name] once at [speed]; null when the door has no such animation. */
    fun playTrack(name: String, speed: Float): SpineTrackEntry? {
        // The check comes first, so an unknown name returns null instead of reaching setAnimation.
        if (!hasAnimation(name)) return null
        return play(name, speed, false)
    }

    /** Plays [name] once at [speed]; a looping one (the idle) is queued after what plays. */
    fun play(name: String, speed: Float, loop: Boolean = false): SpineTrackEntry {
        // A looping clip is queued behind what plays; any other clip replaces track 0 at once.
        val entry = if (loop) door.state.addAnimation(0, name, true, 0f) else door.setAnimation(0, name, false)
        entry.timeScale = speed
        return entry
    }

    /**
     * Plays [name] once, made to last [duration] seconds (the track it goes with); null when the
     * door has no such animation.
     */
    fun startSpriteTrack(name: String, duration: Float): SpineTrackEntry? {
        val entry = playTrack(name, 1f) ?: return null
        // Sets trackDuration, the length the entry is made to last.
        entry.trackDuration = duration
        return entry
    }

    /** Plays [name] once on [track]. */
    fun setAnimation(name: String, track: Int): SpineTrackEntry = door.setAnimation(track, name, false)

    /** Queues [name] on [track] after what plays there. */
    fun addAnimation(name: String, track: Int, loop: Boolean): SpineTrackEntry = door.state.addAnimation(track, name, loop, 0f)

    /** Plays [name] once at [speed]. */
    fun playAnimation(name: String, speed: Float): SpineTrackEntry = play(name, speed, false)

    /** Queues [name] at [speed] after what plays on the door's track. */
    fun queueAnimation(name: String, speed: Float, loop: Boolean): SpineTrackEntry {
        // A queued entry starts when the previous one ends. Its speed applies only from then.
        val entry = door.state.addAnimation(0, name, loop, 0f)
        entry.timeScale = speed
        return entry
    }

    /** The door stops playing; the actor and the Spine object are the arena's to dispose. */
    fun dispose() {
        // Only stops playback; the actor and the Spine object stay alive.
        door.setPlaying(false)
    }
}
