package x6

/**
 * A script that, while [isBlocking], keeps its actor from being interrupted by other scripts.
 */
interface BlockingScript {
    /**
     * A getter, so a script may block during only part of its run.
     */
    val isBlocking: Boolean
}
