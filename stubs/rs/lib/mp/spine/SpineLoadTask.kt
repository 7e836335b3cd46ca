// Stand-in for the engine library's Spine load task (rs.lib.mp.spine.SpineLoadTask): loads a
// skeleton through the cache into a new SpineObject; the load lands on the renderer's next frame.
package rs.lib.mp.spine

import rs.core.task.Task
import rs.lib.mp.pixi.Renderer

class SpineLoadTask(
    private val renderer: Renderer,
    private val cache: SpineCache,
    val path: String,
    val skinName: String,
    val textureNames: Array<String>
) : Task() {
    /** The loaded object, once the task has finished with success. */
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        renderer.addLoad {
            if (!isCancelled) {
                obj = SpineObject(renderer, cache).also { it.load(cache.load(path)) }
                finish(true)
            }
        }
    }
}
