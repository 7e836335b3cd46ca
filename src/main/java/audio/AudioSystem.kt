package audio

import rs.lib.mp.pixi.Stage

/** Makes the sound managers of the landscapes shown. */
object AudioSystem {
    /** A sound manager for what is shown on [stage]. */
    fun createSoundManager(stage: Stage): SoundManager = SoundManager(stage)
}
