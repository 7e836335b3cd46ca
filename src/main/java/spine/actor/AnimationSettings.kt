package spine.actor

/**
 * How an animation is played on a track: its name and whether it loops.
 */
data class AnimationSettings(val name: String, val loop: Boolean)

/** SpineActor.onTrackEvent's name for the settings of the entry that raised the event. */
typealias TrackEventData = AnimationSettings
