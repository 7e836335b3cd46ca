package report

import rs.core.severe

/**
 * Reports errors that the program survives.
 */
object ErrorLog {
    fun report(e: Throwable) {
        // Only the throwable's toString is logged, not its stack trace.
        severe("error: $e")
    }
}
