package village

import rs.core.task.Task
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor

/**
 * Loads the village's static props (door, well, stump, tree, tree add-on, snowman) through the
 * landscape's Spine cache, and attaches them to the arena's layer as actors named
 * door_spn, well_spn, stump_spn, tree_spn, tree_add_spn and snowman_spn, each at its place.
 */
class SpineLoader(private val arena: VillageArena) {
    fun loadDoor(callback: (SpineObject?) -> Unit): Task = load("door", callback)

    fun loadWell(callback: (SpineObject?) -> Unit): Task = load("well", callback)

    fun loadStump(callback: (SpineObject?) -> Unit): Task = load("stump", callback)

    fun loadTree(callback: (SpineObject?) -> Unit): Task = load("tree", callback)

    fun loadTreeAdd(callback: (SpineObject?) -> Unit): Task = load("tree_add", callback)

    fun loadSnowman(callback: (SpineObject?) -> Unit): Task = load("snowman", callback)

    /** The well stands by node 33. */
    fun attachWell(spine: SpineObject) {
        // The well's depth is the node's own, since dz is 0.
        attach(spine, "well_spn", 33, 0f, "idle")
    }

    /** The chopping stump stands by node 35. */
    fun attachStump(spine: SpineObject) {
        // dz -1 sets the stump's depth one unit below the node's.
        attach(spine, "stump_spn", 35, -1f, "idle")
    }

    /**
     * The apple tree stands at node 8, swaying on track 0; track 1 holds the wind lean, whose
     * alpha the arena sets from the wind.
     */
    fun attachTree(spine: SpineObject): SpineActor {
        val actor = attach(spine, "tree_spn", 8, 0f, "idle")
        // Track 1 plays over track 0, so the wind lean adds to the sway instead of replacing it.
        spine.setAnimation(1, "wind", true)
        return actor
    }

    /** The tree add-on (storm leaves or snow) lies in front of the tree; its animation follows the wind. */
    fun attachTreeAdd(spine: SpineObject) {
        // The null animation skips setAnimation, so no animation is started here; dz 1 sets the
        // depth one unit above the node's.
        attach(spine, "tree_add_spn", 8, 1f, null)
    }

    /** The snowman stands on the lawn; nothing is attached when it was never loaded. */
    fun attachSnowman(spine: SpineObject?) {
        if (spine == null) return
        attach(spine, "snowman_spn", 50, 0f, "idle")
    }

    /**
     * An actor named [skeletonName] in the arena's layer, showing that skeleton of the art of
     * [atlasName] (the owner's) at [skeletonScale], looping [defAnimation] once loaded; [onLoaded]
     * runs then. [owner] names the actor it is loaded for.
     */
    fun loadSkeleton(owner: String, skeletonName: String, atlasName: String, defAnimation: String, skeletonScale: Float, onLoaded: (SpineActor) -> Unit): SpineActor {
        val actor = SpineActor(arena.arenaContext)
        actor.name = skeletonName
        actor.assetName = atlasName
        // The actor joins the layer before its art loads. The skeleton, scale and animation are
        // set only once loading ends.
        arena.rootLayer.addChild(actor)
        actor.loadAndRun {
            // The .skel file is named after the skeleton, not after the atlas.
            it.spineObject.setSkeleton("$skeletonName.skel")
            it.spineObject.setScale(skeletonScale)
            it.spineObject.setAnimation(0, defAnimation, true)
            onLoaded(it)
        }
        return actor
    }

    /** The actor showing [spine] at node [node] (its depth moved by [dz]), playing [animation] in a loop. */
    internal fun attach(spine: SpineObject, name: String, node: Int, dz: Float, animation: String?): SpineActor {
        val actor = SpineActor(arena.arenaContext, spine)
        actor.name = name
        // x comes from coords[0], and z from coords[1] plus dz.
        val position = arena.getPathNetwork().getNode(node).position
        actor.worldX = position.coords[0]
        actor.worldZ = position.coords[1] + dz
        // Playing is switched on even when no animation is given.
        spine.setPlaying(true)
        if (animation != null) {
            spine.setAnimation(0, animation, true)
        }
        arena.rootLayer.addChild(actor)
        return actor
    }

    private fun load(name: String, callback: (SpineObject?) -> Unit): Task {
        val landscape = arena.landscape
        // The archive is resourcePath/<name>.zip, so loadTree reads tree.zip.
        val task = SpineLoadTask(landscape.renderer, landscape.spineCache, "${landscape.resourcePath}/$name.zip", "", arrayOf())
        // The callback gets task.obj, which may be null; attachSnowman accepts a null spine.
        task.onFinishCallbackFun = { callback(task.obj) }
        return task
    }
}
