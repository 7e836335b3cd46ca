// Stand-in for the engine library's stage (rs.lib.mp.pixi.Stage): the root of a renderer's
// display tree; objects under it are on stage.
package rs.lib.mp.pixi

class Stage(@get:JvmName("rendererValue") val renderer: Renderer) : Container() {
    fun getRenderer(): Renderer = renderer

    override val stage: Stage
        get() = this

    /** The Spine skeleton cache of the stage's objects. */
    val spineManager = rs.lib.mp.spine.SpineCache()
}
