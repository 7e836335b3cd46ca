package xg

import landscape.LandscapeView

/**
 * Grandpa's state: how tired he is ([value], 0 rested to 1 exhausted) and which kind of moment it
 * is for his single actions at the door ([kind]: 0 by day, 1 at night). Refreshed when the
 * landscape's state changes.
 */
class GrandpaStateController(private val landscapeView: LandscapeView) {
    /**
     * Starts nearly rested, below the 0.1 bound of the happy mood.
     */
    private var value = 0.05f
    private var kind = 0
    private var location: Any? = null

    /** Reads the time of day from the landscape's moment. */
    fun refresh() {
        // Local ms to hour of day: 79200000 ms gives 22.
        val hour = (landscapeView.context.moment.getLocalTime() / 3600000L % 24L).toInt()
        // Night runs from 21:00 through 5:59.
        kind = if (hour >= 21 || hour < 6) 1 else 0
    }

    fun kind(): Int = kind

    fun value(): Float = value

    fun setValue(value: Float) {
        // Clamped, so relax can't push it below 0 or a set above 1.
        this.value = value.coerceIn(0f, 1f)
    }

    fun isTired(): Boolean = value > 0.5f

    fun canStretch(): Boolean = value > 0.3f

    /** Too tired for another activity now. */
    val isBusy: Boolean
        get() = value > 0.9f

    /** 1 when he comes out happy (rested), 2 sad (exhausted), 0 otherwise. */
    fun mood(): Int = when {
        // The bounds themselves, 0.1 and 0.9, give 0.
        value < 0.1f -> 1
        value > 0.9f -> 2
        else -> 0
    }

    /** Tired enough for a stretch before the next job. */
    fun needsStretch(): Boolean = canStretch()

    /** The tiredness, 0 to 1, under the scenes' names: each gives sqrt(1 - it) as the chance of a sweat. */
    fun fatigue(): Float = value

    fun tiredness(): Float = value

    fun level(): Float = value

    /** How tired, for the rests between jobs: 1 tired, 2 a little, 0 rested. */
    fun stage(): Int = when {
        // Checked first: above 0.5 gives 1, above 0.3 up to 0.5 gives 2.
        isTired() -> 1
        canStretch() -> 2
        else -> 0
    }

    /** Rain or snow falls on the landscape. */
    val isRainy: Boolean
        get() = landscapeView.context.weather.precipitation.isFalling()

    /** Where grandpa was when he last left the landscape. */
    fun setLocation(location: Any?) {
        this.location = location
    }

    /** Rests him: the tiredness falls by [amount]. */
    fun relax(amount: Float) = setValue(value - amount)
}
