package village

import actors.DefaultScriptSpineActor
import app.cats.DualScriptBehavior
import camera.CameraConfig
import camera.Navigator
import app.command.AnimationAction
import app.command.BlendlessAnimationAction
import app.command.CallbackCommand
import app.command.Command
import app.command.Complete
import app.command.DelayCommand
import app.command.RunScriptCommand
import app.command.WalkTo
import debugging.DebugInfo
import engine.GameSpeed
import engine.Ids
import events.EventBus
import math.Color2
import geom.Point
import geom.Vector3
import geom.project
import audio.SoundManager
import names.NameHash
import landscape.LandscapeView
import yo.lib.mp.gl.landscape.core.LandscapeContext
import navigation.Navigation
import rs.core.debug
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorBase
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.isDisposed
import rs.lib.mp.pixi.isOnStage
import rs.lib.mp.spine.handle
import rs.lib.mp.spine.isLoaded
import rs.lib.mp.spine.path
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ScreenHost
import spine.actor.AnimationSettings
import spine.actor.SpineActor
import stage.StageMapper
import walk.WalkSettings
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

abstract class ScriptSpineActor(val id: String) : ActorBase(null) {

	companion object {
		// Extensions, not members, so the scenes that declare these names privately keep theirs
		// (BenchScene, CatScene, SwingScene, CowMilk) while the others (GrandmaBenchScript, GrandpaWorkout)
		// reach these.
		/** The pair behaviour this script is joined to (behavior); setting one starts it. */
		fun ScriptSpineActor.getLoadingTask(): DualScriptBehavior? = behavior

		fun ScriptSpineActor.setLoadingTask(value: DualScriptBehavior?) {
			behavior = value
		}

		/** Watches the named actor coming within the data's distance (onApproach). */
		fun ScriptSpineActor.addApproachData(data: ApproachData) = addApproach(data)
	}

	open val landscapeRef: SceneContent? = null
	private var goingActivity: String? = null
	@set:JvmName("assignSkinName")
	var skinName: String? = null
	var movementMode = 0
	var forced = false
	var elapsedMillis = 0L
		private set
	lateinit var nav: Navigation
		protected set
	var paused = false
	protected var transitionBlocked = false
	private var traceTimer = 0L
	var debugMode = false
		protected set
	/**
	 * Assigning a behavior starts it immediately. Assigning null only clears it.
	 */
	protected var behavior: DualScriptBehavior? = null
		set(value) {
			field = value
			value?.start()
		}
	var injectedAi: ((ScriptSpineActor) -> Unit)? = null
		private set
	private var frozen = false

	@get:JvmName("commandQueueValue")
	val commandQueue: ActionUtil by lazy { ActionUtil(this) }
	val motion: ActorTransformable by lazy { ActorTransformable(this) }
	val soundManager: SoundManager by lazy { SoundManager(this) }
	@get:JvmName("animationQueueValue")
	val animationQueue: AnimTrackPlayer get() = getAnimationQueue()
	private val enabled = true
	val container: Container by lazy { arena.container }
	protected val landscapeModel: LandscapeContext by lazy { landscapeView.model }
	protected val stageMapper: StageMapper by lazy { landscapeModel.stageMapper }
	protected val navigator: Navigator by lazy { landscapeModel.navigator }
	private val cameraConfig: CameraConfig by lazy { landscapeModel.cameraConfig }
	protected val atlasName: String by lazy { landscapeModel.cameraConfig.name }
	val defaultSpeed = GameSpeed.speed
	protected val rotationScale = 1f
	/**
	 * The seed mixes a fresh id with the hash code, so scripts differ in their random sequences.
	 */
	protected val random: Random by lazy { Random(Ids.nextId() + hashCode()) }
	val activeSet: SpineActor get() = spineActor
	open var scale = 100f
	private val navPath: Navigation by lazy { nav.subset(listOf(9, 34, 2, 3)) }
	private val trail = mutableListOf<Point>()

	// Debug path named "<actor>_trace" drawn along the actor's recent positions, if present
	private val trace: Path? by lazy {
		val traceHash = NameHash.of("${actor.name}_trace")
		var found: DisplayObject? = null
		for (child in container.children) {
			if (child.nameHash == traceHash) {
				found = child
				break
			}
		}
		found as? Path
	}

	var offset: Point = Point(0f)
		private set

	/** [offset] as the scenes name it: where the actor keeps off its walk line (worldPosition is on it). */
	val targetOffset: Point
		get() = offset
	val trackPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
	private val approachList = mutableListOf<ApproachData>()

	data class ApproachData(
		val actorName: String,
		var cachedActor: SpineActor? = null,
		val dist: Float,
		var approachCount: Int = 0,
		var isInside: Boolean = false
	)

	inner class TypedScriptEvent(type: String) : EventBus.Event(type, this@ScriptSpineActor, bubbles = true)

	/**
	 * Setting the actor also rebinds navigation. The actor must be a SpineActor whose landscape is
	 * a VillageLandscape, or the casts throw.
	 */
	override var actor: Actor
		get() = super.actor
		set(value) {
			super.actor = value
			val landscape = (value as SpineActor).landscape
			nav = (landscape as VillageLandscape).arena.navigation
		}

