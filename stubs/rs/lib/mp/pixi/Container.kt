// Stand-in for the engine library's container (rs.lib.mp.pixi.Container): the plain display
// container that layers and actors are built on.
package rs.lib.mp.pixi

open class Container : DisplayObjectContainer()
