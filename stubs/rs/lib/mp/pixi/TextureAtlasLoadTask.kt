// Stand-in for the engine library's texture atlas load (rs.lib.mp.pixi.TextureAtlasLoadTask):
// loads the atlas at [path] at [resolution] (the code passes 4); the load lands on the renderer's
// next frame.
package rs.lib.mp.pixi

import rs.core.task.Task

class TextureAtlasLoadTask(
    private val manager: TextureManager,
    val path: String,
    val resolution: Int
) : Task() {
    private var atlas: TextureAtlas? = null

    /** The loaded atlas; only after the task has finished with success. */
    fun getAtlas(): TextureAtlas = checkNotNull(atlas) { "atlas not loaded: $path" }

    override fun doStart() {
        manager.renderer.addLoad {
            if (!isCancelled) {
                atlas = TextureAtlas(path)
                finish(true)
            }
        }
    }
}
