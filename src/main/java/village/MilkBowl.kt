package village

/**
 * The cat's milk bowl by the house door. Grandma takes it out full and, after a while, back in
 * (GrandmaMilkBowlServeScript); one serve runs at a time.
 */
class MilkBowl {
    /** Out by the door with milk. */
    var isReady = false
        private set

    /** The cat has taken the milk. */
    var isTakenOut = false

    /** Standing at its place. */
    var isInside = true

    private var serving = false

    fun isServing(): Boolean = serving

    fun setServing(value: Boolean) {
        serving = value
    }

    /** Puts the bowl back out, full (it was served shortly before a restart). */
    fun refill() {
        isReady = true
        isTakenOut = false
    }

    /** Grandma has put it down outside. */
    fun onTakenOut() {
        isReady = true
        isTakenOut = false
    }

    /** Grandma has taken it back in. */
    fun onTakenIn() {
        // isTakenOut is left as it was, so it still says whether the cat drank before the bowl
        // came in.
        isReady = false
    }

    /** Shows the bowl as its state says; nothing is drawn here. */
    fun refresh() {
    }
}
