package time

import rs.lib.mp.pixi.Ticker

/**
 * The game clock: ticker time in ms, which advances once a frame.
 */
object Clock {
    /** The game time, ms. */
    fun getTime(): Long = Ticker.time

    /** Expires [duration] ms of game time after its creation. */
    class Countdown(val duration: Long) {
        /**
         * The end is fixed at creation in ticker time, so it moves only as the ticker advances.
         */
        private val end = Ticker.time + duration

        /**
         * A zero duration counts as expired at once.
         */
        fun isExpired(): Boolean = Ticker.time >= end
    }

    /** The game time now, in ms. */
    fun nowMillis(): Long = Ticker.time

    fun now(): Long = nowMillis()
}
