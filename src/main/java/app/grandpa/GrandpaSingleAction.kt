/*
 * Plays one short grandpa scene, chosen by the constructor's index, and builds the whole command
 * queue in onSetup, since fillQueue adds nothing. Indexes 0, 3, 4 and 5 pick the door scenes
 * (fist, gun, peep out, peep out with candle): one PeekAction runs at the house door and is
 * followed by Complete. Indexes 1 and 2 pick chicken feeding: grandpa walks the walk graph to node
 * 20, feeds, walks the same path back, and ends with the end command. PeekAction and the candle
 * variant move and hide the actor around walk node 2, which is the door.
 */
package app.grandpa

import village.HouseActor
import app.command.Command
import app.command.CommandRegistry
import app.command.Complete
import app.command.CompleteAction
import app.command.WalkTo
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.spine.setColorTransform
import math.Color2
import math.MathUtil
import geom.Point
import geom.Vector3
import geom.times
import color.ColorTransform
import color.Interpolator

class GrandpaSingleAction(private val index: Int) : GrandpaBaseAction("grandpa_single_action") {
    /**
     * Maps each scene class to a factory. onSetup creates scenes only through this map, and its
     * non-null assertion holds only because every class in the factories array is registered in
     * init.
     */
    private val stateFactory = CommandRegistry()

    init {
        stateFactory.register(ShakeFistAction::class, { ShakeFistAction() })
        stateFactory.register(FeedChickenAction::class, { FeedChickenAction() })
        stateFactory.register(GunAction::class, { GunAction() })
        stateFactory.register(PeepOutAction::class, { PeepOutAction() })
        stateFactory.register(PeepOutCandleAction::class, { PeepOutCandleAction() })
    }

    /**
     * Guards FeedChickenAction so the yard is fed once per run of the clip. execute sets it back
     * to true.
     */
    private var chickenReady = true

    /** The track of the house spine that the door scenes play on. */
    private fun getDoorTrack(): Int = 0

    /** The landscape whose light tints the candle scene. */
    private fun getScene() = landscapeView.context

    /** Seconds the script has run, the candle flicker's clock. */
    private fun getTime(): Float = elapsedSeconds

    /**
     * Base class for the door scenes. It plays [animation] on grandpa's track 0 and [doorName] on
     * the house's door track, and hides grandpa at the door when his track ends.
     */
    abstract inner class PeekAction(private val animation: String, private val doorName: String) : Command() {
        override fun update(dt: Float) {
            val trackEntry = getAnimator().getTrackEntries()[0]
            // A null entry also counts as done, so the scene can't hang if the track was cleared.
            if (trackEntry == null || trackEntry.isComplete()) {
                val door = getWalkGraph().getNode(2).getPosition()
                actor.worldX = door[0]
                actor.worldY = 0f
                actor.worldZ = door[1]
                actor.isVisible = false
                finish()
            }
        }

        override fun execute() {
            val door = getWalkGraph().getNode(2).getPosition()
            // Starts 100 units left of the door and 25 below ground. It is put one pseudo-Z step
            // above the house so grandpa draws in front of it.
            actor.worldX = door[0] - 100
            actor.worldY = -25f
            actor.worldZ = door[1] + 2
            setCurrentNode(2)
            actor.isVisible = true
            spineActor.setPseudoZ(HouseActor.getPseudoZ() + 1)
            getAnimator().getAnimationNames()[0] = ""
            getTrackPlayer().play(0, animation, false)
            getVillage().getHouse().setAnimation(doorName, getDoorTrack())
            // Queued after the door clip on the same track, so the door settles into its looping
            // idle once the scene clip ends.
            getVillage().getHouse().addAnimation("idle", getDoorTrack(), true)
            // Sets the body's x and z velocity to zero, so the scene does not drift from any
            // leftover walk motion.
            getBody().getVelocity().apply {
                val v = Point(0f)
                values[0] = v[0]
                values[2] = v[1]
            }
        }
    }

    inner class ShakeFistAction : PeekAction("mini_scene/shake_ones_fist", "shake one's fist") {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "fist"

    }

    /**
     * Clips whose head motion is part of the body animation. getHeadAnimation returns the fixed
     * "rotation/0" for them instead of a turning head.
     */
    private val fixedHeadAnimations = arrayOf("mini_scene/shake_ones_fist", "feed_chicken", "schaman", "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")

    override fun getHeadAnimation(walkAnim: String, animHorizontal: Boolean): String {
        fixedHeadAnimations.forEach { if (walkAnim == it) return "rotation/0" }
        return super.getHeadAnimation(walkAnim, animHorizontal)
    }

    override fun fillQueue() {

    }

    /**
     * A mix of 0 makes each door clip cut in at once rather than blending from the previous pose.
     */
    override fun getMixDuration(cur: String, next: String): Float = when (next) {
        "mini_scene/shake_ones_fist" -> 0f
        "mini_scene/go_out_with_a_gun" -> 0f
        "mini_scene/peep_out" -> 0f
        "mini_scene/peep_out_candle" -> 0f
        else -> super.getMixDuration(cur, next)
    }

