package village

import rs.lib.mp.gl.actor.Actor

/**
 * A place in the village where an actor takes part in a scene: a world position (x, z) or a
 * walk-graph node with an offset, the direction to face there, the exits leading on from it (up
 * or down to the next level), and how the actor waits once there. As a WalkTarget an animal can
 * walk to it (GoTargetScript); DefaultScriptSpineActor plays one on any actor: it brings the actor
 * there and then runs what the content yields.
 */
open class SceneContent : WalkTarget {
    /** World x; NaN when the place is a node or is wherever the actor stands. */
    var x = Float.NaN
        /**
         * Java callers see this setter as assignX.
         */
        @JvmName("assignX") set
    /** World z; NaN keeps the actor's depth. */
    var z = Float.NaN
        @JvmName("assignZ") set
    /** Walk-graph node the place is measured from; -1 for none. */
    var node = -1
    /** Landscape object the place is measured from (Measures.objectAt: 0 the apple tree); -1 for none. */
    var objectIndex = -1
        @JvmName("assignObjectIndex") protected set
    /** Offset from the node or position, in x and z. */
    var dx = 0f
    var dz = 0f
    /** What the actor holds or acts on there (the dog's item, a hit area). */
    var item: Any? = null
    var isWaitForAnimation = false
    var isLoop = false
        private set
    /** Holds the actor at the place until its script is stopped. */
    var isBlocking = false
        private set
    /** How long the actor stays there; 0 for as long as its script runs. */
    var duration = 0f
        private set
    private var ownerRef: Any? = null

    constructor() : super()

    /**
     * The point also goes to WalkTarget, so walking to the content aims at the same (x, z),
     * without dx and dz.
     */
    constructor(x: Float, z: Float) : super(x, z) {
        this.x = x
        this.z = z
    }

    /**
     * A place at x with no depth of its own: z stays NaN, so findWorldZ falls back to the node,
     * object or actor.
     */
    constructor(x: Float, item: Any?) : super(x, Float.NaN) {
        this.x = x
        this.item = item
    }

    /**
     * x stays NaN, so findWorldX measures from the node rather than a position.
     */
    constructor(node: Int) : super() {
        this.node = node
    }

    /**
     * An exit of a level place, as the walk transitions give it: the vertical direction it leads
     * ([vDirection], 3 up, 4 down), taken when walking in [direction] (0 for either); the others
     * say how the actor comes out of it.
     */
    class Target @JvmOverloads constructor(val vDirection: Int, val direction: Int, val exitDirection: Int = 0, val clip: Any? = null)

    /** One place for an actor at the content; [index] numbers it. */
    class Slot(val index: Int)

    /** Sets the exits: each target becomes the exit leading in its vertical direction. */
    fun setTargets(targets: Array<Target>) {
        /**
         * Replaces the exits held before rather than adding to them; an empty array leaves none.
         */
        exits.clear()
        for (target in targets) {
            // Exit takes the walk direction first and the vertical direction second, the reverse
            // of Target's order.
            exits.add(Exit(target.direction, target.vDirection))
        }
    }

    fun setOwner(owner: Any?) {
        ownerRef = owner
    }

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setLoop(loop: Boolean) {
        isLoop = loop
    }

    fun setBlocking(blocking: Boolean) {
        isBlocking = blocking
    }

    /** Whether the content names a place (a position, a node or an object); otherwise the actor stays put. */
    fun hasPlace(): Boolean = !x.isNaN() || node >= 0 || objectIndex >= 0

    /**
     * Prepares [actor] for the content before it goes to the place; a plain content has nothing
     * to prepare (a controller puts the actor at its start).
     */
    open fun start(actor: Actor) {
    }

    companion object {
        /**
         * World x of [content] for [script]: its own x, else its node's or object's x, plus the
         * offset; where the script's actor stands when it names no place.
         */
        fun findWorldX(script: ScriptSpineActor, content: SceneContent): Float {
            // The order is own x, then node, then object, then the actor, with dx added in every
            // case; x 100 with dx 20 gives 120.
            if (!content.x.isNaN()) return content.x + content.dx
            if (content.node >= 0) return script.navigation.getNode(content.node).position.v[0] + content.dx
            // Landscape data is built on each call only to read this one object's bounds.
            if (content.objectIndex >= 0) return script.arena.createLandscapeData().objectAt(content.objectIndex).bounds.position.v[0] + content.dx
            return script.actor.worldX + content.dx
        }

        /** World z of [content] for [script], found as [findWorldX] finds x. */
        fun findWorldZ(script: ScriptSpineActor, content: SceneContent): Float {
            // z is checked apart from x, so content with an x but no z still takes its depth from
            // the node, object or actor.
            if (!content.z.isNaN()) return content.z + content.dz
            if (content.node >= 0) return script.navigation.getNode(content.node).position.v[1] + content.dz
            if (content.objectIndex >= 0) return script.arena.createLandscapeData().objectAt(content.objectIndex).bounds.position.v[1] + content.dz
            return script.actor.worldZ + content.dz
        }
    }
}
