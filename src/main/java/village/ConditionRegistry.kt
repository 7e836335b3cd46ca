package village

/**
 * The conditions under which each of grandma's moods may start, by mood id. Grandma checks the
 * season, the clouds, the temperature and how it feels, the month, her sleeping time, rain and
 * storm against them before she starts a mood.
 */
object ConditionRegistry {
    /** An inclusive range of degrees Celsius. */
    class Range(val min: Float, val max: Float)

    /**
     * The defaults allow any temperature from -100 to 100 and every month. Rain and storm are
     * excluded unless set.
     */
    class Condition(
        val seasons: List<String>,
        /** Cloud ids allowed; empty allows any clouds. */
        val clouds: List<String> = emptyList(),
        val temperature: Range = Range(-100f, 100f),
        val feelsLike: Range = Range(-100f, 100f),
        val months: IntRange = 1..12,
        val ignoresHelper: Boolean = false,
        val allowsPrecipitation: Boolean = false,
        val allowsStorm: Boolean = false,
    )

    /**
     * This is keyed by mood id. A mood missing from the map has no condition here.
     */
    val conditions: Map<String, Condition> = mapOf(
        // Sitting on the bench: not in winter, mild weather.
        "grandma_bench" to Condition(
            seasons = listOf("spring", "summer", "autumn"),
            temperature = Range(5f, 35f),
            feelsLike = Range(5f, 35f),
        ),
        // Coffee on the bench: any season, not in hard frost or heat.
        "grandma_coffee" to Condition(
            seasons = listOf("spring", "summer", "autumn", "winter"),
            temperature = Range(-15f, 30f),
            feelsLike = Range(-20f, 30f),
        ),
    )
}
