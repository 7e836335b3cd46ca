package context

/**
 * What changed in a landscape context: everything, or the light.
 */
class LandscapeContextDelta(val all: Boolean = false, val light: Boolean = false)
