package village

import geom.Point
import navigation.Navigation

/**
 * The village's walk graph: where its places lie in the world (x across, z into the picture, at
 * the depths of the walk levels: the road in front at z 700, the tree at 900, the bench at 1150,
 * the backyard at 1450) and how they are linked. Some nodes the scenes name: 2 the house door, 8 the apple tree, 18 the pond,
 * 33 the well (left of the door: the well scene leaves the house facing left and carries the full
 * bucket back rightwards), 34 the bench; 24 and 22 lie off screen to the left and right on the road.
 */
class VillagePaths(private val arena: VillageArena) {
    /**
     * The graph is built at construction, so it exists before update is ever called.
     */
    private var network = build()

    /** Rebuilds the graph from the layout (after the landscape's info changed). */
    fun update() {
        // This replaces the whole graph with a new object. Anyone still holding the earlier
        // Navigation keeps the old one.
        network = build()
    }

    /**
     * After update, this returns the rebuilt graph.
     */
    fun getNetwork(): Navigation = network

    /** The node [id] of the graph. */
    fun getPoint(id: Int): Navigation.Node = network.getNode(id)

    private fun build(): Navigation {
        // Node ids come from the layout's first value, not from the node's position in the list.
        val nodes = LAYOUT.map { (id, x, z) -> Navigation.Node(id, Point(x, z)) }
        // Every link pairs two ids that appear in LAYOUT (0 to 52).
        return Navigation(nodes, LINKS)
    }

    private companion object {
        /** id, world x, world z. */
        val LAYOUT = listOf(
            Triple(0, -60f, 860f), Triple(1, 300f, 750f), Triple(2, 420f, 1210f), Triple(3, 420f, 1080f),
            Triple(4, 560f, 1300f), Triple(5, -420f, 740f), Triple(6, -640f, 1080f), Triple(7, -560f, 950f),
            Triple(8, -470f, 900f), Triple(9, 240f, 1150f), Triple(10, 640f, 1150f), Triple(11, 120f, 1020f),
            Triple(12, -260f, 1020f), Triple(13, -120f, 1080f), Triple(14, 20f, 1180f), Triple(15, -20f, 950f),
            Triple(16, -360f, 860f), Triple(17, -380f, 810f), Triple(18, -300f, 780f), Triple(19, -220f, 830f),
            Triple(20, 700f, 780f), Triple(21, 620f, 730f), Triple(22, 1000f, 700f), Triple(23, 120f, 780f),
            Triple(24, -1000f, 700f), Triple(25, -200f, 1450f), Triple(26, 0f, 1480f), Triple(27, 200f, 1450f),
            Triple(28, 400f, 1420f), Triple(29, -360f, 950f), Triple(30, -200f, 920f), Triple(31, -60f, 980f),
            Triple(32, 80f, 920f), Triple(33, 280f, 1180f), Triple(34, 150f, 1150f), Triple(35, 300f, 1020f),
            Triple(36, -500f, 1180f), Triple(37, -420f, 1080f), Triple(38, -300f, 1150f), Triple(39, -160f, 1180f),
            Triple(40, 700f, 1300f), Triple(41, -700f, 1300f), Triple(42, 260f, 920f), Triple(43, 40f, 1080f),
            Triple(44, 500f, 920f), Triple(45, 380f, 1300f), Triple(46, -140f, 890f), Triple(47, -700f, 710f),
            Triple(48, 460f, 740f), Triple(49, -500f, 860f), Triple(50, -40f, 920f), Triple(51, 200f, 860f),
            Triple(52, -100f, 950f)
        )

        /** The road from left to right, the paths up from it, the backyard behind the house. */
        val LINKS = listOf(
            24 to 47, 47 to 5, 5 to 0, 0 to 23, 23 to 1, 1 to 48, 48 to 21, 21 to 22, 21 to 20,
            5 to 17, 17 to 18, 18 to 19, 19 to 0, 17 to 16, 16 to 49, 49 to 8, 8 to 7, 7 to 6,
            0 to 46, 46 to 50, 50 to 52, 52 to 15, 15 to 11, 11 to 3, 3 to 2, 2 to 45, 45 to 4,
            23 to 51, 51 to 42, 42 to 35, 35 to 3, 1 to 44, 44 to 35, 11 to 34, 34 to 9, 9 to 3,
            34 to 14, 14 to 43, 43 to 11, 3 to 33, 33 to 10, 33 to 4, 8 to 29, 29 to 30, 30 to 31,
            31 to 32, 32 to 11, 29 to 37, 37 to 36, 37 to 38, 38 to 39, 39 to 13, 13 to 12, 12 to 29,
            13 to 14, 4 to 40, 40 to 28, 28 to 27, 27 to 26, 26 to 25, 25 to 41, 41 to 6, 45 to 28
        )
    }
}
