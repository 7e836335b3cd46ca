package village

import geom.Point
import navigation.Navigation

/**
 * The village's walk graph: where its places lie in the world (x across, z into the picture, in
 * cm; the road in front at z 300, the tree at 450, the bench at 600, the backyard at 800) and how
 * they are linked. Some nodes the scenes name: 2 the house door, 8 the apple tree, 18 the pond,
 * 33 the well, 34 the bench; 24 and 22 lie off screen to the left and right on the road.
 */
class VillagePaths(private val arena: VillageArena) {
    private var network = build()

    /** Rebuilds the graph from the layout (after the landscape's info changed). */
    fun update() {
        network = build()
    }

    fun getNetwork(): Navigation = network

    /** The node [id] of the graph. */
    fun getPoint(id: Int): Navigation.Node = network.getNode(id)

    private fun build(): Navigation {
        val nodes = LAYOUT.map { (id, x, z) -> Navigation.Node(id, Point(x, z)) }
        return Navigation(nodes, LINKS)
    }

    private companion object {
        /** id, world x, world z. */
        val LAYOUT = listOf(
            Triple(0, -60f, 420f), Triple(1, 300f, 340f), Triple(2, 420f, 640f), Triple(3, 420f, 560f),
            Triple(4, 560f, 700f), Triple(5, -420f, 330f), Triple(6, -640f, 560f), Triple(7, -560f, 480f),
            Triple(8, -470f, 450f), Triple(9, 240f, 600f), Triple(10, 640f, 600f), Triple(11, 120f, 520f),
            Triple(12, -260f, 520f), Triple(13, -120f, 560f), Triple(14, 20f, 620f), Triple(15, -20f, 480f),
            Triple(16, -360f, 420f), Triple(17, -380f, 380f), Triple(18, -300f, 360f), Triple(19, -220f, 400f),
            Triple(20, 700f, 360f), Triple(21, 620f, 320f), Triple(22, 1000f, 300f), Triple(23, 120f, 360f),
            Triple(24, -1000f, 300f), Triple(25, -200f, 800f), Triple(26, 0f, 820f), Triple(27, 200f, 800f),
            Triple(28, 400f, 780f), Triple(29, -360f, 480f), Triple(30, -200f, 460f), Triple(31, -60f, 500f),
            Triple(32, 80f, 460f), Triple(33, 560f, 620f), Triple(34, 150f, 600f), Triple(35, 300f, 520f),
            Triple(36, -500f, 620f), Triple(37, -420f, 560f), Triple(38, -300f, 600f), Triple(39, -160f, 620f),
            Triple(40, 700f, 700f), Triple(41, -700f, 700f), Triple(42, 260f, 460f), Triple(43, 40f, 560f),
            Triple(44, 500f, 460f), Triple(45, 380f, 700f), Triple(46, -140f, 440f), Triple(47, -700f, 310f),
            Triple(48, 460f, 330f), Triple(49, -500f, 420f), Triple(50, -40f, 460f), Triple(51, 200f, 420f),
            Triple(52, -100f, 480f)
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
