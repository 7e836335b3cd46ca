package time

import rs.lib.mp.pixi.Ticker

/**
 * The game clock: ticker time in ms, which advances once a frame.
 */
object Clock {
    /** Expires [duration] ms of game time after its creation. */
    class Countdown(val duration: Long) {
        private val end = Ticker.time + duration

        fun isExpired(): Boolean = Ticker.time >= end
    }

    /** The game time, ms. */
    fun now(): Long = Ticker.time
}
