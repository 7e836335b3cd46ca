package app.command

import geom.Point

/**
 * Routes the actor to walk-graph node(s): one WalkTo per node in turn (createWalk), the last one
 * ending at the node plus [offset] when one is given, exactly there when [exact].
 */
open class DelayAction(private val nodes: List<Int>, private val offset: Point?, private val exact: Boolean) : Command() {
    private var direct = false
    private var index = 0
    private var walk: WalkTo? = null

    constructor(node: Int) : this(listOf(node), null, false)

    constructor(nodes: Array<Int>) : this(nodes.toList(), null, false)

    constructor(nodes: IntArray) : this(nodes.toList(), null, false)

    constructor(nodes: List<Int>) : this(nodes, null, false)

    constructor(node: Int, offset: Point, exact: Boolean = true) : this(listOf(node), offset, exact)

    override fun describe(): String = "routeToNode(${nodes.joinToString(",")})"

    /** Walks straight to the last node. */
    fun setDirect(value: Boolean) {
        direct = value
    }

    /** The walk to [node]; subclasses may walk their own way. */
    open fun createWalk(node: Int, type: WalkTo.Type): WalkTo = WalkTo(node, type)

    override fun execute() {
        // An empty node list finishes at once.
        if (nodes.isEmpty()) {
            finish()
            return
        }
        // A direct route skips to the last node; otherwise the route starts at the first.
        index = if (direct) nodes.size - 1 else 0
        startWalk()
    }

    private fun startWalk() {
        val node = nodes[index]
        val last = index == nodes.size - 1
        val type = when {
            // The offset applies only to the last leg. For example, nodes [1, 23] with an offset
            // walk MOVE to 1, then MOVE_OFFSET(_EXACT) to 23.
            !last || offset == null -> WalkTo.Type.MOVE
            exact -> WalkTo.Type.MOVE_OFFSET_EXACT
            else -> WalkTo.Type.MOVE_OFFSET
        }
        val next = createWalk(node, type)
        if (last && offset != null) next.setOffset(offset)
        // The walk runs inside this command, so it borrows this command's location.
        next.location = location
        walk = next
        next.execute()
    }

    override fun update(dt: Float) {
        val current = walk ?: return
        // A stop is passed on to the current walk, which finishes on its next update.
        if (isStopped) current.stop()
        if (!current.isDone) current.update(dt)
        if (!current.isDone) return
        // Once stopped, the remaining nodes are dropped.
        if (isStopped || index >= nodes.size - 1) {
            finish()
            return
        }
        index++
        startWalk()
    }
}
