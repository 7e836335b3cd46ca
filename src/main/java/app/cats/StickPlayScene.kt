package app.cats

import app.grandpa.GrandpaActor
import dog.DogActor
import dog.DogScript
import village.ScriptSpineActor

/**
 * Grandpa plays with the dog and its stick: grandpa whistles, the dog comes with the stick and
 * asks, walks up to grandpa's spot and is petted, then walks back. The stick steps are
 * GrandpaDogActivity's; each side queues its part on its first turn, and their barriers pair up
 * (grandpa's pause answers the asking, his petting the dog's walk up).
 */
class StickPlayScene(grandpa: GrandpaActor, dog: DogActor) : GrandpaDogActivity("play_dog_stick", grandpa, dog) {
    /** Grandpa's spot x, from which the dog starts when it is not put into the play. */
    fun getStartX(): Float = getSpotX()

    /** The stick is out: the play is on until a side finishes it. */
    fun placeStick() {
        setActive(true)
    }

    /**
     * Starting the play is the same as putting the stick out.
     */
    fun begin() = placeStick()

    override fun onGrandpaStep(s: ScriptSpineActor) {
        advanceCounter(counter + 1)
        // Only the side's first step queues its part, so the barriers of the two sides meet once.
        if (counterHalf > 0) return
        addWhistle(s)
        addPause(s)
        addStickPlayPet(s)
        addFinish(s)
    }

    override fun onPartnerStep(s: ScriptSpineActor) {
        advanceCounter(counter + 1)
        if (counterHalf > 0) return
        addStickPlayAsking(s)
        addWalk(s)
        // Only a dog script walks back to where it came from.
        if (s is DogScript) {
            addDogReturn(s)
        }
        addFinish(s)
    }
}
