package village

import landscape.LandscapeView
import rs.lib.mp.pixi.Renderer
import walk.WalkTransitionBase
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo

/** The village landscape, shown in [view]; it owns the village's arena. */
class VillageLandscape(view: LandscapeView, resourcePath: String) : Landscape(view, resourcePath) {
    val arena = VillageArena()

    init {
        // Links the view back to this landscape while it is being built.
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

    /** The walk graph's nodes as the scenes that set rows read them: this landscape ([nodeFor]). */
    val navigation: VillageLandscape
        get() = this

    /** The node [id] of the walk graph with the cell of the walk grid it lies in. */
    fun nodeFor(id: Int): GridNode {
        // The row is the level whose depth lies nearest the node's z. minBy returns the first on a
        // tie and throws when there are no levels.
        val z = arena.getPathNetwork().getNode(id).position.coords[1]
        val nearest = arena.pathBuilder.levels.minBy { kotlin.math.abs(it.worldZ - z) }
        // The column is always 0, because the grid has only one column.
        return GridNode(GridNode.Region(intArrayOf(0, nearest.row)))
    }

    /** A node of the walk graph in the walk grid, whose one column holds the levels as rows. */
    class GridNode(val region: Region) {
        /** The cell (column, row) of the grid. */
        class Region(val cell: IntArray)
    }

    /** What the landscape runs on: its renderer, whose thread the actors must be called on. */
    @JvmName("rendererContext")
    fun getContext(): Renderer = renderer

    /**
     * first throws NoSuchElementException when no level has an id equal to id.
     */
    private fun level(id: Any): WalkTransitionBase = arena.pathBuilder.levels.first { it.id == id }
}
