/*
 * Script base for an animal walking through the village. It drives its Animal by queueing mode and
 * move commands, choosing turn and transition clips, and moving it off screen between levels. An
 * entrance is prepareEntrance followed by approachEntrance, which sets the animal at the viewport
 * edge and walks it in. Exits go through ExitOffscreenScript or playExitAnimation, which run and
 * then walk past the screen edge. Off-screen level changes are deferred with addDelayedCallback
 * using the animal's transition duration. A behaviour script attached through attachBehavior is
 * stored on the animal, so checkReachedTarget can cancel it.
 */
package animal.script

import app.cat.CatScene
import app.command.Command
import app.command.DoneCommand
import app.command.MoveToCommand
import app.command.SetModeCommand
import kotlin.random.Random
import l6.LineMath
import level.Level
import n4.DirectionUtil
import spine.actor.AnimationSettings
import geom.Point
import geom.Vector3
import village.ActionUtil
import village.ActivityResult
import village.ScriptSpineActor
import village.SceneContent
import walk.WalkBounds
import walk.WalkTransitionBase
import script.ScreenHost
import spine.actor.SpineActor

/** The script's actor as WalkScript and its inner scripts name it. */
private val ScriptSpineActor.transform: SpineActor get() = spineActor

abstract class WalkScript(id: String) : ScriptSpineActor(id) {
	@get:JvmName("animalValue")
	val animal: Animal
		get() {
			// The cast throws if the script's actor is not an Animal.
			return this.spineActor as Animal
		}
	fun getAnimal(): Animal = animal

	/** The behaviour script attached to the animal (attachBehavior), while it runs. */
	val screenHost: ScreenHost?
		get() = this.animal.scriptActor

	val currentLevel: WalkTransitionBase
		get() {
			return this.animal.getLevel()
		}

	/**
	 * Clips whose last path segment contains "turn", and walk/transition clips, hand over with a
	 * mix duration of 0 instead of the base crossfade.
	 */
	override fun getMixDuration(oldName: String, newName: String): Float {
		if (oldName.substringAfterLast("/").contains("turn")) {
			return 0f
		}
		if (oldName.startsWith("walk/transition/")) {
			return 0f
		}
		return super.getMixDuration(oldName, newName)
	}

	/** Turn and walk/run clips come from the chain [getTransitions] -> [getTransitionAnimations] -> [getTurnAnimations]. */
	override fun turnAnimations(cur: String, next: String): Array<String>? = getTransitions(cur, next)

