// Stand-in for the engine library's display object (rs.lib.mp.pixi.DisplayObject): a node of the
// display tree with a name, visibility, scale and colour transform. Nothing is drawn.
package rs.lib.mp.pixi

open class DisplayObject {
    @get:JvmName("nameValue") @set:JvmName("assignName")
    var name: String? = null
    fun getName(): String? = name
    fun setName(value: String?) { name = value }

    /** Hash of [name] (String.hashCode, as names.NameHash computes it); 0 without a name. */
    val nameHash: Int
        get() = name?.hashCode() ?: 0

    var parent: DisplayObjectContainer? = null
        internal set

    /** The stage this object is attached to, or null while it is off the display tree. */
    open val stage: Stage?
        get() = parent?.stage

    open var isVisible = true

    /** [isVisible] under the name some callers use. */
    var visible: Boolean
        get() = isVisible
        @JvmName("assignVisible") set(value) {
            isVisible = value
        }

    /** Screen position. */
    var x = 0f
        @JvmName("assignX") set
    var y = 0f
        @JvmName("assignY") set

    var scale = 1f
        @JvmName("assignScale") set

    /** Turn in radians, clockwise (y grows downwards). */
    var rotation = 0f

    /** The committed colour transform: r, g, b, a multipliers, then r, g, b, a offsets. */
    var colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        set(value) {
            field = value.copyOf()
        }
    private val pendingColorTransform = colorTransform.copyOf()
    private var interactive = false
    private var disposed = false

    fun setScale(value: Float) {
        scale = value
    }

    /** The object's own transform, to edit in place and commit with [applyColorTransform]. */
    fun requestColorTransform(): FloatArray = pendingColorTransform

    fun applyColorTransform() {
        colorTransform = pendingColorTransform.copyOf()
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /** Called after the object is added to a container. */
    open fun doAdded() {
    }

    /** Called after the object is removed from its container. */
    open fun doRemoved() {
    }

    fun isDisposed(): Boolean = disposed

    open fun dispose() {
        disposed = true
    }

    /** The point [global] (stage coordinates) in this object's coordinates, through x, y and scale of each parent. */
    fun globalToLocal(global: geom.Point): geom.Point {
        val chain = generateSequence<DisplayObject>(this) { it.parent }.toList().asReversed()
        var x = global.coords[0]
        var y = global.coords[1]
        for (node in chain) {
            x = (x - node.x) / node.scale
            y = (y - node.y) / node.scale
        }
        return geom.Point(x, y)
    }

    /** The parent container; throws when the object has none. */
    fun requireParent(): DisplayObjectContainer = parent ?: throw IllegalStateException("no parent: " + name)
}

/** [DisplayObject.isDisposed] read as a property. */
val DisplayObject.isDisposed: Boolean
    get() = isDisposed()

/** Whether the object is attached under a stage. */
val DisplayObject.isOnStage: Boolean
    get() = stage != null

// Accessor-style calls on a display object's Kotlin properties.

fun DisplayObject.setVisible(value: Boolean) {
    isVisible = value
}

fun DisplayObject.getScale(): Float = scale
