package ambient

/**
 * The ambient loops of a landscape (the rain). Sound output is not part of the program: a loop
 * plays nothing, but what plays is kept, so isPlaying answers truly.
 */
class SoundController {
    /** A loop: its sound [name] and its volume (null: the sound's own). */
    class SoundSpec(val name: String, val volume: Float?)

    private val playing = LinkedHashMap<String, SoundSpec>()
    private var disposed = false

    /** Starts [spec], fading in over [fadeMs]. */
    fun play(spec: SoundSpec, fadeMs: Int) {
        // Playing after dispose throws IllegalStateException; stop and stopAll still work then.
        check(!disposed) { "SoundController is disposed" }
        // Keyed by name: playing a name again replaces its spec.
        playing[spec.name] = spec
    }

    fun isPlaying(name: String): Boolean = name in playing

    fun stop(name: String) {
        playing.remove(name)
    }

    fun stopAll() {
        playing.clear()
    }

    fun dispose() {
        playing.clear()
        disposed = true
    }
}
