package village

import rs.lib.mp.gl.actor.Actor

/**
 * A place in the village where an actor takes part in a scene: either a world position (x, z) or a
 * walk-graph node with an offset, the direction to face there, the exits leading on from it (up
 * or down to the next level), and how the actor waits once there. DefaultScriptSpineActor plays
 * one: it brings the actor there and then runs what the content yields.
 */
open class SceneContent() {
    /** World x; NaN when the place is a node or is wherever the actor stands. */
    var x = Float.NaN
        @JvmName("assignX") set
    /** World z; NaN keeps the actor's depth. */
    var z = Float.NaN
        @JvmName("assignZ") set
    /** Walk-graph node the place is measured from; -1 for none. */
    var node = -1
    /** Offset from the node or position, in x and z. */
    var dx = 0f
    var dz = 0f
    /** Direction to face on arrival; 0 keeps the actor's. */
    var direction = 0
        @JvmName("assignDirection") set
    /** What the actor holds or acts on there (the dog's item, a hit area). */
    var item: Any? = null
    var exits: List<Target> = emptyList()
        private set
    var isWaitForAnimation = false
    var isInterruptible = true
        @JvmName("assignInterruptible") set
    var isFlipped = false
        @JvmName("assignFlipped") set
    var isLoop = false
        private set
    /** How long the actor stays there, in ms; 0 for as long as its script runs. */
    var duration = 0f
        private set
    private var ownerRef: Any? = null

    constructor(x: Float, z: Float) : this() {
        this.x = x
        this.z = z
    }

    constructor(x: Float, item: Any?) : this() {
        this.x = x
        this.item = item
    }

    constructor(node: Int) : this() {
        this.node = node
    }

    /**
     * An exit from the place: [vDirection] is the vertical direction it leads (3 up, 4 down);
     * [direction] the walking direction it is taken in (0 for either); the others say how the
     * actor comes out of it.
     */
    class Target(val vDirection: Int, val direction: Int, val exitDirection: Int = 0, val clip: Any? = null) {
        fun isAllowedFor(direction: Int): Boolean = this.direction == 0 || this.direction == direction

        override fun toString(): String = "Target(vDirection=$vDirection, direction=$direction)"
    }

    /** One place for an actor at the content; [index] numbers it. */
    class Slot(val index: Int)

    fun setTargets(targets: Array<Target>) {
        exits = targets.toList()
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

    fun setInterruptible(value: Boolean) {
        isInterruptible = value
    }

    fun setFlipped(value: Boolean) {
        isFlipped = value
    }

    fun hasPosition(): Boolean = !x.isNaN() || node >= 0

    /**
     * Puts the actor at the start of the content before its script runs: at x when the place is
     * a plain position, facing the content's direction.
     */
    open fun start(actor: Actor) {
        if (!x.isNaN()) actor.worldX = x
        if (!z.isNaN()) actor.worldZ = z
        if (direction != 0) actor.direction = direction
    }

    companion object {
        /**
         * World x of [content] for [script]: its own x, else its node's x plus the offset, else
         * where the script's actor stands.
         */
        fun findWorldX(script: ScriptSpineActor, content: SceneContent): Float {
            if (!content.x.isNaN()) return content.x + content.dx
            if (content.node >= 0) return script.navigation.getNode(content.node).position.v[0] + content.dx
            return script.actor.worldX + content.dx
        }

        fun findWorldZ(script: ScriptSpineActor, content: SceneContent): Float {
            if (!content.z.isNaN()) return content.z + content.dz
            if (content.node >= 0) return script.navigation.getNode(content.node).position.v[1] + content.dz
            return script.actor.worldZ + content.dz
        }
    }
}
