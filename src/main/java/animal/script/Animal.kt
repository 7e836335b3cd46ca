/*
 * Base actor for village animals: it keeps the animal's level, pose and behaviour-script slot, and
 * derives depth, off-screen delays and walk/run speeds from them. Assigning levelId looks up the
 * level's worldZ in the landscape's level set, recolours the actor and dispatches levelChanged.
 * deactivate resets pose and level, so the next activation starts unplaced. Pose commands come
 * from createController, which throws unless a subclass overrides it. computeSpeed and
 * resetDirectionState hook into SpineActor's locomotion: one blends speed between walk and run,
 * the other keeps the walk-cycle phase.
 */
package animal.script

import app.command.Command
import landscape.LandscapeView
import level.Level
import rs.core.event.Signal
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor
import v4.RandomUtil
import village.ScriptSpineActor
import village.VillageArena
import village.VillageLandscape
import walk.LevelSet
import walk.WalkTransitionBase

abstract class Animal(view: LandscapeView, spineObject: SpineObject) : SpineActor(view, spineObject) {
	/**
	 * Set by WalkScript.attachBehavior and cleared by the finish callback that attachBehavior
	 * registers.
	 */
	var scriptActor: ScriptSpineActor? = null

	var inScene = false
	private val levelChanged = Signal<Level.LevelId>()

	fun getLevels(): LevelSet {
		return this.getVillageLandscape().pathBuilder
	}

	var levelId: Level.LevelId = Level.LevelId.unknown()
		set(value) {
			// Re-assigning the same level returns early, so no depth update and no signal.
			if (field == value) {
				return
			}
			field = value
			// The unknown id has no level to look up, so depth and colour are left as they are,
			// but listeners are still told.
			if (value != Level.LevelId.unknown()) {
				this.worldZ = this.getLevels().findLevel(value).worldZ
				this.updateColorTransform()
			}

			this.levelChanged.dispatch(value)
		}

	@set:JvmName("assignPose")
	var pose = Pose.STAND
		set(value) {
			if (field == value) {
				return
			}
			field = value
		}

	fun setPose(pose: Pose) {
		this.pose = pose
	}

	constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.landscape.spineCache))

	/**
	 * Default for animals without poses; getPoseActivity and WalkScript.setPose reach it and throw
	 * unless a subclass overrides it.
	 */
	protected open fun createController(pose: Pose): Command {
		throw IllegalStateException("Poses aren't supported by this animal")
	}

	fun getPoseActivity(pose: Pose): Command {
		return this.createController(pose)
	}

	/** The command that changes the pose to [mode]. */
	fun createModeCommand(mode: AnimalMode): Command = this.getPoseActivity(mode)

	init {
		this.setTurnSpeed(1f)
		this.setIdleSpeed(1f)
		this.setMinSpeed(1f)
		this.setCreepSpeed(1f)
	}

	/**
	 * Returns 0 when the script is not a WalkScript. Otherwise step = dt/2 * (duration *
	 * rotationRate + 0.5) * frameSteps, times 1.35 in inertia mode. For example, dt 0.02, duration
	 * 1, rate 2 and frameSteps 1 give 0.01 * 2.5 = 0.025, or 0.03375 with inertia. A duration of
	 * 1e-6 or less fails the check, which means the clip was not found.
	 */
	protected fun computeAnimationStep(animName: String, dt: Float, frameSteps: Float): Float {
		val walkScript = script as? WalkScript ?: return 0f
		val halfGauge = dt * 0.5f
		val duration = this.spineObject.state.getAnimationDuration(animName)
		val rotationRate = walkScript.getRotationRate(0, animName)
		val boundingBoxWidth = duration * rotationRate + 0.5f
		check(duration > 1.0E-6f) { "probably animation $animName not found" }
		var step = halfGauge * boundingBoxWidth * frameSteps
		//if its inertia mode multiply speed
		if (walkScript.motionState.mode == SpineActor.InertiaMode.INERTIA) {
			step *= 1.35f
		}
		return step
	}

	/**
	 * The phase is kept only while track 0 plays the base locomotion's default or "/0" clip; any
	 * other clip resets it to 0.
	 */
	override fun resetDirectionState() {
		val firstAnimationName = animationNames[0]
		this.directionState =
			if (firstAnimationName == baseAnimation + "/default" || firstAnimationName == baseAnimation + "/0") {
				computeFacingState()
			} else {
				0
			}
	}

	fun getVillageLandscape(): VillageArena {
		return (this.landscape as VillageLandscape).arena
	}

	fun getLevel(): WalkTransitionBase {
		return this.getLevels().findLevel(this.levelId) as WalkTransitionBase
	}
	@get:JvmName("levelValue")
	val level: WalkTransitionBase get() = getLevel()

	/** Moves the animal onto the level [id]: its depth and colour follow. */
	fun changeLevel(id: Level.LevelId) {
		this.levelId = id
	}

	/** How long a change to the level [id] takes off screen, in ms. */
	fun getLevelChangeDelay(id: Level.LevelId): Long = this.getTransitionDuration(id)

	fun isTurnAvailable(): Boolean = this.turnAvailable

	/**
	 * The phase of the walk cycle on track 0: 1 past the middle of the clip, else 0, so a walk
	 * restarted on the other foot starts at its middle (SpineActor.adjustTrackTime).
	 */
	private fun computeFacingState(): Int {
		val entry = this.trackEntries[0] ?: return 0
		val duration = entry.trackDuration
		if (duration <= 0f) {
			return 0
		}
		// Example: duration 1.2 and trackTime 2.0 give 2.0 % 1.2 = 0.8, which is at least 0.6, so
		// the result is 1.
		return if (entry.trackTime % duration >= duration * 0.5f) 1 else 0
	}

	/**
	 * Returns 0 when the animal has no level yet. It returns a random whole number of seconds from
	 * RandomUtil.randomLong(1, 5) when the target is the current level. Otherwise it returns |Δz|
	 * / 0.1 ms: a depth gap of 50 gives 500 ms.
	 */
	fun getTransitionDuration(targetLevelId: Level.LevelId): Long {
		if (this.levelId == Level.LevelId.unknown()) {
			return 0L
		}
		if (this.levelId == targetLevelId) {
			return RandomUtil.randomLong(1L, 5L) * 1000L
		}
		val distance = Math.abs(
			this.getLevels().getLevel(targetLevelId).worldZ - this.getLevels().getLevel(this.levelId).worldZ
		)
		return (distance / 0.1f).toLong()
	}

	override fun deactivate() {
		super.deactivate()
		// Pose and level are reset after the base deactivation. Setting the unknown level
		// dispatches levelChanged but leaves worldZ alone.
		this.pose = Pose.STAND
		this.levelId = Level.LevelId.unknown()
	}

	/**
	 * Both transition clips use the smoothstep s = p²(3 − 2p). With walk speed scaled by
	 * timeScale, walk_run goes from walk speed to runSpeed and run_walk goes back. At p = 0.5, s =
	 * 0.5, which is the midpoint.
	 */
	override fun computeSpeed(animationId: String, progress: Float): Float {
		val speed = this.walkSpeed * this.timeScale
		// smoothstep blend between walk and run speed
		return when (animationId) {
			"run/walk_run" -> speed + (this.runSpeed - speed) * (progress * progress * (3f - progress * 2f))
			"run/run_walk" -> {
				val runSpeed = this.runSpeed
				(speed - runSpeed) * (progress * progress * (3f - progress * 2f)) + runSpeed
			}
			else -> super.computeSpeed(animationId, progress)
		}
	}

	companion object {
	}
}
