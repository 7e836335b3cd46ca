package app.cat

import geom.Point
import village.ScriptSpineActor

/** The cat's place beside grandpa while he fishes: 120 units from him on the cat's side. */
class FishingTarget(private val scene: CatScene) {
    fun computeTarget(script: ScriptSpineActor): Point {
        val grandpa = script.arena.grandpa
        // Left of grandpa gives -120, otherwise +120: grandpa at 500 and the cat at 300 give x
        // 380.
        val side = if (scene.cat.worldX < grandpa.worldX) -1f else 1f
        return Point(grandpa.worldX + side * DISTANCE, grandpa.worldZ)
    }

    companion object {
        private const val DISTANCE = 120f
    }
}
