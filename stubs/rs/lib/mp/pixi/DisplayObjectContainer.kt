// Stand-in for the engine library's display container (rs.lib.mp.pixi.DisplayObjectContainer):
// a display object holding children in drawing order.
package rs.lib.mp.pixi

open class DisplayObjectContainer : DisplayObject() {
    private val childList = ArrayList<DisplayObject>()

    val children: List<DisplayObject>
        get() = childList

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        childList.add(child)
        child.parent = this
        child.doAdded()
    }

    /** The first child named [name], or null. */
    fun getChildByName(name: String): DisplayObject? = childList.firstOrNull { it.name == name }

    fun removeChild(child: DisplayObject) {
        check(childList.remove(child)) { "Not a child: " + child.name }
        child.parent = null
        child.doRemoved()
    }
}
