/*
 * Base for grandma's mood scripts. It adjusts how AnimCommands picks and blends her clips: a
 * slower turn on walk start, carrying hand tracks on the end clips, and no blend out of the
 * carrying home-out. It also supplies one track player for every track. That player lifts the
 * mood's pause when the carrying home-out on track 0 ends or fires a flip event, so a pause set
 * during that clip depends on it to resume.
 */
package app.grandma

import anim.AnimNames
import human.AnimCommands
import rs.lib.mp.spine.SpineTrackEntry
import village.AnimTrackPlayer
import village.ScriptSpineActor
import spine.actor.AnimationSettings

abstract class GrandmaMood(id: String) : AnimCommands(id) {
    /**
     * Created once per mood and returned by every getAnimationQueue call, so all of the mood's
     * tracks share this player.
     */
    private val animListener = this.MoodAnimScript(this)

    val grandma: Grandma
        get() {
            // The cast throws if the mood runs on an actor that is not a Grandma.
            return this.actor as Grandma
        }

    override fun getRotationRate(trackIndex: Int, name: String): Float {
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getRotationRate(trackIndex, name)
    }

    override fun getHandTrack(baseAnim: String, i: Int): String? {
        if (baseAnim == "walk/end_left") {
            return "tracks/hand/end/hand_carry_left"
        }
        if (baseAnim == "walk/end_right") {
            return "tracks/hand/end/hand_carry_right"
        }
        return super.getHandTrack(baseAnim, i)
    }

    /**
     * milk/end clips get rotation/0 only when z is true. Home-out clips get rotation/0 when z is
     * true and none otherwise, instead of the default.
     */
    override fun getWalkAnimation(walkAnim: String, z: Boolean): String? {
        return if (walkAnim.startsWith("milk/end") && z) {
            "rotation/0"
        } else if (walkAnim in AnimNames.homeOut) {
            if (z) "rotation/0" else null
        } else {
            super.getWalkAnimation(walkAnim, z)
        }
    }

    /**
     * Leaving the carrying home-out or either of its hand tracks cuts over with a transition time
     * of 0.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == AnimNames.homeOut[1] || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }
    /** The mood waits while grandma's carrying home-out plays; its clip's events end the wait. */
    fun onPausedChanged(paused: Boolean) {
        this.paused = paused
    }

    override fun getAnimationQueue(): MoodAnimScript {
        return animListener
    }

    inner class MoodAnimScript(script: ScriptSpineActor) : AnimTrackPlayer(script) {

        override fun createEntry(i: Int, data: AnimationSettings): SpineTrackEntry? {
            val track = super.createEntry(i, data)
            // Only a non-null track-0 entry of the carrying home-out clip (homeOut[1]) gets the
            // listener. Every other entry, including null, is returned unchanged.
            if (i == 0 && data.getName() == AnimNames.homeOut[1] && track != null) {
                track.setListener { _, type, _, eventName ->
                    when (type) {
                        // The entry's end ends the pause outright; an event ends it only when it is
                        // named "flip".
                        SpineTrackEntry.END -> {
                            onPausedChanged(false)
                        }
                        SpineTrackEntry.EVENT -> {
                            if (eventName == "flip") {
                                onPausedChanged(false)
                            }
                        }
                    }
                }
            }
            return track
        }

    }
}
