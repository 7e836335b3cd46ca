package dog

/** Plays the clip [animationName] on track 0 as the dog's next step (DogScript.AnimationAction). */
fun DogScript.run(animationName: String) {
    // Queued after what the script has already queued, not played at once.
    enqueueCommand(AnimationAction(animationName))
}
