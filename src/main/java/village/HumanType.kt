package village

/** The humans of the village that the dog may approach. */
enum class HumanType {
    /**
     * Human is an alias of this type, so the dog's scripts see any new value too.
     */
    GRANDPA,
    GRANDMA,
}

/** The dog's scripts name a human by its type. */
typealias Human = HumanType
