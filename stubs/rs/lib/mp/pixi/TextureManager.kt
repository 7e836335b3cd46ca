// Stand-in for the engine library's texture manager (rs.lib.mp.pixi.TextureManager): owns the
// textures a view loads; its loads land on the renderer's next frame.
package rs.lib.mp.pixi

class TextureManager(val renderer: Renderer)
