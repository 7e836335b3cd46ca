package world

/**
 * Whether the temperature notification shows any warming above zero in the warm colour (without
 * it, only a rise to 25 degrees or more).
 */
object GameSpeed {
    /**
     * Off by default: only a rise to 25 degrees or more shows in the warm colour.
     */
    var enabled = false
}
