package stage

import yo.lib.mp.gl.landscape.core.LandscapeContext

/** Maps a landscape's stage for its context; the scripts only hold it. */
class StageMapper(val context: LandscapeContext)