	@get:JvmName("spineActorValue")
	val spineActor: SpineActor
		get() = actor as SpineActor

	@get:JvmName("spineObjectValue")
	val spineObject: SpineObject
		get() = actor.content as SpineObject

	val landscapeView: LandscapeView
		get() = spineActor.landscapeView

	val landscape: VillageLandscape
		get() = landscapeView.landscape as VillageLandscape

	val arena: VillageArena
		get() = landscape.arena

	val eventBus: EventBus
		get() = arena.eventBus

	val walkSystem: WalkSettings
		get() = arena.walkSystem

	val direction: Int
		get() = spineActor.direction

	@get:JvmName("elapsedSecondsValue")
	val elapsedSeconds: Float
		get() = elapsedMillis / 1000f

	val worldPosition: Point
		get() = Point(actor.worldX, actor.worldZ).minus(offset)

	// Topmost script in the parent chain
	private val rootScript: ScriptSpineActor
		get() {
			var script = this
			while (script.parent != null) {
				script = script.parent as ScriptSpineActor
			}
			return script
		}

	fun setActivity(activity: String?) {
		goingActivity = activity
	}

	fun setFrozen(frozen: Boolean) {
		if (this.frozen == frozen) {
			return
		}
		this.frozen = frozen
	}

	fun setDirection2(direction: Int) {
		spineActor.direction = direction
	}

	open fun onDirectionChanged(immediate: Boolean) {
	}

	private fun onActorDirectionChange() {
		setDirection2(actor.direction)
		onDirectionChanged(true)
	}

	fun addPlayAnimation(name: String, persist: Boolean = false, render: Boolean = false) {
		commandQueue.add(AnimationAction(name, persist, render))
	}

	fun addPlayAnimationBlendless(name: String, persist: Boolean = false, render: Boolean = false) {
		commandQueue.add(BlendlessAnimationAction(name, persist, render))
	}

	/**
	 * The callback is skipped if this script is no longer playing or the delay was cancelled.
	 */
	fun addDelay(delay: Long, callback: () -> Unit) {
		val command: Command = DelayCommand(delay)
		command.finishEvent.addOnce {
			if (!isPlaying) {
				return@addOnce
			}
			if (!it.isCancelled) {
				callback()
			}
		}
		commandQueue.add(command)
	}

	fun addDelay(delay: Long) {
		commandQueue.add(DelayCommand(delay))
	}

	fun addCallback(callback: (Any?) -> Unit) {
		commandQueue.add(CallbackCommand(callback))
	}

	fun addNextCallback(callback: (Any?) -> Unit) {
		addNextCommand(CallbackCommand(callback))
	}

	fun addCommand(cmd: Command) {
		commandQueue.add(cmd)
	}

	fun addNextCommand(cmd: Command) {
		commandQueue.addNext(cmd)
	}

	/**
	 * Requires an empty queue and the new command to start at once. Either failure throws.
	 */
	fun startCommand(cmd: Command) {
		check(commandQueue.isEmpty())
		commandQueue.add(cmd)
		check(commandQueue.processNext()) { "processNext() failed, script=$id, actor=${actor.name}" }
	}

	fun add(script: ScreenHost, callback: ((Any?) -> Unit)? = null) {
		addCommand(RunScriptCommand(script, callback))
	}

	fun run(script: ScreenHost, callback: ((Any?) -> Unit)? = null) {
		startCommand(RunScriptCommand(script, callback))
	}

	fun addNext(script: ScreenHost, callback: ((Any?) -> Unit)? = null) {
		addNextCommand(RunScriptCommand(script, callback))
	}

	// The names the scripts and pair behaviours use for the queue and its helpers.

	fun enqueueCommand(cmd: Command) = commandQueue.add(cmd)

	fun enqueue(cmd: Command) = commandQueue.add(cmd)

	fun pushCommand(cmd: Command) = commandQueue.add(cmd)

	fun enqueueFront(cmd: Command) = addNextCommand(cmd)

	/** Runs [cmd] at once; the queue must be empty. */
	fun runCommand(cmd: Command) = startCommand(cmd)

	fun runCommand(script: ScreenHost, callback: ((ScreenHost) -> Unit)? = null) = RunScriptCommand(script, callback).let { if (commandQueue.isEmpty()) startCommand(it) else addCommand(it) }

	/** Queues [callback], told the script when its turn comes. */
	fun scheduleCallback(callback: (ScriptSpineActor) -> Unit) = commandQueue.add(CallbackCommand(callback))

	fun enqueueCallback(callback: (ScriptSpineActor) -> Unit) = scheduleCallback(callback)

	fun enqueueDelay(delay: Long) = addDelay(delay)

	fun addDelayedCallback(delay: Long, callback: () -> Unit) = addDelay(delay, callback)

	fun enqueueScript(script: ScreenHost) = add(script)

	fun addScript(script: ScreenHost, callback: ((Any?) -> Unit)? = null) = add(script, callback)