	/**
	 * Walk-to-run and run-to-walk changes insert a transition clip; computeSpeed blends the speed
	 * over that clip.
	 */
	override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
		return when (cur) {
			"walk/0", "walk/default" ->
				if (next == "run/default" || next == "run/0") arrayOf("run/walk_run") else super.getTransitionAnimations(cur, next)
			"run/0", "run/default" ->
				if (next == "walk/0" || next == "walk/default") arrayOf("run/run_walk") else super.getTransitionAnimations(cur, next)
			else -> super.getTransitionAnimations(cur, next)
		}
	}

	override fun getUsedAnimationNames(): Set<String> {
		// The two transition clips are added, so the set of used animations includes them.
		return super.getUsedAnimationNames() + setOf("run/walk_run", "run/run_walk")
	}

	/**
	 * No turn clip is used only when both angles are nonzero and differ by less than 90. For
	 * example, 45 and 90 differ by 45, so the result is null. A zero angle on either side always
	 * gives the base "/turn" clip.
	 */
	override fun getTurnAnimations(cur: String, next: String): Array<String>? {
		val curAngle = this.getAnimationAngle(cur)
		val nextAngle = this.getAnimationAngle(next)
		return if (curAngle != 0 && nextAngle != 0 && Math.abs(curAngle - nextAngle) < 90) {
			null
		} else {
			arrayOf(this.spineActor.baseAnimation + "/turn")
		}
	}

	val currentLevelId: Level.LevelId
		get() {
			return this.animal.levelId
		}

	/** The facing angle of the clip [name] on track 0. */
	fun getAnimationAngle(name: String): Int = this.getAngleByAnimation(name)

	/** Turns are played from a walk: a standing or idle animal takes its walk locomotion first. */
	fun prepareTurn() {
		if (this.spineActor.baseAnimation != "walk" && this.spineActor.baseAnimation != "run") {
			this.spineActor.baseAnimation = "walk"
		}
	}

	/**
	 * Default permits every level pair; findTurnCandidates drops exits whose transition this
	 * rejects.
	 */
	open fun canTransition(from: Level.LevelId, to: Level.LevelId): Boolean {
		return true
	}

	/**
	 * Both targets are computed from worldX at queue time: a run of 100 along the facing, then a
	 * forced walk to 400 along it. Both run at a depth 25 above the current one.
	 */
	protected fun playExitAnimation() {
		val runY = this.transform.worldZ + 25f
		this.enqueueCommand(SetModeCommand("run"))
		val runMove = MoveToCommand(
			Point(
				this.transform.worldX + DirectionUtil.toSign(
					this.transform.direction
				) * 100f, runY
			)
		)
		runMove.setNoSlowdown(true)
		this.enqueueCommand(runMove)
		this.enqueueCommand(SetModeCommand("walk"))
		val walkMove = MoveToCommand(
			Point(
				this.transform.worldX + DirectionUtil.toSign(
					this.transform.direction
				) * 400f, runY
			)
		)
		walkMove.setNoSlowdown(true)
		walkMove.setForced(true)
		this.enqueueCommand(walkMove)
	}

	fun setPose(pose: Pose) {
		this.enqueueCommand(this.animal.getPoseActivity(pose))
	}

	protected fun attachBehavior(script: ScriptSpineActor) {
		this.animal.scriptActor = script
		// When the behaviour finishes, releaseAnimal clears the animal's scriptActor.
		this.addScript(script) { releaseAnimal(this) }
	}

	/**
	 * Activates the animal first. An unplaced animal gets the level map's entry level. Direction 0
	 * becomes a random 1 or 2. The animal is then put just off the viewport on that side.
	 */
	fun prepareEntrance() {
		this.animal.activate()
		if (this.animal.levelId == Level.LevelId.unknown()) {
			this.animal.levelId = this.spatialIndex.levelMap.entryLevelId
		}
		if (this.animal.direction == 0) {
			this.animal.direction = if (Random.nextBoolean()) 1 else 2
		}
		this.animal.worldX = this.animal.getOffViewportWorldX(DirectionUtil.toSide(this.animal.direction))
	}

	/**
	 * The delay is the animal's transition duration. A new direction adds 30000 ms and takes that
	 * direction's side. Example: a depth gap of 50 with a reversal gives 500 + 30000 = 30500 ms.
	 * Direction, level and off-viewport x all change together inside the callback, before the
	 * caller's callback runs.
	 */
	fun addOffscreenWalking(nextLevelId: Level.LevelId, direction: Int, callback: (() -> Unit)? = null) {
		var delayMs = this.animal.getTransitionDuration(nextLevelId)
		val prevDirection = this.animal.direction
		var nextDirection = DirectionUtil.toSide(prevDirection)
		if (direction != prevDirection) {
			delayMs += 30000L
			nextDirection = DirectionUtil.toSide(direction)
		}

		this.addDelayedCallback(delayMs) {
			this.animal.direction = nextDirection
			this.animal.levelId = nextLevelId
			this.animal.worldX = this.animal.getOffViewportWorldX(DirectionUtil.toSide(nextDirection))
			callback?.invoke()
		}
	}

	fun addOffscreenWalking(nextLevelId: Level.LevelId, callback: (() -> Unit)? = null) {
		this.addOffscreenWalking(nextLevelId, this.animal.direction, callback)
	}

	/**
	 * Turns the actor to side 1 or 2; the init block rejects any other direction.
	 */
	inner class TurnActivity(private val direction: Int) : Command() {
		private val label = "turn(" + DirectionUtil.name(this.direction) + ")"
		private var inPlace = false

		init {
			require(listOf(1, 2).contains(this.direction))
		}

		private fun turnAnimationName(): String {
			return if (this.inPlace) "turn_in_place" else "turn"
		}

		override fun describe(): String {
			return this.label
		}

		override fun update(dt: Float) {
			// Slows the motion toward zero each frame while the turn clip plays.
			this@WalkScript.motionState.moveTo(Vector3(0f), 4f, dt)
			// checkNotNull throws if track 0 has no entry.
			val track = checkNotNull(this@WalkScript.spineActor.trackEntries[0])
			// When the clip ends, the facing is set to the side of direction2. Velocity is rebuilt
			// along x as scale × sign × speed, scaled again by timeScale when the base is walk.
			if (track.isComplete()) {
				this@WalkScript.setDirection2(DirectionUtil.toSide(this@WalkScript.direction2))
				this@WalkScript.motionState.velocity.apply {
					this.data[0] = 0f
					this.data[1] = 0f
					this.data[2] = 0f
				}
				this@WalkScript.motionState.velocity.apply {
					this.data[0] =
						this@WalkScript.scale * DirectionUtil.toSign(this@WalkScript.direction2) * this@WalkScript.motionState.speed
				}
				if (this@WalkScript.spineActor.baseAnimation == "walk") {
					this@WalkScript.motionState.velocity.apply {
						this.data[0] = this.data[0] * this@WalkScript.spineActor.timeScale
					}
				}
				this.finish()
			}
		}

		override fun execute() {
			this@WalkScript.transform.isVisible = true
			// Already facing that way: the command finishes at once with no animation.
			if (this.direction == this@WalkScript.direction2) {
				this.finish()
				return
			}
			var animName = this@WalkScript.spineActor.baseAnimation + "/" + this.turnAnimationName()
			// prepareTurn may change the base to walk, so the clip name is rebuilt from the new
			// base.
			if (this@WalkScript.spineObject.state.hasAnimation(animName)) {
				this@WalkScript.prepareTurn()
				animName = this@WalkScript.spineActor.baseAnimation + "/" + this.turnAnimationName()
			}
			this@WalkScript.animationController.setAnimation(0, AnimationSettings(animName, false))
		}

		fun setInPlace(inPlace: Boolean) {
			this.inPlace = inPlace
		}
	}

	inner class ExitOffscreenScript : ScriptSpineActor("ExitOffscreen") {
		override fun handleActivity(activityId: String): ActivityResult {
			return ActivityResult.PASS
		}

		/**
		 * Three exits. An animal not in the scene just moves off the viewport edge. A bench animal
		 * facing 2 walks its edge route. Any other animal runs the exitOffscreen plan.
		 */
		override fun doStart() {
			if (!this@WalkScript.animal.inScene) {
				this.scheduleCallback { moveToViewportEdge(this) }
				this.enqueueCommand(DoneCommand())
				return
			}
			if (this.direction2 == 2 && this@WalkScript.currentLevelId === WalkTransitionBase.Kind.BENCH) {
				walkOffscreenEdge()
				return
			}
			val walkScript = this@WalkScript
			this.scheduleCallback {
				exitOffscreen(this, walkScript)
			}
		}

		/**
		 * Walks to the level's exit x on side 2, then heads toward the right bound at a depth 300
		 * above the level. When the off-viewport x at that depth is still left of the bound, the
		 * animal moves to the crossing that LineMath.intersect returns, and a missing crossing is
		 * an error. Otherwise it moves to the bound and then past the viewport at that depth.
		 */
		private fun walkOffscreenEdge() {
			val exitX = this@WalkScript.currentLevel.getExitX(2)
			val startZ = this.transform.worldZ
			this.enqueueCommand(SetModeCommand("walk"))
			this.enqueueCommand(MoveToCommand(Point(exitX, startZ)))
			val offViewportX = this.spineActor.getOffViewportWorldX(this.direction2, startZ)
			val right = WalkBounds.getRight()
			val y = this@WalkScript.currentLevel.worldZ + 300f
			val farOffViewportX = this.spineActor.getOffViewportWorldX(this.direction2, y)
			if (farOffViewportX < right) {
				val crossing = LineMath.intersect(startZ, exitX, right, y, offViewportX, farOffViewportX)
					?: error("these lines must intersect")
				this.enqueueCommand(MoveToCommand(Point(crossing.first, crossing.second)))
			} else {
				this.enqueueCommand(MoveToCommand(Point(right, y)))
				this.enqueueCommand(
					MoveToCommand(
						Point(
							this.spineActor.getOffViewportWorldX(this.direction2, y),
							y
						)
					)
				)
			}
			this.enqueueCommand(DoneCommand())
		}

		private fun exitOffscreen(script: ExitOffscreenScript, walkScript: WalkScript) {
			val sign = DirectionUtil.toSign(script.direction2)
			val bounds = walkScript.currentLevel.xRange
			val edgeX = if (script.direction2 == 1) bounds.min else bounds.max
			val offViewportX = script.spineActor.getOffViewportWorldX(script.direction2)
			val worldX = script.transform.worldX
			val worldZ = script.transform.worldZ
			// True when the off-viewport point lies beyond the level's edge in the facing
			// direction. Only then is run mode queued, plus a move to the edge if the animal has
			// not reached it.
			if ((offViewportX - edgeX) * sign > 0f) {
				if ((edgeX - worldX) * sign > 0f) {
					script.enqueueFront(MoveToCommand(Point(edgeX, worldZ)))
				}
				script.enqueueFront(SetModeCommand("run"))
			}
			script.enqueueCallback {
				// The exit x is read when the callback runs, not when the plan is built.
				val exitX = script.spineActor.getOffViewportWorldX(script.direction2)
				script.enqueueFront(MoveToCommand(Point(exitX, worldZ)))
			}
			script.enqueueFront(DoneCommand())
		}

		private fun moveToViewportEdge(script: ExitOffscreenScript) {
			val x = script.spineActor.getOffViewportWorldX(script.direction2)
			script.enqueueFront(MoveToCommand(Point(x, script.transform.worldZ)))
		}
	}

	/**
	 * Acts only when the off-viewport x at depth 1150 lies right of right − 450; otherwise nothing
	 * is queued. The animal is placed at the crossing, or off the viewport at depth 1400 with a
	 * move to the right bound. It then runs to (right − 450, 1150) and switches to walk.
	 */
	private fun walkAlongViewportEdge() {
		val nearX = WalkBounds.getRight() - 450f
		val right = WalkBounds.getRight()
		val side = DirectionUtil.toSide(this.direction2)
		val nearOffViewportX = this.spineActor.getOffViewportWorldX(side, 1150f)
		if (nearOffViewportX > nearX) {
			this.enqueueCommand(SetModeCommand("run"))
			val farOffViewportX = this.spineActor.getOffViewportWorldX(side, 1400f)
			if (farOffViewportX < right) {
				val crossing = LineMath.intersect(1150f, nearX, right, 1400f, nearOffViewportX, farOffViewportX)
					?: error("these lines must intersect")
				this.transform.worldX = crossing.first
				this.transform.worldZ = crossing.second
			} else {
				this.transform.worldX = this.spineActor.getOffViewportWorldX(side, 1400f)
				this.transform.worldZ = 1400f
				this.enqueueCommand(MoveToCommand(Point(right, 1400f)))
			}
			this.enqueueCommand(MoveToCommand(Point(nearX, 1150f)))
			this.enqueueCommand(SetModeCommand("walk"))
		}
	}

	fun approachEntrance() {
		if (this.currentLevelId === WalkTransitionBase.Kind.BENCH && this.direction2 == 1) {
			this.walkAlongViewportEdge()
			return
		}
		// Target x is the level's entry x for the facing, pulled back 200 against the facing.
		val pos = SceneContent(this.currentLevel.getEntryX(this.direction2), this.currentLevel.worldZ).x -
			DirectionUtil.toSign(this.direction2) * 200f
		val direction = DirectionUtil.toSide(this.direction2)
		this.transform.worldZ = this.currentLevel.worldZ
		// Puts the actor's screen x half its width past the viewport edge on the facing side.
		this.transform.screenX =
			this.sceneFactory.getViewportEdgeX(direction) - DirectionUtil.toSign(this.direction2) * this.transform.screenWidth / 2f
		// A target already behind the animal ends the approach; walkForward is not scheduled.
		if ((pos - this.transform.worldX) * DirectionUtil.toSign(this.direction2) < 0f) {
			return
		}
		if (this.transform.worldX < this.currentLevel.xRange.min
			|| this.transform.worldX > this.currentLevel.xRange.max
		) {
			// The animal starts at least 100 short of the target. Example: facing sign +1, target
			// 300 and x 250 leave a gap of 50, so x becomes 200.
			if ((pos - this.transform.worldX) * DirectionUtil.toSign(this.direction2) < 100f) {
				this.transform.worldX = pos - DirectionUtil.toSign(this.direction2) * 100f
			}
			this.enqueueCommand(SetModeCommand("run"))
			val move = MoveToCommand(Point(pos, this.currentLevel.worldZ))
			move.setNoSlowdown(true)
			move.setNoTurn(true)
			this.enqueueCommand(move)
		}
		this.scheduleCallback { walkForward(this) }
	}

	// contents ahead of the animal, keyed by the vertical direction leading to an allowed level
	private fun findTurnCandidates(): Map<Int, SceneContent> {
		// Contents behind the facing are skipped. A later content with the same vertical direction
		// replaces the earlier one, while the key order stays the order of first insertion. A
		// missing next level is an error.
		val candidates = LinkedHashMap<Int, SceneContent>()
		for (content in this.currentLevel.contents) {
			if (!(DirectionUtil.toSign(this.transform.direction) * (SceneContent.findWorldX(this, content) - this.transform.worldX) < 0f)) {
				for (exit in content.exits) {
					val vDirection = exit.vDirection
					if (DirectionUtil.isVertical(vDirection) && exit.isAllowedFor(this.animal.direction)) {
						val nextLevelId = this.currentLevel.transitions.findNext(this.currentLevelId, vDirection)
							?: error("level not found, levelId=" + this.currentLevelId + ", vDirection=" + vDirection)
						if (this.canTransition(this.currentLevelId, nextLevelId)) {
							candidates[vDirection] = content
						}
					}
				}
			}
		}
		return candidates
	}

	fun pickTurnTarget(): SceneContent? {
		val candidates = this.findTurnCandidates()
		if (candidates.isEmpty()) {
			return null
		}
		// The pick is uniform over vertical directions, not over contents.
		val id = candidates.keys.elementAt(Random.nextInt(candidates.size))
		return candidates.getValue(id)
	}

	protected fun checkReachedTarget() {
		// Fires when a turn is available, the animal is visible and it is within 20 of the front
		// level's depth. It cancels the behaviour and every queued command, stands the cat in a
		// cat scene, then queues the exit run.
		if (this.animal.isTurnAvailable() && this.animal.isVisible) {
			val levelZ = this.sceneFactory.pathBuilder.frontLevel.worldZ
			if (this.transform.worldZ > levelZ - 20f && this.transform.worldZ < levelZ + 20f) {
				this.screenHost?.cancel()
				ActionUtil.cancelAll(this.commandQueue)
				if (this is CatScene) {
					this.sceneFactory.cat.pose = Pose.STAND
				}
				this.playExitAnimation()
			}
		}
	}

	companion object {
		private fun releaseAnimal(script: WalkScript) {
			script.animal.scriptActor = null
		}

		/**
		 * Queues walk mode and a move 200 ahead along direction2 at the front of the queue, with
		 * no slowdown.
		 */
		private fun walkForward(script: WalkScript) {
			script.enqueueFront(SetModeCommand("walk"))
			val move = MoveToCommand(
				Point(script.transform.worldX + DirectionUtil.toSign(script.direction2) * 200f, script.transform.worldZ)
			)
			move.setNoSlowdown(true)
			script.enqueueFront(move)
		}
	}
}
