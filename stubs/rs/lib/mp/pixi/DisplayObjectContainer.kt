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

    /** The first object named [name] among the children and their children, depth first, or null. */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        for (child in childList) {
            if (child.name == name) return child
            val found = (child as? DisplayObjectContainer)?.getChildByNameOrNullRecursive(name)
            if (found != null) return found
        }
        return null
    }

    /** Removes [child] when it is a child; does nothing otherwise. */
    fun removeChildSafe(child: DisplayObject) {
        if (child.parent === this) removeChild(child)
    }

    /** Removes every child and disposes it. */
    fun disposeChildren() {
        for (child in childList.toList()) {
            removeChild(child)
            child.dispose()
        }
    }

    fun removeChild(child: DisplayObject) {
        check(childList.remove(child)) { "Not a child: " + child.name }
        child.parent = null
        child.doRemoved()
    }
}