	/** Queues the clip [name], played once on track 0. */
	fun playAnimation(name: String) = addPlayAnimation(name)

	/** Plays [next] on track 0 now, after the turn clips from [cur]. */
	fun playAnimation(cur: String, next: String, loop: Boolean): SpineTrackEntry? = runTransitionAnimations(cur, next, loop)

	fun enqueueAnimation(name: String) = addPlayAnimation(name)

	fun queueAnimation(name: String) = addPlayAnimation(name)

	fun playAnim(name: String) = addPlayAnimation(name)

	fun playAnimationOnce(name: String) = addPlayAnimation(name)

	fun addAnimation(name: String) = addPlayAnimation(name)

	fun runAnim(name: String) = addPlayAnimation(name)

	/** The one-clip command, as pair behaviours build it on a script. */
	fun PlayAnimCommand(name: String): Command = AnimationAction(name)

	/** A command that turns the actor to face [direction]. */
	fun FlipCommand(direction: Int): Command = CallbackCommand { it.setDirection2(direction) }

	/** Finishes now when no command is left, else once the queued ones have run. */
	fun finishIfEmpty() = finishWhenIdle()

	fun getCommandQueue(): ActionUtil = commandQueue

	// The actor and the script's services under the names the scripts use.

	fun getSpineActor(): SpineActor = spineActor

	fun getSpineObject(): SpineObject = spineObject

	fun getElapsedSeconds(): Float = elapsedSeconds

	fun actor(): SpineActor = spineActor

	private val ownAnimationQueue: AnimTrackPlayer by lazy { AnimTrackPlayer(this) }

	/** The animation player; a script may return its own subclass. */
	open fun getAnimationQueue(): AnimTrackPlayer = ownAnimationQueue

	fun getTrackPlayer(): AnimTrackPlayer = getAnimationQueue()

	fun trackPlayer(): AnimTrackPlayer = getAnimationQueue()

	val animationController: AnimTrackPlayer
		get() = getAnimationQueue()

	/** Partner scripts of a pair behaviour (BarrierCommand waits for them). */
	val listeners = LinkedHashSet<ScriptSpineActor>()

	@get:JvmName("motionStateValue")
	val motionState: ActorTransformable
		get() = motion

	fun getMotionState(): ActorTransformable = motion

	@JvmName("motionOf")
	fun getMotion(): ActorTransformable = motion

	fun getBody(): ActorTransformable = motion

	@get:JvmName("sceneFactoryValue")
	val sceneFactory: VillageArena
		get() = arena

	fun getSceneFactory(): VillageArena = arena

	fun getVillage(): VillageArena = arena

	@JvmName("landscapeArena")
	fun getLandscape(): VillageArena = arena

	fun worldContext(): VillageArena = arena

	/** The arena as the animal and cat scripts name it: its level map and walk spots. */
	val spatialIndex: VillageArena
		get() = arena

	@get:JvmName("navigationValue")
	@set:JvmName("assignNavigation")
	var navigation: Navigation
		get() = nav
		set(value) {
			nav = value
		}

	fun getNavigation(): Navigation = nav

	fun setNavigation(value: Navigation) {
		nav = value
	}

	fun getWalkGraph(): Navigation = nav

	/** The facing of the actor: 1 left, 2 right. */
	@get:JvmName("direction2Value")
	@set:JvmName("assignDirection2")
	var direction2: Int
		get() = direction
		set(value) {
			setDirection2(value)
		}

	fun getDirection2(): Int = direction2

	/** The script's flag bits (movementMode); bit 1 places the actor instead of walking. */
	@get:JvmName("flagsInt")
	@set:JvmName("assignFlags")
	var flags: Int
		get() = movementMode
		set(value) {
			movementMode = value
		}

	@get:JvmName("flagsValueInt")
	val flagsValue: Int
		get() = movementMode

	fun getFlagsValue(): UInt = movementMode.toUInt()

	fun setFlags(value: Int) {
		movementMode = value
	}

	/** The arena's name for the start flags (setFlags): bit 1 starts placed at the spot, bit 2 forces. */
	open fun setIndex(index: Int) = setFlags(index)

	fun setFlags(value: UInt) {
		movementMode = value.toInt()
	}

	fun applyFlag(mask: Int) {
		movementMode = movementMode or mask
	}

	val seasonId: String
		get() = atlasName

	fun setPositionToOffset(nodeId: Int, offset: Point) = setPositionToNode(nodeId, offset.v[0], offset.v[1])

	fun placeAt(nodeId: Int) = setPositionToNode(nodeId)

	fun placeAtNode(nodeId: Int) = setPositionToNode(nodeId)

	fun spawnAtNode(nodeId: Int, offsetX: Float = 0.0f, offsetY: Float = 0.0f) = spawn(nodeId, offsetX, offsetY)

	// Further names the scenes, pair behaviours and actors use for the script's services.

	val scriptRandom: ScriptRandom by lazy { ScriptRandom(random) }

