package scene

import rs.core.task.Task
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Loads a skeleton of [landscape] that lives outside the app's assets. The files are taken as
 * already downloaded: the skeleton loads through the landscape's cache.
 */
class SpineDownloadForLandscapeTask(landscape: Landscape, skinName: String, textureNames: Array<String>, path: String, val priority: Int) : Task() {
    private val load = SpineLoadTask(landscape.renderer, landscape.spineCache, path, skinName, textureNames)

    /**
     * Taken from the load when it finishes, whether it succeeded or not.
     */
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        // The callback is set before start, so a load that finishes straight away still reports.
        load.onFinishCallbackFun = {
            obj = load.obj
            finish(load.isSuccess)
        }
        load.start()
    }

    /**
     * Cancelling this task cancels the load it wraps.
     */
    override fun doCancel() {
        load.cancel()
    }
}
