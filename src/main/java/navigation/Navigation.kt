package navigation

import geom.Point
import geom.Vector3

/**
 * The walk graph of a landscape: numbered nodes at world positions (x, z) joined by links.
 * A route is a Navigation too: [subset] keeps the given nodes, in order, linked one to the next.
 * The arena's path network (LandscapeBase.getPathNetwork()) is one.
 */
class Navigation(nodes: Collection<Node>, links: Collection<Pair<Int, Int>> = emptyList()) {
    /** A node of the graph at [position] (world x, z). */
    class Node(val id: Int, position: Point) {
        /**
         * The getter is renamed so it does not clash with getPosition() on the JVM.
         */
        @get:JvmName("positionValue")
        var position: Point = position
            /**
             * Only code in this module can move a node.
             */
            internal set

        /**
         * Renamed so it does not clash with getPoint().
         */
        @get:JvmName("pointValue")
        val point: Point
            get() = position

        fun getPosition(): Point = position

        fun getPoint(): Point = position

        fun point(): Point = position

        fun position(): Point = position

        /** Where a slot at this node holds what it carries: the node's position. */
        fun getBone(): Point = position

        /** Where the node is anchored: its position. */
        fun anchor(): Point = position
    }

    private val nodeMap = LinkedHashMap<Int, Node>()
    private val linkMap = HashMap<Int, MutableSet<Int>>()

    init {
        // A repeated id replaces the node but keeps the place of its first appearance in the
        // order.
        for (node in nodes) nodeMap[node.id] = node
        for ((a, b) in links) link(a, b)
    }

    /** The nodes in the order they were given (for a route: its order). */
    val nodes: List<Node>
        get() = nodeMap.values.toList()

    /**
     * Links are undirected, so each end records the other. The sets make a repeated link a no-op.
     */
    fun link(a: Int, b: Int) {
        linkMap.getOrPut(a) { LinkedHashSet() }.add(b)
        linkMap.getOrPut(b) { LinkedHashSet() }.add(a)
    }

    /** The ids of the nodes linked to [id]. */
    fun neighbours(id: Int): Set<Int> = linkMap[id] ?: emptySet()

    fun findNode(id: Int): Node = nodeMap[id] ?: throw IllegalArgumentException("No node $id")

    fun getNode(id: Int): Node = findNode(id)

    fun nodeAt(id: Int): Node = getNode(id)

    fun node(id: Int): Node = getNode(id)

    fun getPoint(id: Int): Node = getNode(id)

    /** The node [id] as a spot actors go to. */
    fun getSpot(id: Int): Node = getNode(id)

    /** The node [id] as a holder things are placed at; throws when there is none. */
    fun requireHolder(id: Int): Node = getNode(id)

    /**
     * Throws NoSuchElementException when the graph has no nodes; lastNode does the same.
     */
    fun firstNode(): Node = nodeMap.values.first()

    fun lastNode(): Node = nodeMap.values.last()

    /** The route through [ids], in that order. */
    fun subset(ids: List<Int>): Navigation =
        Navigation(ids.map { getNode(it) }, ids.zipWithNext())

    /** The same as [subset]: the route through [ids]. */
    fun build(ids: List<Int>): Navigation = subset(ids)

    fun buildPath(ids: List<Int>): Navigation = subset(ids)

    /** The node [id] as a slot scenes place things at. */
    fun getSlot(id: Int): Node = getNode(id)

    /** Where the graph starts: its first node's position, as a 3-value offset (x, z, height 0). */
    fun offset(): Vector3 = firstNode().position.let { Vector3(it.values[0], it.values[1], 0f) }

    /**
     * [world] brought onto the navigation: the nearest point of its links ([snapToPath]). Scenes
     * set a depth from it every frame (PigPursuitScene's five passes), so it
     * must not move on when applied again.
     */
    fun toLocal(world: Point): Point = snapToPath(world)

    /** The point of the links nearest to [point]; the nearest node when there are no links. */
    fun snapToPath(point: Point): Point {
        // The search starts at the nearest node, so a graph without links still snaps. With no
        // nodes at all, the point itself comes back as a copy.
        var best = nodeMap.values.minByOrNull { distance(it.position, point) }?.position ?: return point.copy()
        var bestDistance = distance(best, point)
        for ((a, others) in linkMap) {
            for (b in others) {
                // Each link is stored at both ends, and this skips the second copy.
                if (b < a) continue
                val p = nearestOnSegment(getNode(a).position, getNode(b).position, point)
                val d = distance(p, point)
                if (d < bestDistance) {
                    best = p
                    bestDistance = d
                }
            }
        }
        // A copy, so callers can change the result without moving a node.
        return best.copy()
    }

    /** The same as [snapToPath]. */
    fun project(point: Point): Point = snapToPath(point)

    /**
     * The node ids of the shortest route along the links from [from] to [to], both included;
     * [from] then [to] (straight) when no links join them.
     */
    fun findPath(from: Int, to: Int): List<Int> {
        if (from == to) return listOf(from)
        val dist = HashMap<Int, Float>().apply { put(from, 0f) }
        val previous = HashMap<Int, Int>()
        // The queue may hold stale, longer entries for a node; these are skipped below.
        val open = java.util.PriorityQueue<Pair<Float, Int>>(compareBy { it.first })
        open.add(0f to from)
        while (open.isNotEmpty()) {
            val (d, id) = open.poll()
            // Once to is taken from the queue, its distance is final.
            if (id == to) break
            if (d > (dist[id] ?: Float.MAX_VALUE)) continue
            for (next in neighbours(id)) {
                // The weight of a link is the straight distance between its nodes.
                val nd = d + distance(getNode(id).position, getNode(next).position)
                if (nd < (dist[next] ?: Float.MAX_VALUE)) {
                    dist[next] = nd
                    previous[next] = id
                    open.add(nd to next)
                }
            }
        }
        // This also applies when to is not a node id, because previous never gains it.
        if (to !in previous) return listOf(from, to)
        val path = ArrayList<Int>()
        // from never gets an entry in previous, since no route to it is shorter than 0, so the
        // walk back stops after adding it.
        var id: Int? = to
        while (id != null) {
            path.add(id)
            id = previous[id]
        }
        return path.reversed()
    }

    private fun distance(a: Point, b: Point): Float {
        val dx = a.coords[0] - b.coords[0]
        val dz = a.coords[1] - b.coords[1]
        return kotlin.math.sqrt(dx * dx + dz * dz)
    }

    private fun nearestOnSegment(a: Point, b: Point, p: Point): Point {
        val abx = b.coords[0] - a.coords[0]
        val abz = b.coords[1] - a.coords[1]
        val length2 = abx * abx + abz * abz
        // A link of zero length gives its start.
        if (length2 == 0f) return a
        // For example, a (0,0), b (10,0) and p (4,3) give t 0.4 and the point (4,0). Clamping
        // keeps the point on the link.
        val t = (((p.coords[0] - a.coords[0]) * abx + (p.coords[1] - a.coords[1]) * abz) / length2).coerceIn(0f, 1f)
        return Point(a.coords[0] + abx * t, a.coords[1] + abz * t)
    }
}
