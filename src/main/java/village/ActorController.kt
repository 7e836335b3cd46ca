package village

import geom.Point
import rs.lib.mp.gl.actor.Actor
import script.ScreenHost
import spine.actor.SpineActor

/**
 * How one actor takes part in a scene: the place it goes to (a node with an offset, or a start
 * x), how it stands there, and the script it runs there (speed, facing, flip and the target depth
 * are the WalkTarget's). Scenes subclass it and override one of
 * the factory hooks; the hooks fall through to one another, so overriding any one of them is
 * enough. Scripts that return the scene itself (getHost, getScreenHost, getOwner) make the scene
 * run at the place; the others create a new script each time.
 */
open class ActorController() : SceneContent() {
    /** x to put the actor at when the content starts; NaN keeps its x. */
    var startX = Float.NaN
    /**
     * This is set only through setStartSpot.
     */
    var startSpot: Any? = null
        private set
    var initialDirection = 0
    var isSolid = false
    var isVisible = true
        private set
    var isExclusive = false
        private set
    var isPersistent = false
        private set
    var isAutoStart = false
        private set
    var lookToBehavior = false
        private set
    var priority = 0
        private set
    var limit = 0
        private set
    /** Flags for the script that plays the content; bit 1 places the actor without walking. */
    var mode = 0
        private set
    var rowCount = 0
        private set
    var facing = 0f
        private set
    var alignment = 0
        private set
    var startOffset: Point? = null
        private set
    /**
     * It is set by the script's finish signal and never reset here.
     */
    private var completed = false

    /** Node index, under the names scenes use for it. */
    var targetIndex: Int
        get() = node
        set(value) {
            node = value
        }
    var position: Int
        get() = node
        set(value) {
            node = value
        }
    /** The node index as the snowball scene reads it back after setting its position. */
    val groupIndex: Int
        get() = node
    /** The side the actor stands on (its direction), from which the snowball scene picks its point. */
    val counterOffset: Int
        get() = direction
    /**
     * half is dx. height and zOffset both map to dz, so setting one changes the other.
     */
    var half: Float
        get() = dx
        set(value) {
            dx = value
        }
    var height: Float
        get() = dz
        set(value) {
            dz = value
        }
    var zOffset: Float
        get() = dz
        set(value) {
            dz = value
        }

    /**
     * startX, x and the target x all get the same x.
     */
    constructor(x: Float, item: Any?) : this() {
        this.startX = x
        this.x = x
        this.item = item
        setTargetX(x)
    }

    fun setStartSpot(spot: Any) {
        startSpot = spot
    }

    /**
     * The startX property already generates setStartX(Float), so this method needs another JVM
     * name.
     */
    @JvmName("startXAssign")
    fun setStartX(x: Float) {
        startX = x
    }

    /**
     * This sets the dx offset, not the actor's x. setY sets dz.
     */
    fun setX(x: Float) {
        dx = x
    }

    fun setY(y: Float) {
        dz = y
    }

    fun setOffsetX(x: Float) {
        dx = x
    }

    fun setOffsetY(y: Float) {
        dz = y
    }

    fun setOffset(offset: Point) {
        dx = offset.coords[0]
        dz = offset.coords[1]
    }

    /**
     * Despite the name, this sets the node index, not an offset.
     */
    fun setOffset(node: Int) {
        this.node = node
    }

    /**
     * This also applies the offset to dx and dz.
     */
    fun setStartOffset(offset: Point) {
        startOffset = offset
        setOffset(offset)
    }

    fun setTargetNode(node: Int) {
        this.node = node
    }

    fun setTargetPoint(node: Int) {
        this.node = node
    }

    fun getTargetPoint(): Int = node

    fun setLocationId(node: Int) {
        this.node = node
    }

    fun setLayerIndex(node: Int) {
        this.node = node
    }

    /**
     * Despite the name, this sets the node index.
     */
    fun setDepth(node: Int) {
        this.node = node
    }

    fun setObjectIndex(index: Int) {
        objectIndex = index
    }

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    fun setExclusive(exclusive: Boolean) {
        isExclusive = exclusive
    }

    fun setPersistent(persistent: Boolean) {
        isPersistent = persistent
    }

    fun setAutoStart(autoStart: Boolean) {
        isAutoStart = autoStart
    }

    fun setLookToBehavior2(look: Boolean) {
        lookToBehavior = look
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    /** The node, as the pull-ups name it (setSlotCount(8): the apple tree's node, as setTargetNode(8) gives it). */
    fun setSlotCount(node: Int) {
        this.node = node
    }

    /** The side the actor faces at the place (1 left, 2 right): a partner of two faces the other. */
    fun setSlotX(slot: Int) {
        direction = slot
    }

    /** How far from the place the actor stands, in x: a partner of two stands that far from the other. */
    fun setSpacing(spacing: Float) {
        dx = spacing
    }

    fun setRowCount(count: Int) {
        rowCount = count
    }

    fun setFacing(facing: Float) {
        this.facing = facing
    }

    fun setAlignment(alignment: Int) {
        this.alignment = alignment
    }

    /**
     * Each hook calls the one before it, ending here at null. With no override, attach returns
     * null. Overriding a later hook bypasses the earlier ones.
     */
    protected open fun createScript(): ScreenHost? = null

    protected open fun createScene(): ScreenHost? = createScript()

    protected open fun getActorTemplate(): ScreenHost? = createScene()

    protected open fun createHost(): ScreenHost? = getActorTemplate()

    protected open fun createActor(): ScreenHost? = createHost()

    protected open fun createAction(): ScreenHost? = createActor()

    protected open fun getHost(): ScreenHost? = createAction()

    protected open fun getScreenHost(): ScreenHost? = getHost()

    protected open fun getOwner(): ScreenHost? = getScreenHost()

    /**
     * The script the actor runs at the place, bound to [actor]; null when the content only
     * places the actor. Its finish marks the controller complete.
     */
    override fun attach(actor: SpineActor): ScreenHost? {
        // getOwner is the last hook in the chain, so it sees any override.
        val script = getOwner() ?: return null
        script.actor = actor
        // A hook that returns the same script each time adds one more listener per attach. Each
        // listener sets the same flag.
        script.onFinishSignal.add { completed = true }
        return script
    }

    fun isComplete(): Boolean = completed

    /** Puts [actor] at the start x and turns it to the initial direction, where they are set. */
    override fun start(actor: Actor) {
        // super.start runs first, so startX and initialDirection are applied after it.
        super.start(actor)
        // NaN never equals itself, so isNaN is the check for an unset value.
        if (!startX.isNaN()) actor.worldX = startX
        // 0 leaves the direction unchanged.
        if (initialDirection != 0) actor.direction = initialDirection
    }
}
