package app.command

/**
 * Plays the sound [soundName] through the script's sounds, [delay] ms later at [volume], and
 * finishes at once: the queue goes on while it plays.
 */
class SoundCommand(private val soundName: String) : Command() {
    var delay = 0L
    var volume = 1f

    override fun describe(): String = "sound($soundName)"

    override fun execute() {
        // A delay of 0 or less plays the sound at once.
        val sound = if (delay > 0L) {
            location.soundManager.playSoundDelayed(delay, soundName)
        } else {
            location.soundManager.playSound(soundName)
        }
        // The volume is set on the sound after it has been started.
        sound.volume = volume
        // The command finishes without waiting for the sound.
        finish()
    }
}
