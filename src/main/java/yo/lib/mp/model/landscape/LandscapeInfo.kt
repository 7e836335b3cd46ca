package yo.lib.mp.model.landscape

/**
 * The description of a landscape; [id] names it.
 */
class LandscapeInfo(val id: String)
