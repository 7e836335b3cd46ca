package scene

import app.cats.GrandpaDogActivity
import app.grandpa.GrandpaActor
import dog.DogActor
import village.ScriptSpineActor

/**
 * Grandpa eats sausages by the dog. The dog asks (when playful), watches grandpa eat a big
 * sausage, walks up and is petted; then, while grandpa eats the small ones, the dog wins the
 * sausage chain and runs off with it. Each side queues its whole part on its first turn; the
 * barriers of the steps pair up one to one (the playful pause on grandpa's side answers the dog's
 * asking).
 */
class SausageScene(grandpa: GrandpaActor, dog: DogActor) : GrandpaDogActivity("dog_eats_sausage", grandpa, dog) {
    override fun onGrandpaStep(s: ScriptSpineActor) {
        // Each step counts, from either side. The parts are queued only while counterHalf is 0.
        advanceCounter(counter + 1)
        if (counterHalf > 0) return
        // The order decides how the barriers pair up: eat, sosiskis and finish answer the dog's
        // intro, main and finish.
        addEatSequence(s)
        addSosiskisSequence(s)
        addFinish(s)
    }

    override fun onPartnerStep(s: ScriptSpineActor) {
        advanceCounter(counter + 1)
        if (counterHalf > 0) return
        // Must mirror grandpa's side step for step, or the barriers stop pairing up.
        addIntroSequence(s)
        addMainSequence(s)
        addFinish(s)
    }
}
