package app.command

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationSettings

/**
 * Plays the clip [name] once on track 0 (the actor shown when [render]) and finishes when the track completes.
 * Spine events of the clip (SpineTrackEntry.EVENT) go to the onEvent listener and to [soundEvent].
 */
open class AnimationAction(name: String, persist: Boolean = false, render: Boolean = false) : Command() {
    private val clipName = name
    private val keepLastFrame = persist
    private val showActor = render
    private var eventListener: ((String) -> Unit)? = null
    private var forced = false

    /** Told of each Spine event of the clip, by name. */
    var soundEvent: (String) -> Unit = {}

    /** The clip's length in seconds, once it plays. */
    var duration = 0f
        private set

    override fun describe(): String = "animation($clipName)"

    fun onEvent(listener: (String) -> Unit) {
        eventListener = listener
    }

    /** A forced clip replaces the one playing at once, without blending. */
    fun setForced(value: Boolean) {
        forced = value
    }

    override fun execute() {
        if (showActor) location.spineActor.isVisible = true
        applyAnim()
    }

    /** Sets the clip on track 0. */
    open fun applyAnim() {
        // A forced clip mixes in 0 s. Otherwise NaN is passed rather than 0, so the clip blends
        // in.
        play(AnimationSettings(clipName, false, mixDuration = if (forced) 0f else Float.NaN))
    }

    protected fun play(settings: AnimationSettings) {
        // When the queue returns no entry, duration stays 0 and no Spine events are forwarded.
        val entry = location.animationQueue.play(0, settings) ?: return
        duration = entry.trackDuration
        // Only EVENT callbacks are passed on, first to the onEvent listener, then to soundEvent.
        entry.setListener { _, type, _, eventName ->
            if (type == SpineTrackEntry.EVENT) {
                eventListener?.invoke(eventName)
                soundEvent(eventName)
            }
        }
    }

    override fun update(dt: Float) {
        // The command finishes when track 0 completes.
        waitTrack(0, dt)
    }
}

/** AnimationAction without blending: the clip replaces the one before at once. */
open class BlendlessAnimationAction(name: String, persist: Boolean = false, render: Boolean = false) :
    AnimationAction(name, persist, render) {
    /**
     * The parent's clip name is private, so the subclass keeps its own copy.
     */
    private val clipName = name

    override fun applyAnim() {
        play(AnimationSettings(clipName, false, mixDuration = 0f))
    }
}

/**
 * PlayAnimCommand and AnimateCommand are the same class under other names.
 */
typealias PlayAnimCommand = AnimationAction

typealias AnimateCommand = AnimationAction
