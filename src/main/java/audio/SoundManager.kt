package audio

import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Ticker
import village.ScriptSpineActor

/**
 * The sounds of one script (ScriptSpineActor.soundManager). Sound output is not part of the program:
 * a sound plays nothing, but what plays and what stops is kept, so isPlaying answers truly. A sound that does not loop plays until it is stopped or the script plays it again.
 * A landscape's own manager (made for its stage) counts delays in game time.
 */
class SoundManager(private val script: ScriptSpineActor?) {
    /**
     * A stage manager has no script, so now() falls back to Ticker.time.
     */
    constructor(stage: Stage) : this(null)

    /** Whether the sounds are heard: false while the landscape is paused. */
    var isOn = true
        private set

    /**
     * Only records the state. It neither stops nor holds back any sound.
     */
    fun setPlaying(value: Boolean) {
        isOn = value
    }

    /** Stops every sound. */
    fun dispose() {
        playing.forEach { it.isPlaying = false }
        playing.clear()
        delayed.clear()
    }

    /**
     * Delays count in the script's elapsed milliseconds, or in Ticker.time when there is no
     * script.
     */
    private fun now(): Long = script?.elapsedMillis ?: Ticker.time

    /**
     * A set, so playing the same handle twice keeps one entry.
     */
    private val playing = LinkedHashSet<SoundHandle>()
    private val delayed = ArrayList<Pair<Long, SoundHandle>>()

    fun createSound(name: String, loop: Boolean = false): SoundHandle = SoundHandle(name, loop)

    /** The sound of the file [name], to play later. */
    fun load(name: String): SoundHandle = createSound(name)

    /**
     * Delayed sounds start only here and in isPlaying(name). Nothing polls them, so a due sound
     * waits for the next such call.
     */
    fun play(sound: SoundHandle) {
        startDelayed()
        sound.manager = this
        sound.isPlaying = true
        playing.add(sound)
    }

    fun play(name: String, loop: Boolean = false, volume: Float = 1f): SoundHandle {
        val sound = SoundHandle(name, loop, volume)
        play(sound)
        return sound
    }

    fun playSound(sound: SoundHandle) = play(sound)

    fun playSound(name: String, loop: Boolean = false): SoundHandle = play(name, loop)

    /** Plays [name] at [volume] (the dog's dig finds). */
    fun playSound(name: String, loop: Boolean = false, volume: Float): SoundHandle = play(name, loop, volume)

    /** Plays [name] once [delayMs] of the script's time have passed. */
    fun playSoundDelayed(delayMs: Long, name: String): SoundHandle {
        val sound = SoundHandle(name)
        sound.manager = this
        // For example, now 1000 and delayMs 500 give 1500. The sound starts at the first play or
        // isPlaying at or after that time.
        delayed.add(Pair(now() + delayMs, sound))
        return sound
    }

    fun stopSound(sound: SoundHandle) {
        sound.isPlaying = false
        playing.remove(sound)
        // Also cancels a pending delayed start of this handle, matched by identity.
        delayed.removeAll { it.second === sound }
    }

    fun stop(sound: SoundHandle) = stopSound(sound)

    /**
     * There is no fade: the sound stops at once.
     */
    fun fadeOut(sound: SoundHandle) = stopSound(sound)

    fun isPlaying(name: String): Boolean {
        startDelayed()
        return playing.any { it.name == name }
    }

    private fun startDelayed() {
        val now = now()
        // Due entries are collected first, so the list is not changed while it is iterated.
        val due = delayed.filter { it.first <= now }
        delayed.removeAll(due)
        for ((_, sound) in due) {
            sound.isPlaying = true
            playing.add(sound)
        }
    }

    companion object {
        fun playSound(manager: SoundManager, name: String): SoundHandle = manager.playSound(name)
    }
}
