package season

/**
 * The seasons a landscape shows.
 */
enum class LandscapeSeason {
    SPRING,
    SUMMER,
    AUTUMN,
    WINTER;

    companion object {
        /**
         * In declaration order, spring to winter.
         */
        val ALL: List<LandscapeSeason> = entries.toList()
    }
}
