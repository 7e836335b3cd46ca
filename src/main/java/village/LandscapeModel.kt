package village

import camera.CameraConfig
import camera.Navigator
import stage.StageMapper
import yo.lib.mp.gl.landscape.core.LandscapeContext

// The landscape model as ScriptSpineActor reads it (landscapeView.model): its stage mapper,
// navigator and camera set-up, as extensions, so LandscapeContext itself holds none of them.

val LandscapeContext.stageMapper: StageMapper
    get() = StageMapper(this)

/**
 * Each read builds a new object, so nothing is cached between reads.
 */
val LandscapeContext.navigator: Navigator
    get() = Navigator(this)

/**
 * seasonId is read on each access, so a change of season is picked up.
 */
val LandscapeContext.cameraConfig: CameraConfig
    get() = CameraConfig(season.seasonId)
