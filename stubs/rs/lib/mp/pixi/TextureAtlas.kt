// Stand-in for the engine library's texture atlas (rs.lib.mp.pixi.TextureAtlas): named regions of
// one image. There is no image data: every name answers a placeholder texture.
package rs.lib.mp.pixi

class TextureAtlas(val path: String) {
    private val textures = HashMap<String, Texture>()

    fun getTexture(name: String): Texture = textures.getOrPut(name) { Texture() }
}
