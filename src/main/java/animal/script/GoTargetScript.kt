/*
 * Walks an animal to a WalkTarget and then carries it on through one of the target's exits. run
 * makes the actor shown and visible, then either places it at the target at once or queues stand,
 * gait and move commands. When the target lies on another level, run first queues a walk off
 * screen and a level change. goToTarget then picks a random exit matching the incoming direction,
 * checks it against the current level, and either hands the actor to the target's own script or
 * runs the level transition directly.
 */
package animal.script

import app.command.DelayCommand
import app.command.SetModeCommand
import app.command.TargetMoveCommand
import core.Debug
import core.Direction
import geom.Point
import level.Level
import map.VillageLevel
import report.ErrorReporter
import spine.actor.SpineActor
import util.ArrayUtil
import village.ActivityResult
import village.ScriptSpineActor
import village.TargetMarker
import village.TargetScript
import village.WalkTarget

class GoTargetScript(target: WalkTarget): AnimalScript("goTarget") {
    private val target: WalkTarget

    /**
     * Sent as a SetModeCommand before each move, so it selects the gait animation.
     */
    var animationName = "walk"

    /** The gait it goes in ("walk", "run"). */
    @JvmName("setAnimationNameValue")
    fun setAnimationName(name: String) {
        animationName = name
    }

    /**
     * When true, run skips the walk, places the actor at the target and chooses an exit at once,
     * as the lowest flag bit does.
     */
    var walkStopped = false
    /**
     * Built on the first getSprite call; it is added to the scene only when addToParent is set.
     */
    private val spriteLazy = lazy { createSprite(this) }
    /**
     * Read once at construction, so later changes to Debug.enabled do not affect this script.
     */
    private val addToParent = Debug.enabled

    init {
        this.target = target
    }

    private fun createSprite(script: GoTargetScript): TargetMarker {
        return TargetMarker(script.landscapeView)
    }

    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun run() {
        // Shown and visible are checked separately, so a shown actor that is still hidden, as the
        // level-change callback leaves it, becomes visible again.
        if (!getSpineActor().isShown()) {
            getSpineActor().activate()
        }
        if (!getSpineActor().isVisible) {
            getSpineActor().isVisible = true
        }
        if ((getFlagsValue() and 1u) != 0u || walkStopped) {
            target.placeActor(getSpineActor())
            goToTarget()
            return
        }
        if (target.hasPosition()) {
            // A target with Level.Id.none() has no bound level, so only a target on another real
            // level starts the off-screen walk.
            if (target.levelId != Level.Id.none()) {
                if (target.levelId != getAnimal().levelId) {
                    enqueueCommand(getAnimal().createModeCommand(AnimalMode.STAND))
                    var direction = getAnimal().direction

                    // Turn around when the opposite side of the viewport is closer
                    val offViewportWorldX = getAnimal().getOffViewportWorldX(Direction.opposite(direction))
                    // The added 100 favours the current facing. Example: worldX 300, edge ahead at
                    // 900 (600 away), edge behind at -100 (400+100=500); 500 < 600, so the animal
                    // turns.
                    val distanceWithOppositeDirection = Math.abs(getAnimal().worldX - offViewportWorldX) + 100
                    val distanceWithOriginalDirection =
                        Math.abs(getAnimal().worldX - getAnimal().getOffViewportWorldX(direction))
                    if (distanceWithOppositeDirection < distanceWithOriginalDirection) {
                        direction = Direction.opposite(direction)
                        enqueueCommand(AnimalScript.DirectionCommand(direction))
                    }
                    val offViewportX = getAnimal().getOffViewportWorldX(direction)

                    enqueueCommand(SetModeCommand(animationName))
                    enqueueCommand(
                        TargetMoveCommand(
                            Point(
                                offViewportX,
                                getAnimal().worldZ
                            )
                        )
                    )
                    enqueueCallback {
                        // Hide the animal
                        getAnimal().isVisible = false
                    }
                    // A zero delay is not queued.
                    val changeLevelDuration = getAnimal().getLevelChangeDelay(target.levelId)
                    if (changeLevelDuration != 0L) {
                        enqueueDelay(changeLevelDuration)
                    }
                    enqueueCallback {
                        // Apply level change
                        if (getAnimal().levelId != target.levelId && getAnimal().name == "cat") {
                            error("Unexpected cat level change")
                        }
                        getAnimal().changeLevel(target.levelId)
                        // The animal re-enters on the side it left from, facing inward: after
                        // walking off toward d it faces opposite(d), and worldX becomes the
                        // off-viewport x for d.
                        getAnimal().direction = Direction.opposite(direction)
                        getAnimal().worldX = getAnimal().getOffViewportWorldX(
                            Direction.opposite(getAnimal().direction)
                        )
                    }
                }
            }
            // Both paths reach this point, so after a level change the move below is queued behind
            // the level-change callback; the inertia mode is set now, not queued.
            motionState.setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
            val position = target.resolvePosition(this)
            // first holds the target x; second holds the move distance, truncated to Int for
            // setDistance.
            val distance = position.second.toInt()
            val x = position.first.toFloat()
            val z = target.resolveZ(this)
            enqueueCommand(getAnimal().createModeCommand(AnimalMode.STAND))
            enqueueCommand(SetModeCommand(animationName))
            val command = TargetMoveCommand(Point(x, z))
            command.setSpeed(target.speed)
            command.setAcceleration(target.acceleration)
            command.setDeceleration(target.deceleration)
            command.setDistance(distance)
            enqueueCommand(command)
            enqueueCommand(DelayCommand(0))
            // Debug marker only, drawn one z unit past the target point.
            if (addToParent) {
                actor.requireParent().addChild(getSprite())
                getSprite().setWorldPositionXZ(Point(x, z + 1))
            }
            return
        }
        // A target without a position only sets a facing; if that facing differs, run queues a
        // turn and returns without taking an exit.
        if (actor.direction != target.direction) {
            enqueueCommand(getAnimal().createModeCommand(AnimalMode.STAND))
            enqueueCommand(AnimalScript.DirectionCommand(target.direction))
            return
        }
        goToTarget()
    }

