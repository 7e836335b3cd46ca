package world

/**
 * Switch of the world simulation: when enabled, the temperature notification shows any warming
 * above zero in the warm colour.
 */
object GameSpeed {
    var enabled = false
}
