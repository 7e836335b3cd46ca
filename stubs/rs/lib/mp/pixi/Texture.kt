// Stand-in for the engine library's texture (rs.lib.mp.pixi.Texture). There is no image data: a
// texture exists once its load has landed, and is then ready.
package rs.lib.mp.pixi

class Texture {
    fun isReady(): Boolean = true
}
