package village

/**
 * Which human a script plays.
 */
enum class CharacterId {
    /**
     * HumanType lists the same two humans as a separate type.
     */
    GRANDPA,
    GRANDMA
}
