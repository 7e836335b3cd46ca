package village

/**
 * Whom an animal belongs to: BenchScene answers the dog's interaction request only when the dog
 * is grandpa's.
 */
enum class Owner {
    /**
     * The only owner, which BenchScene checks the dog's owner against.
     */
    GRANDPA
}