	/** Set by setSkinName: the going activity is entered as soon as the script has started. */
	private var entersActivity = false

	/**
	 * The activity the actor is in while this script runs, entered at start (Grandma's knitting
	 * scene checks getActivity() == "activity_knit"); finish resets it with the appearance.
	 */
	fun setSkinName(name: String) {
		setActivity(name)
		entersActivity = true
	}

	override fun run() {
		super.run()
		if (entersActivity && spineActor.activity != goingActivity) {
			spineActor.enterGoingActivity()
		}
	}

	/** Told once the script has finished (onFinishCallback). */
	var onFinish: (() -> Unit)?
		get() = onFinishCallback
		set(value) {
			onFinishCallback = value
		}

	fun setDebug(value: Boolean) {
		debugMode = value
	}

	/** Queues a wait of [seconds]. */
	fun waitSeconds(seconds: Int) = addDelay(seconds * 1000L)

	/** Puts the actor at node [nodeId] (with flag 1 a scene starts on its route instead of walking there). */
	fun walkToPoint(nodeId: Int) = setPositionToNode(nodeId)

	/** Comes out of the house door (node 2), where a scene that does not skip the walk sets off. */
	fun placeAtEntrance() = enqueueCommand(human.AnimCommands.Prepare())

	/** Where a scene that walks to its spot sets off: the house door (placeAtEntrance). */
	fun placeAtStart() = placeAtEntrance()

	/** Actors and objects this script does not treat as obstacles (one set under four names). */
	private val excludedObjects = LinkedHashSet<Any>()

	fun getExcludedActors(): MutableSet<Any> = excludedObjects

	fun getIgnoredActors(): MutableSet<Any> = excludedObjects

	fun occupiedObjects(): MutableSet<Any> = excludedObjects

	fun linkedActors(): MutableSet<Any> = excludedObjects

	/** Runs [script] now when the queue is idle, else after the queued commands. */
	fun runScript(script: ScreenHost, callback: ((ScreenHost) -> Unit)? = null) = runCommand(script, callback)

	/** The actor in its current locomotion set (baseAnimation), as the dog's head tracks read it. */
	val currentState: SpineActor
		get() = spineActor

	/** Time left to the walk target, as getStepsToTarget measures it; 0 when not walking. */
	val approachTime: Float
		get() = getStepsToTarget()

	/** The script's speed factor (grandpa's actions 0.6), 1 unless set. */
	@get:JvmName("speedFactorValue")
	@set:JvmName("assignSpeedFactor")
	var speedFactor = 1f

	/** The script's minimum speed: the actor's (SpineActor.minSpeed) unless a scene works it out from its clip (SkiScene). */
	open val minSpeed: Float
		get() = spineActor.minSpeed

	/** The playback speed of the clip [name] on [track]. */
	fun getTrackSpeed(track: Int, name: String): Float = getAnimationSpeed(track, name)

	/**
	 * The scene's share of a frame while one of its commands plays (GrandpaBenchScene, GrandpaCoffee,
	 * BenchScene.advanceTime); empty unless a scene overrides it.
	 */
	open fun tickScene(dt: Float) {
	}

	fun onCommandUpdate(dt: Float) = tickScene(dt)

	/**
	 * The actor is bound to the target script before landscapeRef is read. A script with content
	 * runs through a wrapper that copies its movementMode.
	 */
	fun goAndRun(script: ScriptSpineActor, callback: ((Any?) -> Unit)? = null) {
		script.actor = actor
		var scriptToRun = script
		val content = script.landscapeRef
		if (content != null) {
			val wrapper: ScriptSpineActor = DefaultScriptSpineActor(content)
			wrapper.movementMode = script.movementMode
			scriptToRun = wrapper
		}
		run(scriptToRun, callback)
	}

	fun setPositionToNode(nodeId: Int, offsetX: Float = 0.0f, offsetY: Float = 0.0f) {
		val node = nav.getNode(nodeId).position
		actor.worldX = node.v[0] + offsetX
		actor.worldZ = node.v[1] + offsetY
		showPlaced()
	}

	/** Placed in the village (a scene that starts at its spot), the actor shows there, as coming out of the house shows it. */
	private fun showPlaced() {
		spineActor.isVisible = true
		spineActor.shown = true
	}

	protected fun spawn(nodeId: Int, offsetX: Float = 0.0f, offsetY: Float = 0.0f) {
		stopMovement()
		val node = nav.getNode(nodeId).position
		actor.worldX = node.v[0] + offsetX
		actor.worldZ = node.v[1] + offsetY
		showPlaced()
	}

	protected fun spawn(nodeId: Int, offset: Point) {
		spawn(nodeId, offset.v[0], offset.v[1])
	}

	protected fun setPosition(posX: Float, posZ: Float) {
		stopMovement()
		actor.worldX = posX
		actor.worldZ = posZ
		showPlaced()
	}

	protected fun setPos(worldPos: Point) {
		setPosition(worldPos.v[0], worldPos.v[1])
	}

	fun stopMovement() {
		spineActor.halt()
	}

