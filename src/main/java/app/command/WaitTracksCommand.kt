package app.command

/**
 * Wait until animation(s) in [level] are finished.
 * If [waitCycle] is set, disable looping in track 0 and play until current cycle complete.
 */
class WaitTracksCommand(
    private val level: Array<Int>,
    private val stopNow: Boolean
) : Command() {

    private var waitCycle = false
    private var waitLoop = false
    private var loopDisabled = false
    private var loopProgress = 0f
    /**
     * Mix time passed to stopTrack when stopNow is set.
     */
    private var mix = 0.3f

    constructor() : this(emptyArray<Int>(), false)

    override fun describe(): String = "waitTracks([" + level.joinToString(",") + "], stopNow=$stopNow, waitCycle=$waitCycle, mix=${mix})"

    override fun update(dt: Float) {
        waitUntil(dt) { checkTracksComplete() }
    }

    /**
     * Check if listed animation track(s) have finished playing.
     *
     * @return true if given tracks are finished.
     */
    private fun checkTracksComplete(): Boolean {
        // Tracks that are empty, complete or unnamed count as done; an empty level is done at
        // once.
        var complete = true
        for (track in level) {
            val entry = location.spineActor.trackEntries[track]
            if (entry != null && !entry.isComplete() && entry.getAnimationName() != null) {
                // track is not finished
                complete = false
                break
            }
        }
        if (waitCycle || waitLoop) {
            // track 0 can be trimmed or looped
            val entry = location.spineActor.trackEntries[0]
            if (entry != null) {
                // Loop is disabled only once, on the first check with a track 0 entry.
                if (!loopDisabled) {
                    // disable looping so the entry reaches its end state
                    loopDisabled = true
                    entry.setLoop(false)
                    // track time is now cyclic
                    var trackTime = entry.getTrackTime()
                    val trackDuration = entry.getTrackDuration()
                    // Folds elapsed loops away: time 2.6 with duration 1 becomes 0.6, and
                    // loopProgress 0.6.
                    trackTime = trackTime % trackDuration
                    entry.setTrackTime(trackTime)
                    loopProgress = trackTime / trackDuration
                }
                complete = if (waitLoop) {
                    // Past halfway, waits for the clip end; otherwise stops at the half-cycle
                    // mark.
                    if (loopProgress > 0.5f) {
                        complete && entry.isComplete()
                    } else {
                        val loopTime = (entry.getTrackTime() / entry.getTrackDuration() % 1f)
                        complete && loopTime >= 0.5f
                    }
                } else { // wait cycle
                    complete && entry.isComplete()
                }
            }
        }
        // Listed tracks are cleared on completion unless stopNow already faded them out in
        // execute.
        if (complete && !stopNow) {
            for (track in level) {
                location.animationQueue.clearTrack(track)
            }
        }

        return complete
    }

    /**
     * Initialize command
     */
    override fun execute() {
        if (stopNow) {
            for (track in level) {
                location.animationQueue.stopTrack(track, mix)
            }
        }
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setWaitLoop(value: Boolean) {
        waitLoop = value
    }
}
