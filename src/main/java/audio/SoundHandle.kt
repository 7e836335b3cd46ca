package audio

/**
 * One sound of a SoundManager: its file, whether it loops, its volume, and whether it plays.
 */
class SoundHandle(val name: String, val loop: Boolean = false, var volume: Float = 1f) {
    var isPlaying = false
        internal set

    /** The manager that plays it (set when played or delayed there): [stop] stops it there. */
    internal var manager: SoundManager? = null

    /**
     * With no manager, only the flag is cleared; there is nothing to remove it from.
     */
    fun stop() {
        manager?.stopSound(this) ?: run { isPlaying = false }
    }
}