	fun setRunAnimation() {
		spineActor.locomotion = "run"
		scale = spineActor.runSpeed
	}

	fun runAnimation() = setRunAnimation()

	fun setWalkAnimation() {
		spineActor.locomotion = "walk"
		scale = spineActor.walkSpeed
	}

	/**
	 * Returns true if any bit of the mask is set in movementMode.
	 */
	fun hasFlag(mask: Int): Boolean = (mask and movementMode).toUInt() != 0u

	fun isRunMode(): Boolean {
		return commandQueue.currentType() == WalkTo::class && spineActor.locomotion == "run"
	}

	// Remaining distance to the walk target, measured in steps
	fun getStepsToTarget(): Float {
		// The walk is read from this script's own queue: a sub-script queues its walks there (the
		// root's queue ticks it).
		val walk = commandQueue.current as? WalkTo ?: return 0f
		val delta = ((commandQueue.find(WalkTo::class) as WalkTo?) ?: walk).getTarget(this).minus(worldPosition)
		val dist = sqrt(delta.v[0] * delta.v[0] + delta.v[1] * delta.v[1])
		var step = motion.current.speed
		// If there is no current speed, half a step length is used instead, or 1.35 times that
		// under inertia. With stepLength 40 that gives 20, or 27.
		if (abs(step) < 1e-6f) {
			step = spineActor.stepLength * 0.5f
			if (motion.mode == SpineActor.InertiaMode.INERTIA) {
				step *= 1.35f
			}
		}
		if (abs(step) < 1e-6f) {
			return 0f
		}
		// The result is distance divided by the scaled per-step advance. With dist 100, scale 1,
		// speed 1 and step 20, the result is 5.
		return dist / (spineActor.scale * defaultSpeed * step)
	}

	fun injectAi(func: (ScriptSpineActor) -> Unit) {
		if (GameSpeed.isDebug && (debugMode || spineActor.isDebugEnabled)) {
			debug("=== ${actor.name}: injectAI")
		}
		injectedAi = func
		onAiInjected()
	}

	fun extractAi() {
		if (GameSpeed.isDebug && (debugMode || spineActor.isDebugEnabled)) {
			debug("=== ${actor.name}: extractAI")
		}
		onAiExtracted()
		injectedAi = null
	}

	fun tryExtractAi(func: (ScriptSpineActor) -> Unit): Boolean {
		if (injectedAi == func) {
			extractAi()
			return true
		}
		return false
	}

	protected open fun onAiExtracted() {
	}

	/** Told after a pair behaviour injected its AI. */
	protected open fun onAiInjected() {
	}

	protected open fun onStop() {
	}

	protected open fun onTrigger() {
	}

	protected open fun onSignal() {
	}

	fun trigger() {
		onTrigger()
	}

	open fun signal() {
		onSignal()
	}

	open fun onInit() {
	}

	open fun onEvent(code: Int) {
	}

	protected open fun onApproach(data: ApproachData) {
	}

	protected fun addApproach(data: ApproachData) {
		approachList.add(data)
	}

	protected open fun handleActivity(activityId: String): ActivityResult {
		return ActivityResult.REJECT
	}

	/**
	 * The outermost ancestor decides first. Any result other than PASS stops the search, so a
	 * child's handler only runs when every parent passes.
	 */
	fun resolveActivity(activity: String): ActivityResult {
		val parent = parent
		if (parent is ScriptSpineActor) {
			val result = parent.resolveActivity(activity)
			if (result != ActivityResult.PASS) {
				return result
			}
		}
		return handleActivity(activity)
	}

	open fun setState(command: Command) {
		if (GameSpeed.isDebug && (debugMode || spineActor.isDebugEnabled)) {
			debug("===${actor.name}.setState \"${command.name}\"")
		}
		// Track pairs belong to the previous state and are dropped on every state change.
		trackPairs.clear()
	}

	open fun getAngleByAnimation(anim: String, trackTime: Float = 0f, trackDuration: Float = 1f): Int {
		return 0
	}

	fun getAngleByTrack(track: SpineTrackEntry): Int {
		val name = track.animationName ?: return 0
		return getAngleByAnimation(name, track.trackTime, track.trackDuration)
	}

	open fun getWalkAnimation(angleByStation: Float, seasonStation: Boolean): String {
		var fullAnim: String? = null
		if (seasonStation) {
			// Angles under 20 degrees use no turn clip, under 60 use the 45 clip, and otherwise
			// the 90 clip. Missing clips fall back through /0, /<locomotion> and /default, then to
			// walk/0.
			if (!(abs(angleByStation) < 20.0f)) {
				fullAnim = if (abs(angleByStation) < 60.0f) {
					"${spineActor.locomotion}/45"
				} else {
					"${spineActor.locomotion}/90"
				}
			}
		} else if (!(abs(angleByStation) < 20.0f)) {
			fullAnim = if (abs(angleByStation) < 60.0f) {
				"${spineActor.locomotion}/from_45"
			} else {
				"${spineActor.locomotion}/from_90"
			}
		}
		if (fullAnim == null || !spineObject.state.hasAnimation(fullAnim)) {
			fullAnim = if (spineObject.state.hasAnimation("${spineActor.locomotion}/0")) {
				"${spineActor.locomotion}/0"
			} else if (spineObject.state.hasAnimation("${spineActor.locomotion}/${spineActor.locomotion}")) {
				"${spineActor.locomotion}/${spineActor.locomotion}"
			} else if (spineObject.state.hasAnimation("${spineActor.locomotion}/default")) {
				"${spineActor.locomotion}/default"
			} else {
				"walk/0"
			}
		}
		// The chosen name is returned even if it is missing, after logging.
		if (!spineObject.state.hasAnimation(fullAnim)) {
			severe("=== ${actor.name}: can't find \"$fullAnim\". Animation can look weird")
		}
		return fullAnim
	}