    /**
     * For Animal actors, vertical directions run a TransitionScript, which maps 3 to level.up and
     * 4 to level.down. In every other case the actor only turns, and only if it faces another way.
     * Direction 3 from BACKYARD and 4 from ROAD throw, with the animal name set as a report key
     * first.
     */
    private fun transitionLevel(direction: Int) {
        check(getAnimal().level.id != Level.Id.none())
        val actor = getSpineActor()
        if (actor is Animal && Direction.isVertical(direction)) {
            if (direction == 3 && actor.level.id == VillageLevel.Id.BACKYARD) {
                ErrorReporter.setKey("animal.name", actor.name)
                ErrorReporter.setKey("target", target.toString())
                error(
                    "up from backyard"
                )
            }
            if (direction == 4 && actor.level.id == VillageLevel.Id.ROAD) {
                ErrorReporter.setKey("animal.name", actor.name)
                error(
                    "down from road"
                )
            }
            enqueueScript(TransitionScript(direction))
            return
        }
        if (direction != getDirection2()) {
            enqueueCommand(AnimalScript.DirectionCommand(direction))
        }
    }

    /**
     * A reset skips the walk and goes straight to choosing an exit.
     */
    override fun onReset() {
        goToTarget()
    }

    /**
     * Removes the marker from its parent if it has one.
     */
    override fun onDispose() {
        getSprite().parent?.removeChild(getSprite())
    }

    /**
     * The exit is picked once per call, and its outDirection decides the level transition in every
     * branch below.
     */
    private fun goToTarget() {
        val inDirection = getDirection2()
        var outDirections = mutableListOf<WalkTarget.Exit>()
        for (dir in target.exits) {
            if (dir.matches(inDirection)) {
                outDirections.add(dir)
            }
        }
        // When dest is null, destLevel is null too and no transition is made.
        val dest = ArrayUtil.pick(outDirections.toTypedArray())
        val destLevel = dest?.outDirection
        // These checks throw before anything is queued; the report keys are set before the error.
        if (destLevel != null && destLevel == 3 && getAnimal().level.id == VillageLevel.Id.BACKYARD) {
            ErrorReporter.setKey("animal.name", getAnimal().name)
            ErrorReporter.setKey("target.level", target.levelId.value)
            ErrorReporter.setKey("target", target.toString())
            ErrorReporter.setKey("direction", Direction.nameOf(inDirection))
            // Each exit gets a ", " prefix, so exits A and B give ", A, B".
            ErrorReporter.setKey("outDirections", target.exits.joinToString(separator = "") { ", $it" })
            error(
                "up from backyard"
            )
        } else if (destLevel != null && destLevel == 4 && getAnimal().level.id == VillageLevel.Id.ROAD) {
            ErrorReporter.setKey("animal.name", getAnimal().name)
            ErrorReporter.setKey("target.level", target.levelId.value)
            ErrorReporter.setKey("target", target.toString())
            ErrorReporter.setKey("direction", Direction.nameOf(inDirection))
            ErrorReporter.setKey("outDirections", target.exits.joinToString(separator = "") { ", $it" })
            error(
                "down from road"
            )
        }
        // For a plain target, the transition runs right away. The script from attach is then
        // queued, but only if the target is an ActorController and attach returns one.
        if (target !is TargetScript) {
            if (destLevel != null) {
                transitionLevel(destLevel)
            }
            (target as? village.ActorController)?.attach(getSpineActor())?.let { enqueueScript(it) }
            finishIfEmpty()
            return
        }

        // A disabled target script only runs the transition; when destLevel is null, this returns
        // without calling finishIfEmpty.
        if (!(target as TargetScript).isScriptEnabled()) {
            if (destLevel != null) {
                transitionLevel(destLevel)
                finishIfEmpty()
            }
            return
        }
        // For an Animal, being on a level other than the target's bound level is an error; the
        // message names both ids and the target class.
        if (target.levelId != Level.Id.none()) {
            val s = getSpineActor()
            if (s is Animal) {
                if (target.levelId != s.level.id) {
                    val targetLevel = target.levelId
                    val inLevel = s.level.id
                    val targetType = target::class
                    error(
                        "target.levelId=" + targetLevel + " mismatch to s.level.id=" + inLevel + ", target=" + targetType
                    )
                }
            }
        }
        // Flags are copied so the target's script sees the same flags as this walk, including the
        // lowest bit that run checks.
        val transition = (target as TargetScript).createScript(getAnimal())
        if (transition is ScriptSpineActor) {
            transition.setFlags(getFlagsValue())
        }
        // The level transition waits until the target's script finishes, and only then may this
        // script finish.
        transition.onFinishCallback = {
            destLevel?.let { direction: Int ->
                transitionLevel(direction)
            }
            finishIfEmpty()
        }
        // Arrived: the animal is in the interaction it was going to, as the scene wrapper puts a
        // human in it (its partner waits while it is still going there).
        if (getSpineActor().goingActivity != null) getSpineActor().enterGoingActivity()
        enqueueScript(transition)
    }

    private fun getSprite(): TargetMarker {
        return spriteLazy.value
    }
}
