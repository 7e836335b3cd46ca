/*
 * Runs grandpa's winter snowman-building scene. On start it looks for a snowman actor already in
 * the container by name hash. Without flag 2 it keeps that snowman and calls finishLoad; with flag
 * 2 it disposes it and builds a new one. Grandpa is either placed at spot 8 or walks there. Queued
 * commands then wait for the snowman skeleton to load and play three build parts in order. In
 * part_3 the snowman is handed to the village and snowmanRemoved is set, so doFinish does not
 * dispose it; the companion functions keep the snowman's blink and head animations looping.
 */
package app.grandpa

import human.AnimCommands as Activity
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.WalkTo
import core.Direction
import geom.Point
import names.NameHash as StringHashes
import v4.RandomUtil
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor

class GrandpaSnowmanActivity : GrandpaBaseAction("grandpa_snowman") {
    // When set, the snowman stays on stage after the activity ends
    private var snowmanRemoved = false
    private var snowman: SpineActor? = null
    /** Where the snowman is built: the arena's spots (holder 8). */
    private val stage get() = arena.spots

    private val snowmanObject: SpineObject?
        get() = snowman?.spineObject

    override fun isAvailable(): Boolean = super.isAvailable() && this.seasonId == "winter"

    /**
     * The scene's real steps are queued in doStart; this script queues only a Complete.
     */
    override fun runScript() {
        enqueueCommand(Complete())
    }

    override fun createSnowman() {
        super.createSnowman()
        // The skeleton is created once; its name is the one doStart hashes to find an existing
        // snowman, and the callback starts the blink loop on its spine object.
        if (this.snowman == null) {
            this.snowman = loadSkeleton("snowman", "idle", 1f) { blink(it.spineObject) }
            this.snowman?.name = "snowman_spn"
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Skipped once the village holds the snowman (part_3) or doStart adopted an existing one,
        // so a snowman left on stage is not destroyed.
        if (!this.snowmanRemoved) {
            this.snowman?.dispose()
        }
    }

    inner class SnowmanPartAction(private val animId: String) : Command() {
        private val label: String = "action($animId)"

        override fun describe(): String = this.label

        override fun update(delta: Float) {
            // Only part_3 acts here: checkNotNull throws if the snowman is missing, then head
            // turns start, the snowman goes to the village and the build time is recorded.
            waitTrack(0, delta) {
                if (animId == "part_3") {
                    val spine = checkNotNull(snowmanObject)
                    turnHead(spine)
                    setDirection2(2)
                    snowmanRemoved = true
                    village.setSnowmanSpine(snowmanObject)
                    applyBuildTimestamp()
                }
            }
        }

        override fun execute() {
            val offset = navigation.offset()
            offset.values[0] = 0f
            offset.values[1] = 0f
            offset.values[2] = 0f
            animationQueue.play(0, "snowman/" + this.animId, false)
            snowman?.isVisible = true
            snowmanObject?.useCulling = false

            // The snowman sits at a fixed offset from holder 8: a holder at (200, 50) gives worldX
            // 290 and worldZ -30; scale and direction follow grandpa's actor.
            val holder = stage.requireHolder(8)
            val position = holder.position()
            snowman?.scale = this@GrandpaSnowmanActivity.actor.scale
            snowman?.worldX = position.values[0] + 90f
            snowman?.worldZ = position.values[1] + -80f
            snowman?.direction = Direction.wrap(this@GrandpaSnowmanActivity.actor.direction)
            // Grandpa plays "snowman/part_N" on his track 0 while the snowman plays "part_N" on
            // its own track 0.
            snowmanObject?.setAnimation(0, this.animId, false)
        }
    }

    inner class WaitAttachmentsAction() : Command() {
        private val label = "waitAttachments"

        override fun describe(): String = this.label

        /**
         * Polls every update and finishes only once the snowman's spine object exists and reports
         * loaded.
         */
        override fun update(delta: Float) {
            val spine = snowmanObject
            if (spine != null && spine.isLoaded()) {
                finish()
            }
        }
    }

    /** Ends the activity with nothing to build. */
    private fun finishLoad() = finishIfEmpty()

    @get:JvmName("villageOf")
    private val village get() = getVillage()

    private val body get() = spineObject

    private fun applyBuildTimestamp() {
        landscape.info.setGmtTimestamp("snowman_build_timestamp")
    }


    override fun doStart() {
        // Matches the name that createSnowman gives the snowman.
        val nameHash = StringHashes.hash("snowman_spn")
        this.snowman = container.children.asSequence().firstOrNull { it.nameHash == nameHash } as? SpineActor
        if (this.snowman != null) {
            if (!hasFlag(2)) {
                this.snowmanRemoved = true
                finishLoad()
                return
            }
            this.snowman!!.dispose()
            this.snowman = null
        }

        val pos = Point(100f, -81f)
        // With flag 1 grandpa is set straight at offset (100, -81) from spot 8; otherwise he
        // idles, may prepare when it is rainy and he is not ready, walks to that offset and waits.
        if (hasFlag(1)) {
            setPositionToOffset(8, pos)
            setDirection2(2)
        } else {
            playIdle()
            if (rig.isRainy && !grandpa.isReady()) {
                enqueueCommand(GrandpaBaseAction.PrepareAction())
            }
            val walkTo = WalkTo(8, WalkTo.Mode.MOVE_OFFSET)
            walkTo.setTarget(pos)
            enqueueCommand(walkTo)
            enqueueCommand(Activity.Delay(2))
        }

        // Load wait, then the three parts in order, since part_3 relies on the snowman set up by
        // the earlier steps.
        enqueueCommand(WaitAttachmentsAction())
        enqueueCommand(SnowmanPartAction("part_1"))
        enqueueCommand(SnowmanPartAction("part_2"))
        enqueueCommand(SnowmanPartAction("part_3"))
        enqueueCommand(DelayAction(2))
        enqueueCommand(CompleteAction())
        enqueueCommand(buildCompleteCommand())
        enqueueCommand(Complete())
        body.useCulling = false
    }

    companion object {
        // Keeps switching the head animation on track 2 for as long as the snowman lives
        fun turnHead(obj: SpineObject) {
            // One time in three the "bucket" animation is queued after 10–40 s. Otherwise the head
            // alternates: if it is at head/to_right, head/to_left follows after 1–6 s; from
            // to_left or nothing, to_right follows after 10–40 s.
            var delay = RandomUtil.randomFloat(10f, 40f)
            val entry = if (Random.nextInt(3) == 0) {
                obj.state.addAnimation(2, "bucket", false, delay)
            } else {
                val current = obj.state.getCurrent(2)
                val animationName = current?.animationName
                val target = if (animationName == "head/to_right") {
                    "head/to_left"
                } else {
                    "head/to_right"
                }
                if (animationName == "head/to_right") {
                    delay = RandomUtil.randomFloat(1f, 6f)
                }
                obj.state.addAnimation(2, target, false, delay)

            }
            entry.runOnComplete { turnHead(obj) }
        }

        // Repeats the blink animation on track 1 at random intervals
        fun blink(obj: SpineObject) {
            // Each blink queues the next one, 1.5–8 s later, when it completes.
            val delay = RandomUtil.randomFloat(1.5f, 8f)
            obj.state.addAnimation(1, "eye/blink", false, delay).runOnComplete { blink(obj) }
        }
    }
}
