package dog

/** The dog's default script: one round of random idles where it stands. */
class DefaultDogScript : DogScript() {
    override fun doStart() {
        enqueueScript(RandomIdleDogScript())
        finishIfEmpty()
    }
}
