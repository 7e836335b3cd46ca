package yo.lib.mp.model.landscape

/** A change of a landscape's info, told to the landscape's arena. */
class LandscapeInfoDelta
