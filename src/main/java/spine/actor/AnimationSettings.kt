package spine.actor

/**
 * How an animation is played on a track: its name and whether it loops; whether it is queued
 * after the track's current entry, played in reverse, started after [delay] s, blended in over
 * [mixDuration] s (NaN: the script picks the blend), added on top of the lower tracks, played at
 * [timeScale], whether the child tracks follow it only when it starts ([deferred]), and whether
 * the actor leaves its child tracks as they are ([keepTracks]).
 */
data class AnimationSettings(
    @get:JvmName("nameValue") val name: String,
    val loop: Boolean,
    val queue: Boolean = false,
    val isReverse: Boolean = false,
    val delay: Float = 0f,
    val mixDuration: Float = Float.NaN,
    val additive: Boolean = false,
    val timeScale: Float = 1f,
    val deferred: Boolean = false,
    val keepTracks: Boolean = false,
) {
    /**
     * Needed because the property getter is renamed to nameValue. This keeps getName for Java
     * callers.
     */
    fun getName(): String = name
}