    /**
     * Grandpa waits hidden at the door node until a scene shows him.
     */
    override fun onSetup() {
        val door = getWalkGraph().getNode(2).getPosition()
        actor.worldX = door[0]
        actor.worldZ = door[1] + 2
        actor.isVisible = false

        val chickenPath = listOf(9, 0, 1, 3)
        val factories = arrayOf(ShakeFistAction::class,
                FeedChickenAction::class,
                FeedChickenAction::class,
                GunAction::class,
                PeepOutAction::class,
                PeepOutCandleAction::class)
        // FeedChickenAction appears twice in the array, so indexes 1 and 2 give the same scene.
        // Any index outside 0..5 throws here.
        val targetName = factories[index]
        val isDoorScene = listOf(ShakeFistAction::class,
                GunAction::class,
                PeepOutAction::class,
                PeepOutCandleAction::class).contains(targetName)
        if (isDoorScene) {
            addCommand(stateFactory.create(targetName)!!)
        } else {
            val random = chickenPath.random()
            // Feeding the chickens always happens at node 20
            val targetNode = if (targetName == FeedChickenAction::class) 20 else random
            val path = getWalkGraph().findPath(getCurrentNode(), targetNode)
            // The walk out skips path[0], the current node. The walk back runs from path.size-2
            // down to 0, so it retraces every node back to the start without repeating the feeding
            // node.
            prepareWalk()
            for (i in 1 until path.size) addCommand(WalkTo(path[i], WalkTo.Mode.MOVE))
            addCommand(stateFactory.create(targetName)!!)
            // For feeding, a second FeedChickenAction is queued right after the first.
            if (targetName == FeedChickenAction::class) addCommand(FeedChickenAction())
            for (i in path.size - 2 downTo 0) addCommand(WalkTo(path[i], WalkTo.Mode.MOVE))
            addCommand(CompleteAction())
            addCommand(createEndCommand())
        }

        addCommand(Complete())

    }

    inner class PeepOutAction : PeekAction("mini_scene/peep_out", "peep_out") {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "peepOut"
    }

    inner class PeepOutCandleAction : PeekAction("mini_scene/peep_out_candle", "peep_out_candle") {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "peepOutCandle"

        @Suppress("NAME_SHADOWING")
        override fun update(dt: Float) {
            // Unlike the base class, a null entry finishes at once, without moving the actor or
            // resetting appearance.
            val trackEntry = getAnimator().getTrackEntries()[0]
            if (trackEntry == null) {
                finish()
            } else {
                if (trackEntry.isComplete()) {
                    val door = getWalkGraph().getNode(2).getPosition()
                    actor.worldX = door[0]
                    actor.worldY = 0f
                    actor.worldZ = door[1]
                    actor.isVisible = false
                    // Clears the candle tints set below before grandpa is hidden.
                    resetAppearance()
                    finish()
                } else {

                    // The track's progress runs from 0 to 1. The light fades in over the first
                    // ~12% and out after ~90%, and flickers through oscillate.
                    val progress = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
                    // At progress 0.5 both smoothStep factors sit in their flat middle, so factor
                    // comes from the oscillate flicker alone. factor becomes the alpha of the warm
                    // colour (1, 0.6, 0.1).
                    val factor = MathUtil.smoothStep(progress, 0f, 0.11818182f) * MathUtil.smoothStep(progress, 1f, 0.8954545f) * Interpolator.oscillate(getTime(), 30f, 0.25f)
                    val color = Color2(1f, 0.6f, 0.1f, factor)
                    // The luminance of the ambient light weights the blend below, between the
                    // candle-tinted lit transform and levels, the copy taken before applyLight.
                    val lighting = Interpolator.getLuminance(getScene().getLight().ambient.getColor())
                    val colorTransform = getSpineObject().requestColorTransform()
                    val levels = ColorTransform.copy(colorTransform)
                    getScene().getLight().applyLight(colorTransform, spineActor.distanceMeters, "light")

                    // The body is tinted with the warm colour at half strength, scaled by factor.
                    // With factor 1 that is (0.5, 0.3, 0.05).
                    getSpineObject().setColorTransform(ColorTransform.lerp(
                            ColorTransform.tint(colorTransform, Color2(Vector3(color[0], color[1], color[2]) * color[3] * 0.5f, 1f)),
                            levels,
                            lighting))
                    getSpineObject().applyColorTransform()
                    // Candle and flame are brightened by 1.75 and fade with factor.
                    getSpineObject().setSlotColorTransform("candle",
                            ColorTransform.tint(colorTransform,
                                    Color2(Vector3(1.75f), color[3])), true)
                    getSpineObject().setSlotColorTransform("flame",
                            ColorTransform.tint(colorTransform,
                                    Color2(Vector3(1.75f), color[3])), true)
                    // The glare gets the warm colour times 1.75, which is (1.75, 1.05, 0.175), at
                    // 0.6 of factor's alpha.
                    getSpineObject().setSlotColorTransform("fx_0003_glare_2", ColorTransform.tint(colorTransform, Color2(Vector3(color[0], color[1], color[2]) * 1.75f, color[3] * 0.6f)), true)

                }
            }
        }
    }

    inner class FeedChickenAction : Command() {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "feedChicken"

        override fun update(dt: Float) {
            val trackEntry: SpineTrackEntry? = getAnimator().getTrackEntries()[0]
            // Feeds 25 once, when the clip passes 15% of its length. For a 2 s clip that is after
            // 0.3 s. Clearing the flag stops the feed from repeating on every later frame.
            if (chickenReady && trackEntry != null && trackEntry.getTrackTime() / trackEntry.getTrackDuration() > 0.15f) {
                getVillage().getChickenYard().feed(25)
                chickenReady = false
            }
            completeWithTrack(0, dt)
        }

        override fun execute() {
            chickenReady = true
            getTrackPlayer().play(0, "feed_chicken", false)
        }

    }

    inner class GunAction : PeekAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        override fun describe(): String {
            return stateName
        }

        private val stateName = "gun"
    }
}
