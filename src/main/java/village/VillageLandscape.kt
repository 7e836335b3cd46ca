package village

import landscape.LandscapeView
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo

/** The village landscape, shown in [view]; it owns the village's arena. */
class VillageLandscape(view: LandscapeView, resourcePath: String) : Landscape(view, resourcePath) {
    val arena = VillageArena()

    init {
        view.landscape = this
    }

    fun getVillage(): VillageArena = arena

    /** The arena, as the scenes that make scenery reach it. */
    val sceneFactory: VillageArena
        get() = arena

    fun landscapeInfo(): LandscapeInfo = info
}