	// The animation choices are chains of open functions, so an override of any name and its super
	// call both work (human.AnimCommands and the animal scripts override different links).
	// Playback speed of a clip on a track: getAnimationSpeed -> getTimeScale -> getRotationRate -> getAnimScale.
	open fun getAnimationSpeed(trackIndex: Int, name: String): Float = getTimeScale(trackIndex, name)

	open fun getTimeScale(trackIndex: Int, name: String): Float = getRotationRate(trackIndex, name)

	open fun getRotationRate(trackIndex: Int, name: String): Float = getAnimScale(trackIndex, name)

	open fun getAnimScale(trackIndex: Int, name: String): Float {
		return if (name.startsWith("walk/") && trackIndex == 0) {
			spineActor.walkAnimationScale
		} else if (name.startsWith("rotation/")) {
			rotationScale
		} else {
			1.0f
		}
	}

	// The clips known as locomotion clips: getAnimationNames -> getUsedAnimationNames.
	protected open fun getAnimationNames(): Set<String> = getUsedAnimationNames()

	protected open fun getUsedAnimationNames(): Set<String> {
		return getAnimationNames("walk") + getAnimationNames("run")
	}

	private fun getAnimationNames(prefix: String): Set<String> {
		return setOf("$prefix/turn", "$prefix/start", "$prefix/stop", "$prefix/end", "$prefix/finish",
			"$prefix/stay", "stand", "$prefix/default", "$prefix/0", "rotation/0")
	}

	protected open fun turnAnimations(cur: String, next: String): Array<String>? = null

	// Clips played between two clips (turns), once a script hooks turnAnimations to getTransitions:
	// getTransitions -> getTransitionAnimations -> getTurnAnimations -> getTransitionNames.
	open fun getTransitions(cur: String, next: String): Array<String>? = getTransitionAnimations(cur, next)

	open fun getTransitionAnimations(cur: String, next: String): Array<String>? = getTurnAnimations(cur, next)

	open fun getTurnAnimations(cur: String, next: String): Array<String>? = getTransitionNames(cur, next)

	open fun getTransitionNames(cur: String, next: String): Array<String>? {
		return if (getAnimationNames().contains(cur) && getAnimationNames().contains(next)) {
			arrayOf("${spineActor.locomotion}/turn")
		} else {
			null
		}
	}

	// Blend time between two clips on a track: getTransitionDuration -> getTransitionTime -> getMixDuration.
	open fun getTransitionDuration(cur: String, next: String): Float = getTransitionTime(cur, next)

	open fun getTransitionTime(cur: String, next: String): Float = getMixDuration(cur, next)

