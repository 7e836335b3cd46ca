package village

import landscape.LandscapeView
import walk.WalkTransitionBase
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

    /** The walk level of [place]. */
    fun getLandscapeItem(place: WalkTransitionBase.Place): WalkTransitionBase = level(place)

    /** The levels by terrain: this landscape ([forType]). */
    val terrainConfigs: VillageLandscape
        get() = this

    fun forType(type: WalkTransitionBase.TerrainType): WalkTransitionBase = level(type)

    /** The levels by surface: this landscape ([forSurface]). */
    val transitions: VillageLandscape
        get() = this

    fun forSurface(surface: WalkTransitionBase.Surface): WalkTransitionBase = level(surface)

    private fun level(id: Any): WalkTransitionBase = arena.pathBuilder.levels.first { it.id == id }
}
