package context

/**
 * What changed in a landscape context: everything, the light, or the time shown.
 */
class LandscapeContextDelta(val all: Boolean = false, val light: Boolean = false, val time: Boolean = false)