	/**
	 * Returns 0 for a blocked transition, for an empty current name, for flipped locomotion clips
	 * and between two rotation clips. Everything else blends for 0.25 s.
	 */
	open fun getMixDuration(cur: String, next: String): Float {
		if (transitionBlocked) {
			return 0f
		}
		if (cur == "") {
			return 0f
		}
		if (cur.startsWith("${spineActor.locomotion}/") && cur.contains("_flip_")) {
			return 0f
		}
		if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
			return 0f
		}
		return 0.25f
	}

	open fun runTransitionAnimations(cur: String, next: String, loop: Boolean, mixDuration: Float = Float.NaN, onFinish: (Boolean) -> Unit = {}): SpineTrackEntry? {
		return runTransitionInternal(cur, next, loop, true, mixDuration, onFinish)
	}

	/**
	 * The first transition uses the caller's mix, and each later one uses a fixed 0.04 s. The
	 * final animation is queued after them.
	 */
	protected fun runTransitionInternal(cur: String, next: String, loop: Boolean, useTransitions: Boolean, mixDuration: Float, onFinish: (Boolean) -> Unit): SpineTrackEntry? {
		val transitions = turnAnimations(cur, next)
		spineActor.trackEntries[0]?.removeListener()
		val entry: SpineTrackEntry?
		var mix = mixDuration
		if (useTransitions && transitions != null && spineObject.state.hasAnimation(transitions[0])) {
			var queued = false
			for (animationName in transitions) {
				animationQueue.play(0, AnimationSettings(animationName, false, queued, false, 0.0f, mix))
				mix = 0.04f
				queued = true
			}
			entry = animationQueue.play(0, AnimationSettings(next, loop, queued, false, 0.0f, mix))
			onFinish(true)
		} else {
			// onFinish is only reported when turn animations exist but are not played. It gets
			// true if transitions were disabled by the caller, and false if the first one is
			// missing.
			if (transitions != null) {
				onFinish(!useTransitions)
			}
			// The flag is only set for the duration of this play call, so getTransitionDuration
			// returns 0 when transitions are not wanted. It is cleared right after.
			transitionBlocked = !useTransitions
			entry = animationQueue.play(0, AnimationSettings(next, loop, false, false, 0.0f, mix))
			transitionBlocked = false
		}
		return entry
	}

	fun loadSkeleton(skeletonName: String, defAnimation: String, skeletonScale: Float, onLoaded: (SpineActor) -> Unit = {}): SpineActor {
		val name = requireNotNull(actor.name)
		return loadSkeleton(name, skeletonName, defAnimation, skeletonScale, onLoaded)
	}

	protected fun loadSkeleton(atlasName: String, skeletonName: String, defAnimation: String, skeletonScale: Float, onLoaded: (SpineActor) -> Unit): SpineActor {
		val tasks = arena.spineTasks
		val name = checkNotNull(actor.name)
		return tasks.loadSkeleton(name, skeletonName, atlasName, defAnimation, skeletonScale, onLoaded)
	}

	fun toImageSpace(posWS: Point): Point {
		// Depth is clamped to 1e-6 before projecting. The clamp writes into the caller's point.
		if (posWS.v[1] < 1e-6f) {
			severe("${actor.name}.toImageSpace() z is too small: ${posWS.v[1]}. worldZ=${actor.worldZ}")
			posWS.v[1] = 1e-6f
		}
		return landscapeView.worldProjector.project(Vector3(posWS.v[0], 0f, posWS.v[1]))
	}

	fun toImageSpace(posWS: Vector3): Point {
		if (posWS.v[2] < 1e-6f) {
			severe("${actor.name}.toImageSpace() z is too small: ${posWS.v[2]}. worldZ=${actor.worldZ}")
			posWS.v[2] = 1e-6f
		}
		return landscapeView.worldProjector.project(posWS)
	}

	fun getWS(posIS: Point): Vector3 {
		return toWorldSpace(posIS, landscapeView.worldProjector.findZ(posIS.v[1]))
	}

	fun toWorldSpace(posIS: Point, cy: Float): Vector3 {
		val projector = landscapeView.worldProjector
		return Vector3(projector.unprojectX(posIS.v[0], cy), projector.unprojectY(posIS.v[1], cy), cy)
	}

	fun getDeltaPosition(srcWS: Point, dstWS: Point): Point {
		return toImageSpace(dstWS).minus(toImageSpace(srcWS))
	}

	/**
	 * This is a smoothstep of the area inside an ellipse centred at (-1000, 650) with radii 530
	 * and 125, scaled to 0..25. The centre gives 25, and on or outside the edge it gives 0.
	 */
	fun getSmoothInfluence(pos: Point): Float {
		val x = (pos.v[0] + 1000f) / 530f
		val z = (pos.v[1] - 650f) / 125f
		val distSq = max(1f - x * x - z * z, 0f)
		return distSq * distSq * (3f - distSq * 2f) * 25f
	}

	// Tracks which named actors came within their approach distance
	private fun updateApproaches() {
		for (data in approachList) {
			// The lookup is retried every tick until the named actor appears among the container's
			// children.
			if (data.cachedActor == null) {
				val hash = NameHash.of(data.actorName)
				var found: DisplayObject? = null
				for (child in container.children) {
					if (child.nameHash == hash) {
						found = child
						break
					}
				}
				data.cachedActor = found as? SpineActor
			}
			val other = data.cachedActor
			// Actors that are not loaded are skipped without changing isInside.
			if (other == null || !other.spineObject.isLoaded) {
				continue
			}
			val delta = Point(other.worldX, other.worldZ).minus(worldPosition)
			if (delta.v[0] * delta.v[0] + delta.v[1] * delta.v[1] <= data.dist * data.dist) {
				if (!data.isInside) {
					data.isInside = true
					onApproach(data)
					data.approachCount++
				}
				continue
			}
			data.isInside = false
		}
	}

	fun stopCommands() {
		(parent as? ScriptSpineActor)?.stop()
		commandQueue.current?.cancel()
		commandQueue.clear()
	}

	/**
	 * If commands remain, Complete is queued so the script finishes after them rather than at
	 * once.
	 */
	protected open fun finishWhenIdle() {
		onStop()
		if (commandQueue.isEmpty()) {
			finish()
			return
		}
		addCommand(Complete())
	}

	/**
	 * The parent is stopped and the queue emptied before finishing, so finishWhenIdle normally
	 * finishes immediately.
	 */
	override fun stop() {
		super.stop()
		stopCommands()
		finishWhenIdle()
	}

	override fun doInit() {
		super.doInit()
		onInit()
		eventBus.dispatch(EventBus.Event("appear", this))
	}

	override fun onSubScriptFinish(subScript: ScreenHost) {
		super.onSubScriptFinish(subScript)
		if (!subScript.isCancelled && spineActor.isAutoFinish) {
			finish()
		}
	}

	/**
	 * Activity and skin are applied at start. finish resets appearance only if one of them was
	 * set.
	 */
	override fun doStart() {
		super.doStart()
		goingActivity?.let { spineActor.applyActivity(it) }
		skinName?.let { spineActor.applySkin(it) }
		spineActor.setTarget(null)
		spineActor.setAnimationSpeed(1.0f)
		debug("[${landscapeView.info.id}] start script: $id for ${spineActor.name}")
		setDirection2(actor.direction)
		// The direction listener added here is removed in doFinish.
		actor.onDirectionChange.add(::onActorDirectionChange)
	}

	/**
	 * Elapsed time is scaled by game speed, but the command queue gets real seconds. Any tick
	 * before the skeleton has loaded, or after the actor is disposed, writes debug info and throws
	 * instead of skipping.
	 */
	override fun doTick(delta: Long) {
		val deltaMs = delta.toFloat()
		val seconds = deltaMs / 1000f
		elapsedMillis += (deltaMs * GameSpeed.speed).toLong()
		if (!actor.isDisposed && spineObject.isLoaded && spineObject.handle != -1) {
			super.doTick(delta)
			// A frozen script still runs the base tick and counts elapsed time. It skips the
			// queue, the trail, track syncing and approach checks.
			if (frozen) {
				return
			}
			spineActor.updateBefore()
			// Only the root script drives its command queue. Nested scripts must not also tick it,
			// or commands would advance twice per frame.
			if (parent == null) {
				commandQueue.tick(seconds)
			}
			traceTimer += delta
			val path = trace
			// A trail point is taken at most every 200 ms, and only the newest 30 are kept. At one
			// point per 200 ms that covers about six seconds.
			if (path != null && traceTimer >= 200L) {
				trail.add(worldPosition)
				if (trail.size > 30) {
					trail.removeFirst()
				}
				traceTimer = 0L
				path.setPoints(Array(trail.size) { i ->
					val p = trail[i]
					val projector = landscape.projector
					Point(projector.projectX(p.v[0], p.v[1]), projector.projectY(0f, p.v[1]))
				})
				// Alpha is sqrt(i / size), so the oldest point is fully transparent and newer ones
				// fade in. With 4 points the alphas are 0, 0.5, 0.71 and 0.87.
				path.setColors(Array(trail.size) { i ->
					Color2(1f, 0.5f, 0f, sqrt(i.toFloat() / trail.size))
				})
			}
			val current = spineObject.state.getCurrent(0)
			if (current != null) {
				// While the first entry of a pair is playing on track 0, the second entry's time
				// is copied from it so both stay in step.
				for (pair in trackPairs) {
					if (pair.first == current) {
						pair.second.trackTime = pair.first.trackTime
					}
				}
			}
			updateApproaches()
			spineActor.updateAfter()
			return
		}
		DebugInfo.setBoolean("actor.isDisposed", actor.isDisposed)
		DebugInfo.setBoolean("actor.isOnStage", actor.isOnStage)
		DebugInfo.setBoolean("obj.isLoaded", spineObject.isLoaded)
		DebugInfo.setBoolean("obj.isDisposed", spineObject.isDisposed)
		DebugInfo.setString("obj.path", spineObject.path)
		DebugInfo.setString("obj.skelHash", spineObject.skelHash)
		DebugInfo.setInt("obj.handle", spineObject.handle)
		DebugInfo.setString("name", actor.name)
		throw IllegalStateException("actor is disposed or obj is NOT loaded")
	}

	override fun doFinish() {
		super.doFinish()
		debug("[${landscapeView.info.id}] finish script: $id for ${spineActor.name}")
		spineActor.onDirectionChange.remove(::onActorDirectionChange)
		for (entry in spineActor.trackEntries) {
			entry?.removeListener()
		}
		approachList.clear()
		trace?.clear()
		// The speeds a scene gave its clips (ski, sled, artist) end with it.
		spineActor.progressFunction = null
	}

	/**
	 * The actor is only told that its script finished if this script is still the one assigned to
	 * it.
	 */
	override fun finish() {
		super.finish()
		if (skinName != null || goingActivity != null) {
			spineActor.resetAppearance()
		}
		commandQueue.cancel()
		commandQueue.finishAll()
		if (spineActor.script == this) {
			val name = spineActor.name
			val cancelled = isCancelled
			debug("finish for $name, this=$this, isCancelled=$cancelled")
			spineActor.onScriptFinish(false)
		}
	}

	override fun toString(): String {
		return "ScriptSpineActor, id=$id"
	}

	/** The activity the actor takes as this script starts (setActivity), if any. */
	val pendingActivity: String?
		get() = goingActivity
}

/** The actor's locomotion set ("walk" or "run"): SpineActor.baseAnimation. */
var SpineActor.locomotion: String
	get() = baseAnimation
	set(value) {
		baseAnimation = value
	}
