package spine.actor

import color.createColorTransform
import color.multiplyColorTransforms
import color.setColorTransformTint

import core.Direction
import config.GameSpeed

import context.LandscapeContextDelta

import geom.Point
import geom.Vector2

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextLong

import names.NameHash

import rs.core.event.Event
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.Anchor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TrailLine
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

import landscape.LandscapeView
import scene.SpineDownloadForLandscapeTask

import script.ScreenHost as Script

import time.Clock

import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Landscape actor drawn by a Spine skeleton. Loads its skeleton lazily, tracks activities
 * and can carry other actors attached to its slots.
 */
open class SpineActor : LandscapeActor {
    private var activityDepth = 0

    var lit = false
        set(value) {
            if (field == value) return
            field = value
            updateColorTransform()
        }

    @get:JvmName("activityValue")
    @set:JvmName("activityAssign")
    var activity: String? = null
        set(value) {
            // Setting activity to the value already pending in goingActivity promotes it:
            // goingActivity is cleared inside runActivityCleanup so that clearing sends no
            // notification of its own.
            if (goingActivity == value) {
                runActivityCleanup { goingActivity = null }
            }
            if (field == value) return
            log("activity=" + value + " for " + name)
            // Only a change to or from null is allowed; replacing one non-null activity with
            // another throws, so callers must reset first.
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected activity overwrite, field=" + field + ", value=" + value + " for " + name)
            }
            field = value
            notifyChanged()
        }

    var goingActivity: String? = null
        set(value) {
            if (field == value) return
            log("goingActivity=" + value + " for " + name)
            // Same rule as activity: a pending activity must be cleared or entered before another
            // can be set.
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected goingActivity overwrite, field=" + field + ", value=" + value + " for " + name)
            }
            field = value
            notifyChanged()
        }

    var activityFinished = false
        set(value) {
            val old = field
            // Setting true while already true throws, so an activity can be finished only once
            // until resetActivity clears the flag.
            if (old && value) {
                throw IllegalStateException("Finishing activity for the second time for " + name)
            }
            if (old == value) return
            field = value
            notifyChanged()
        }

    var shown = false
        set(value) {
            if (field == value) return
            field = value
            if (!value) {
                log("hidden")
            }
        }

    var stopped = false
        private set

    val isStopped: Boolean
        get() = stopped
    private var finishOnExit = false
    open val timeOffset = 0
    private var pendingTimer: Clock.Countdown? = null
    var releasePending = false
        private set
    private var releaseCallback: (() -> Unit)? = null
    var directionState = 0
        protected set
    var loggingEnabled: Boolean = false
        private set
    var isLoaded = false
        private set
    @set:JvmName("pendingAnimationAssign")
    var pendingAnimation: String? = null
    fun setPendingAnimation(value: String?) { pendingAnimation = value }
    private var loadTask: Task? = null
    var helper: Anchor? = null
    private var highlighted: Boolean = false

    @get:JvmName("spineObjectValue")
    val spineObject: SpineObject
    fun getSpineObject(): SpineObject = spineObject
    val changeSignal = Signal<SpineActor>()
    private val invalidateSignal = Signal<SpineActor>()
    private var parentActor: SpineActor? = null
    var secondaryScale = 0f
    var turnAvailable: Boolean = false
        private set
    var halfTurnAvailable: Boolean = false
        private set
    @set:JvmName("assetNameAssign")
    var assetName = ""
    fun setAssetName(value: String) { assetName = value }
    @set:JvmName("skinNameAssign")
    var skinName = ""
    fun setSkinName(value: String) { skinName = value }
    @set:JvmName("textureNamesAssign")
    var textureNames: Array<String> = arrayOf<String>()
    fun setTextureNames(value: Array<String>) { textureNames = value }

    @set:JvmName("facingAssign")
    var facing: Int = 2
        set(value) {
            if (field == value) return
            field = value
            setFlipX(value == 1)
        }
    fun setFacing(value: Int) { facing = value }

    var transformEnabled: Boolean = true

    constructor(landscapeView: LandscapeView, spineObject: SpineObject) : super(landscapeView, spineObject) {
        this.spineObject = spineObject
        this.setInteractive(true)
        toDisposeOnExit = false
    }

    constructor(landscapeView: LandscapeView) : this(landscapeView, SpineObject(landscapeView.renderer, landscapeView.landscape.spineCache))

    val attachments = HashMap<String, Attachment>()
    @set:JvmName("timeScaleAssign")
    var timeScale = 1.0f
    fun setTimeScale(value: Float) { timeScale = value }
    var baseAnimation = "walk"
    @set:JvmName("walkSpeedAssign")
    var walkSpeed = 100.0f
    fun setWalkSpeed(value: Float) { walkSpeed = value }
    @set:JvmName("runSpeedAssign")
    var runSpeed = 200.0f
    fun setRunSpeed(value: Float) { runSpeed = value }
    @set:JvmName("turnSpeedAssign")
    var turnSpeed = 50.0f
    fun setTurnSpeed(value: Float) { turnSpeed = value }
    @set:JvmName("idleSpeedAssign")
    var idleSpeed = 35.0f
    fun setIdleSpeed(value: Float) { idleSpeed = value }
    @set:JvmName("minSpeedAssign")
    var minSpeed = 20.0f
    fun setMinSpeed(value: Float) { minSpeed = value }
    @set:JvmName("creepSpeedAssign")
    var creepSpeed = 20.0f
    fun setCreepSpeed(value: Float) { creepSpeed = value }
    @set:JvmName("movementModeAssign")
    var movementMode: MovementMode = MovementMode.BY_DIRECTION
    fun setMovementMode(value: MovementMode) { movementMode = value }
    @get:JvmName("trackEntriesValue")
    val trackEntries = arrayOf<SpineTrackEntry?>(null, null, null, null, null)
    @get:JvmName("animationNamesValue")
    val animationNames = arrayOf<String>("", "", "", "", "")
    fun getTrackEntries(): Array<SpineTrackEntry?> = trackEntries
    fun trackEntries(): Array<SpineTrackEntry?> = trackEntries
    fun tracks(): Array<SpineTrackEntry?> = trackEntries
    fun getAnimationNames(): Array<String> = animationNames

    /** Frame ranges (first, last) by animation name, used by [getFramePhase]. */
    open val frameRanges: Map<String, Pair<Int, Int>> = emptyMap()

    protected var shortDelay = LongRange(20000L, 30000L)
    private val longDelay = LongRange(20000L, 30000L)

    /** Optional speed override; a NaN result falls back to the built-in speeds. */
    @set:JvmName("progressFunctionAssign")
    var progressFunction: ((String, Float) -> Float)? = null
    fun setProgressFunction(function: (String, Float) -> Float) { progressFunction = function }

    fun getActivity(): String? = activity

    fun setActivity(value: String?) {
        activity = value
    }

    /** The activity and the one pending are dropped (resetActivity), as the scenes name it. */
    fun clearActivity() {
        resetActivity()
    }

    /**
     * The pending activity becomes the activity (enterGoingActivity); nothing when none is pending
     * (the scene wrapper already entered it on arrival, or it is over).
     */
    fun enterGoingActivityIfAny() {
        if (goingActivity != null) enterGoingActivity()
    }

    /** Whether the actor is shown (activated). */
    @get:JvmName("isShownValue")
    val isShown: Boolean
        get() = shown

    fun isShown(): Boolean = shown

    fun getSpine(): SpineObject = spineObject

    companion object

    protected open fun canHandleRequest(request: String): Boolean {
        return false
    }

    /** Runs [block] without dispatching change notifications. */
    private fun runActivityCleanup(block: () -> Unit) {
        // Depth counter rather than a flag, so nested cleanups still suppress notifications until
        // the outermost one ends.
        activityDepth++
        try {
            block()
        } finally {
            activityDepth--
        }
    }

    private fun notifyChanged() {
        if (activityDepth == 0) {
            invalidateSignal.dispatch(this)
        }
    }

    fun resetActivity() {
        if (activity == null && goingActivity == null && !activityFinished) return
        log("resetActivity() for " + name)
        // The three fields are cleared silently and one notification is sent afterwards, instead
        // of up to three.
        runActivityCleanup {
            activity = null
            goingActivity = null
            activityFinished = false
        }
        notifyChanged()
    }

    open fun resetDirectionState() {
        directionState = 0
    }

    fun enterGoingActivity() {
        val act = goingActivity
        if (act == null) throw IllegalStateException("goingActivity is null on enter for " + name)
        // Already entered: returns without clearing goingActivity.
        if (activity == act) return
        log("enterGoingActivity() value=" + goingActivity + " for " + name)
        // activity is assigned first so goingActivity still holds the value; the activity setter
        // then clears goingActivity itself, and the explicit null below is a no-op.
        runActivityCleanup {
            activity = goingActivity
            goingActivity = null
        }
        notifyChanged()
    }

    fun finishActivity() {
        // No-op when there is no current or pending activity, so the finished flag cannot be set
        // on an idle actor.
        if (activity == null && goingActivity == null) return
        activityFinished = true
    }

    private fun forwardContextDelta(event: Event?) {
        val delta = event?.data as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    private fun onSettingsChanged(value: Boolean) {
        updatePivotAttachment()
    }

    fun hasActivity(): Boolean {
        return activity != null || goingActivity != null
    }

    fun isActivityActive(activityId: String): Boolean {
        return (activity == activityId || goingActivity == activityId) && !activityFinished
    }

    /** The actor's name; it must have one. */
    fun requireName(): String = checkNotNull(name)

    open fun getDefaultAnimation(): String {
        return this.baseAnimation
    }

    open fun getEndAnimationName(): String {
        return baseAnimation + "/end"
    }

    open fun getAnimationSpeed(animName: String): Float {
        return 0.0f
    }

    fun activate() {
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        // Post-update listeners from earlier activations are dropped before the animations are
        // reset.
        spineObject.onPostUpdate.removeAll()
        resetAnimations()

        val colorTransform = spineObject.requestColorTransform()
        val landscape = landscapeView.context
        landscape.computeColorTransform(colorTransform, distanceMeters, "ground")
        spineObject.applyColorTransform()
        vx = 0.0f
        isVisible = true
        onPreActivate()
        shown = true
        stopped = false
        updateAnimationFlags()
        updatePivotAttachment()
        onPostActivate()
    }

    protected open fun onPreActivate() {
    }

    protected open fun onPostActivate() {
    }

    open fun deactivate() {
        isVisible = false
        shown = false
        stopped = true
        // NaN pseudo-Z clears the depth used while active.
        setPseudoZ(Float.NaN)
        resetActivity()
    }

    protected open fun onLandscapeInfo(landscapeInfo: LandscapeInfo) {
    }

    override fun doAdded() {
        super.doAdded()
        // Playback follows the actor's own play state once it is added to the stage.
        spineObject.setPlaying(isPlay)
        landscapeView.context.onChange.add(::forwardContextDelta)
        updateColorTransform()
        GameSpeed.showPivots.add(::onSettingsChanged)
    }

    override fun doPlayChange(value: Boolean) {
        // Skips playback changes while the content is not a Spine object.
        if (content !is SpineObject) return
        spineObject.setPlaying(isPlay)
    }

    override fun doRemoved() {
        super.doRemoved()
        // Listeners added in doAdded are removed here.
        landscapeView.context.onChange.remove(::forwardContextDelta)
        GameSpeed.showPivots.remove(::onSettingsChanged)
    }

    protected open fun onReady() {
    }

    protected open fun onReadyDefault() {
        onReady()
    }

    fun advanceDirectionState() {
        directionState = Direction.next(directionState)
    }

    override fun exited() {
        super.exited()
        doExited()
        // Deactivates on exit only when finishOnExit is set.
        if (finishOnExit) {
            deactivate()
        }
    }

    protected open fun onTimeSet(value: Float) {
    }

    open fun onTrackEvent(trackIndex: Int, data: AnimationSettings, entry: SpineTrackEntry?) {
    }

    fun adjustTrackTime(animName: String, track: SpineTrackEntry) {
        when (animName) {
            // When directionState is 1, these animations start at their midpoint instead of their
            // beginning.
            baseAnimation + "/0", baseAnimation + "/from_90" -> if (directionState == 1) {
                track.trackTime = track.trackDuration * 0.5f
            }

            baseAnimation + "/from_45" -> if (directionState == 2) {
                track.trackTime = track.trackDuration * 0.5f
            }
        }
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            // The color transform is refreshed only when becoming visible while on stage, since it
            // is skipped while hidden.
            if (value && stage != null) {
                updateColorTransform()
            }
        }

    fun attachActor(actor: SpineActor, xOffset: Float = 0.0f, yOffset: Float = 0.0f) {
        attachActor(actor, "container", "container", xOffset, yOffset)
    }

    fun attachActor(actor: SpineActor, slotName: String, boneName: String, xOffset: Float = 0.0f, yOffset: Float = 0.0f) {
        val screenScaleValue = screenScale
        val actorScreenScale = actor.screenScale
        // Scale ratio example: child screenScale 0.5 under a parent at 1.0 gives 0.5.
        val sx = actorScreenScale / screenScaleValue
        // The Y scale sign is the product of four signs, so the attached skeleton is mirrored when
        // the parent and child orientations disagree an odd number of times.
        val sy = Direction.sign(facing) * Direction.sign(direction) * Direction.sign(actor.facing) * Direction.sign(actor.direction) * sx
        registerAttachment(slotName, boneName, 0.0f, sy, 0.0f, 0.0f, 0.0f, xOffset, yOffset, 0.0f, true, actor)
        // The attached actor is hidden because its skeleton is drawn through the parent's slot
        // from here on; detachActor shows it again.
        actor.isVisible = false
        actor.parentActor = this
    }

    fun attachActorToSlot(actor: SpineActor, slotName: String, boneName: String) = attachActor(actor, slotName, boneName)

    fun registerAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actor: SpineActor) {
        val attachmentName = actor.name as String
        var attached: SpineObject? = null
        // If the child's texture is not ready yet, the attachment is recorded without its Spine
        // object and applyPendingAttachments attaches it later.
        if (canAttachTexture(actor)) {
            attached = actor.spineObject
            spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, attached)
        }
        attachments[attachmentName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, attached)
    }

    /** [addPendingAttachment] under the scenes' name: the actor named [actorName] goes into [slot]. */
    fun attachSkeletonToSlot(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) =
        addPendingAttachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actorName)

    fun addPendingAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) {
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        applyPendingAttachments()
    }

    private fun canAttachTexture(actor: DisplayObject): Boolean {
        check(actor is SpineActor)
        val spine = actor.spineObject
        val texture = spine.texture
        if (texture != null && texture.isReady()) {
            // A ready texture implies a loaded skeleton; anything else is treated as a broken
            // state.
            check(spine.isLoaded())
            return true
        }
        return false
    }

    private fun updatePivotAttachment() {
        if (spineObject.skeleton.hasSlot("pivot")) {
            // The pivot marker is shown while pivots are enabled globally or the actor is
            // highlighted.
            spineObject.setAttachment("pivot", if (!GameSpeed.showPivots.value && !highlighted) "" else "spot_red")
        }
    }

    fun updateBounds() {
        val bounds = measureBounds()
        val scale = content.scale
        setXLeft(bounds.x * scale * this.scale)
        setWidth(bounds.width * scale * this.scale)
        setHeight(bounds.height * scale * this.scale)
        // The hit rectangle uses only the content scale, while position and size above also apply
        // the actor's own scale.
        hitRect = Rectangle(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale)
    }

    open fun measureBounds(): Rectangle {
        val result: Rectangle
        val animationName = pendingAnimation
        if (animationName != null) {
            // A pending animation is posed at time zero only to measure it, then the state is
            // reset to the setup pose so the measurement leaves no animation behind.
            spineObject.state.setAnimation(0, animationName, true)
            spineObject.update(0.0f)
            result = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0.0f)
            spineObject.skeleton.setToSetupPose()
        } else {
            result = spineObject.getBounds(1)
        }
        return result
    }

    val hasParentActor: Boolean
        get() = parentActor != null

    fun hasAttachment(actor: SpineActor): Boolean {
        return this.attachments[actor.name] != null
    }

    fun removeFromParentSlot() {
        parentActor?.detachActor(this)
    }

    fun detachActor(actor: SpineActor) {
        checkNotNull(actor.parentActor)
        val actorName = actor.name as String
        removeSkeletonFromSlot(actorName)
        actor.isVisible = true
        actor.parentActor = null
    }

    fun removeSkeletonFromSlot(actorName: String) {
        // Throws when no attachment is registered under this name.
        val attachment = checkNotNull(attachments.remove(actorName))
        spineObject.removeSkeletonFromSlot(attachment.slot)
    }

    fun applyPendingAttachments() {
        for (entry in attachments.entries) {
            // Entries that already have a skeleton are skipped, so repeated calls attach each
            // child at most once.
            if (entry.value.spineObject != null) continue
            // Children are looked up among this actor's siblings by name hash, so the parent must
            // be a DisplayObjectContainer.
            val parent = this.parent as DisplayObjectContainer
            val name = entry.key
            val nameHash = NameHash.of(name)
            var child: DisplayObject? = null
            val iterator = parent.children.iterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                if (candidate.nameHash == nameHash) {
                    child = candidate
                    break
                }
            }
            if (child == null) continue
            if (!canAttachTexture(child)) continue
            val spine = (child as SpineActor).spineObject
            val attachment = entry.value
            spineObject.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.mass, attachment.scale, attachment.angBias, attachment.sx, attachment.sy, attachment.x, attachment.y, attachment.mixDuration, attachment.discardSlot, spine)
            attachment.spineObject = spine
        }
    }

    /** The entry playing on each track, by track index. */
    fun getCurrentTrackEntries(): Array<SpineTrackEntry?> = trackEntries

    /** Shows [name] on track 0 at once, from its start. */
    fun setAnimation(name: String) = setAnimationFrame(name)

    fun setAnimationFrame(name: String, frame: Int = 0) {
        val trackEntry = spineObject.setAnimation(0, name, false)
        animationNames[0] = name
        trackEntries[0] = trackEntry
        spineObject.update(0.0f)
        // The track is stopped, so the pose stays on the chosen frame instead of playing on.
        trackEntry.stop()
        if (frame != 0) {
            // Frames are converted at 30 fps: frame 45 becomes 1.5 s.
            val time = frame / 30.0f
            trackEntry.trackTime = time
        }
    }

    fun getFirstTrackEntry(): SpineTrackEntry {
        return checkNotNull(trackEntries[0])
    }

    /**
     * Returns 0 when the current animation has no frame range, 2 when its current frame
     * lies within the range (shifted by [timeOffset]), 1 otherwise.
     */
    open fun getFramePhase(): Int {
        val animationName = animationNames[0]
        val range = frameRanges[animationName] ?: return 0
        val entry = getFirstTrackEntry()
        val trackDuration = entry.trackDuration
        // Track time keeps growing across loops; the modulo maps it into the current loop before
        // converting to a frame.
        val time = entry.trackTime % trackDuration
        val frame = (time * 30.0f).toInt()
        // Frame count includes both ends: a 2.0 s track at 30 fps gives floor(60) + 1 = 61 frames.
        val frameCount = floor(trackDuration * 30.0f).roundToInt() + 1
        // Both ends are shifted by timeOffset and wrapped into the frame count, so an offset can
        // push the range across the loop point.
        val start = (range.first + timeOffset) % frameCount
        val end = (range.second + timeOffset) % frameCount
        // Wrap-around range: when start >= end the range crosses the loop point, so frames after
        // start or before end count. Example: 60 frames, range (50, 70) with offset 0 gives start
        // 50, end 10; frames 55 and 5 are in range, 30 is not.
        val inRange = if (start < end) frame in start..end else end > frame || frame > start
        return if (inRange) 2 else 1
    }

    fun getBonePosition(name: String): Vector2 {
        val position = getScaledBonePosition(name)
        val x = position.coords[0] * Direction.sign(direction)
        position.coords[0] = x
        return position
    }

    fun getScaledBonePosition(name: String): Vector2 {
        return spineObject.getBonePosition(name).times(scale)
    }

    fun getBoneWorldPosition(name: String): Vector2 {
        return getBonePosition(name).plus(worldPositionXY)
    }

    fun updateAnimationFlags() {
        turnAvailable = spineObject.state.hasAnimation("walk/turn") || spineObject.state.hasAnimation("walk/0_to_45")
        // Turn support is detected from animation names in the loaded skeleton, so this must run
        // after loading.
        halfTurnAvailable = spineObject.state.hasAnimation("walk/45") || spineObject.state.hasAnimation("walk/from_45")
    }

    /** [loadAndRun] under the name the staged shots use. */
    fun onLoad(callback: (SpineActor) -> Unit) = loadAndRun(callback)

    fun loadAndRun(callback: ((SpineActor) -> Unit)?): Task? {
        if (spineObject.isLoaded()) {
            callback?.invoke(this)
            return null
        }
        // Already loaded: the callback runs at once and no task is returned.
        return startLoadTask {
            finishLoad(callback)
        }
    }

    fun resetAnimations() {
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0.0f)
        spineObject.skeleton.setToSetupPose()
        animationNames.fill("")
        trackEntries.fill(null)
        if (GameSpeed.debug) {
            if (loggingEnabled) {
                log("===  " + name + ": clear all tracks")
            }
        }
    }

    open fun updateColorTransform() {
        if (!transformEnabled) return
        // Distance in meters, used for distance-dependent coloring.
        val distance = worldZ / landscapeView.camera.pixelsPerMeter
        val colorTransform: FloatArray = content.requestColorTransform()
        if (lit) {
            val baseTransform = createColorTransform()
            context.computeColorTransform(baseTransform, distance, "light")
            // In lit mode the target is first set to a white tint and then multiplied by the
            // "light" transform.
            setColorTransformTint(colorTransform, 0xFFFFFF)
            multiplyColorTransforms(colorTransform, baseTransform, colorTransform)
        } else {
            landscapeView.context.computeColorTransform(colorTransform, distance)
        }
        content.applyColorTransform()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        updateSide()
        // Those waiting for the actor to be idle run in turn while it stays idle (see whenIdle).
        while (idleCallbacks.isNotEmpty() && isIdle() && held == 0) {
            idleCallbacks.removeAt(0)()
        }
        val timer = pendingTimer
        if (timer != null && timer.isExpired()) {
            pendingTimer = null
            // A pending release suppresses the timer and does not re-arm it; releaseAfterFinish
            // creates a new one.
            if (releasePending) return
            // Held for a scene of two (whenIdle), it starts nothing of its own: the countdown restarts.
            if (held > 0) return createPendingTimer()
            if (activity == null && script == null) {
                loadAndRun {
                    onTimeSet(timer.duration / 1000.0f)
                }
            } else {
                // Busy with an activity or a script: the countdown is simply restarted instead of
                // firing.
                createPendingTimer()
            }
        }
    }

    fun createPendingTimer() {
        // A disposed actor never gets a new timer.
        if (isDisposed()) return
        // Context mode 4 picks longDelay; otherwise shortDelay. Both currently span 20 to 30 s.
        val range = if (landscape.context.mode == 4) longDelay else shortDelay
        pendingTimer = Clock.Countdown(Random.nextLong(range))
    }

    override fun doDispose() {
        super.doDispose()
        loadTask?.cancel()
        loadTask = null
    }

    /** Runs [block] once the loaded skeleton is copied in, which the load posts when its task ends. */
    private fun afterLoad(task: Task, block: () -> Unit) {
        if (spineObject.isLoaded()) block() else if (task.isSuccess) landscape.threadController.post { afterLoad(task, block) }
    }

    private fun startLoadTask(block: () -> Unit): Task {
        // Loading must start on the renderer thread, because loadTask is read and written here
        // without locking.
        landscape.renderer.threadController.checkThread()
        val task = loadTask
        // A second request reuses the running task and queues the block, so only one load runs per
        // actor.
        if (task != null) {
            if (task.isFinished) {
                afterLoad(task, block)
            } else {
                task.onFinishSignal.add { afterLoad(task, block) }
            }
            return task
        }
        val path = landscape.resourcePath + "/" + assetName + ".zip"
        val isAsset = path.startsWith("assets://")
        val newTask: Task = if (isAsset) {
            SpineLoadTask(landscape.renderer, landscape.spineCache, path, skinName, textureNames)
        } else {
            SpineDownloadForLandscapeTask(landscape, skinName, textureNames, path, 0)
        }
        newTask.onFinishCallbackFun = {
            if (!newTask.isCancelled && newTask.isSuccess) {
                val loaded = if (isAsset) {
                    (newTask as SpineLoadTask).obj
                } else {
                    (newTask as SpineDownloadForLandscapeTask).obj
                }
                if (loaded != null) {
                    // The loaded skeleton is copied in on the landscape thread, then bounds are
                    // measured before the caller's block runs.
                    landscape.threadController.post {
                        spineObject.copyFrom(loaded)
                        spineObject.setScale(1.0001f)
                        spineObject.setPlaying(true)
                        updateBounds()
                        block()
                    }
                }
            }
        }
        newTask.start()
        loadTask = newTask
        return newTask
    }

    private fun finishLoad(callback: ((SpineActor) -> Unit)?) {
        if (isDisposed()) return
        // The one-time setup runs only on the first finished load; later calls just invoke the
        // callback.
        if (!isLoaded) {
            onLandscapeInfo(landscape.info)
            setTicker(landscape.renderer.ticker)
            // A freshly loaded actor stays hidden until activate makes it visible.
            isVisible = false
            isLoaded = true
            onReadyDefault()
            changeSignal.dispatch(this)
        }
        callback?.invoke(this)
    }

    fun runActivityScript(activityId: String, script: Script) {
        if (activity != activityId) {
            goingActivity = activityId
        }
        runScript(script) {
            resetActivity()
        }
    }

    fun runScriptLoaded(script: Script, callback: ((Script) -> Unit)? = null) {
        scriptsLoading++
        // The actor is going to the script's interaction from the moment it is asked, so a partner
        // that starts first sees it on its way.
        if (!spineObject.isLoaded()) (script as? village.ScriptSpineActor)?.pendingActivity?.let { applyActivity(it) }
        loadAndRun {
            scriptsLoading--
            runScriptIfAlive(script, callback)
        }
    }

    private fun runScriptIfAlive(script: Script, callback: ((Script) -> Unit)?) {
        if (isDisposed()) return
        runScript(script, callback)
    }

    fun getCurrentProgress(): Float {
        val current = spineObject.state.getCurrent(0)
        if (current == null) return 0.0f
        val animationId = current.animationName ?: return 0.0f
        val progress = current.trackTime / current.trackDuration
        return computeSpeed(animationId, progress)
    }

    protected open fun computeSpeed(animationId: String, progress: Float): Float {
        // A non-NaN result from progressFunction overrides all built-in speeds.
        progressFunction?.invoke(animationId, progress)?.let {
            if (!it.isNaN()) return it
        }
        val animationBase = baseAnimation
        if (animationId.endsWith("/turn")) return 0.0f
        // Ending and stopping animations report zero speed.
        if (listOf(animationBase + "/end", animationBase + "/finish", animationBase + "/stop", "rotation/0").contains(animationId)) {
            return 0.0f
        }
        return if (!animationId.startsWith("walk") && animationId != getDefaultAnimation()) {
            if (animationId.startsWith("run")) return runSpeed
            if (!listOf("rotation/45", "rotation/from_45").contains(animationId)) return 0.0f
            // Rotation speed is 0 at the middle of the animation and 1 at either end: progress
            // 0.25 gives 0.5.
            abs(progress - 0.5f) * 2.0f
        } else {
            walkSpeed * timeScale
        }
    }

    fun stopActivity() {
        val script = script
        script?.cancel()
        deactivate()
    }

    fun playActivity(activityId: String): Boolean {
        val accepted = canHandleRequest(activityId)
        // An accepted request must leave the activity active; otherwise this throws.
        check(!accepted || isActivityActive(activityId))
        return accepted
    }

    fun requestRelease(releaseCallback: () -> Unit) {
        // Only one release may be pending at a time.
        check(!releasePending)
        this.releaseCallback = releaseCallback
        releasePending = true
    }

    fun releaseAfterFinish() {
        check(releasePending)
        releasePending = false
        val callback = releaseCallback
        callback?.invoke()
        releaseCallback = null
        // The idle timer is re-armed only when no script is running.
        if (script == null) {
            createPendingTimer()
        }
    }

    /** Called from [exited], before the actor may be deactivated. */
    protected open fun doExited() {
    }

    /** Stops what the actor shows for its last script; subclasses call it when they leave. */
    protected open fun onStop() {
    }

    /** Recomputes which foot leads from the current main animation, once per tick. */
    protected open fun updateSide() {
    }

    /** How many facing directions the actor's animations cover. */
    open fun getDirectionCount(): Int = 2

    /** Back to the actor's own look after a script changed it: no activity, its own skin, its lighting. */
    fun resetAppearance() {
        resetActivity()
        spineObject.skeleton.setSkin(skinName)
        spineObject.skeleton.setToSetupPose()
        updateColorTransform()
    }

    // What the kernel's scripts and commands call on their actor (ScriptSpineActor, app.command).

    /** Length of one step on the ground, in world units. */
    var stepLength = 40f

    /** Speed of the walk clips on track 0 (AnimTrackPlayer asks ScriptSpineActor.getAnimationSpeed). */
    var walkAnimationScale = 1f

    /** Whether a script on this actor finishes when its sub-script does (not cancelled). */
    var isAutoFinish = false

    /** Whether the scripts log their steps for this actor. */
    val isDebugEnabled: Boolean
        get() = loggingEnabled

    /** The point the actor is heading for; null for none. */
    var moveTarget: geom.Point? = null
        private set

    fun setTarget(target: geom.Point?) {
        moveTarget = target
    }

    /** Stops the actor's own horizontal motion. */
    fun halt() {
        vx = 0.0f
    }

    /** The speed the actor's clips play at. */
    fun setAnimationSpeed(speed: Float) {
        timeScale = speed
    }

    /** The locomotion set of a mode other than walk and run (SetModeCommand), e.g. "swim". */
    fun setMode(mode: String) {
        baseAnimation = mode
    }

    /** The clip that follows the end of a walk. */
    fun nextAnimation(): String = getEndAnimationName()

    /** A script starts this actor going to [activityId] unless it is in it already. */
    fun applyActivity(activityId: String) {
        if (activity != activityId) {
            goingActivity = activityId
        }
    }

    fun applySkin(name: String) {
        spineObject.skeleton.setSkin(name)
    }

    /** Called by the running script before its frame. */
    open fun updateBefore() {
    }

    /** Called by the running script after its frame. */
    open fun updateAfter() {
    }

    /** Told by its own script that it has finished ([cancelled] when it was cancelled). */
    open fun onScriptFinish(cancelled: Boolean) {
    }

    // What the arena and the scenes call on every actor (joined to the members above that do it).

    private val idleCallbacks = ArrayList<() -> Unit>()

    /**
     * Idle: no activity and no script (the same test as the idle timer in [tick]), nor a script
     * waiting for the skeleton's load to start (playScript).
     */
    open fun isIdle(): Boolean = activity == null && script == null && scriptsLoading == 0

    /** Scripts asked to run once the skeleton is loaded (runScriptLoaded) that have not started yet. */
    private var scriptsLoading = 0

    /**
     * Held for a scene of two: a callback of its whenIdle asked the partner's, which has not run yet
     * (the arena's nested whenIdle: both free at once). Its idle life starts nothing meanwhile, and
     * those waiting for it wait on.
     */
    var held = 0
        private set

    /**
     * Runs [callback] now if the actor is idle, else when it next becomes idle (after those already
     * waiting); an actor not loaded yet loads first.
     */
    fun whenIdle(callback: () -> Unit) {
        // Asked in another actor's idle callback, that actor is held until this one runs.
        val partner = asking?.takeIf { it !== this }?.also { it.held++ }
        val run = {
            partner?.let { it.held-- }
            // The held partner was given a job meanwhile (a typed command): both are free at once only once it is done.
            if (partner != null && !partner.isIdle()) partner.whenIdle { whenIdle(callback) }
            else { val outer = asking; asking = this; callback(); asking = outer }
        }
        // An actor not loaded yet is free only once loaded: the job it is asked for starts then.
        if (!spineObject.isLoaded()) {
            loadAndRun { whenIdle(run) }
            return
        }
        if (idleCallbacks.isEmpty() && isIdle() && held == 0) run() else idleCallbacks.add(run)
    }

    /**
     * Back to the setup pose with no animation playing. The activity and the script stay: a scene's
     * body resets its own actor as it starts (SwingScene, GrandmaKnit), and the arena still cancels
     * the cat's script and leaves its interaction after resetting it (startGrandmaCatPlay).
     */
    open fun reset() {
        resetAnimations()
    }

    /** The actor is going to the interaction [name] (its pending activity, see [applyActivity]). */
    fun enterInteraction(name: String) = applyActivity(name)

    fun leaveInteraction() = resetActivity()

    fun isInInteraction(name: String): Boolean = isActivityActive(name)

    /** Runs [script] once the skeleton is loaded. */
    fun playScript(script: Script) = runScriptLoaded(script)

    fun cancelScript() {
        script?.cancel()
    }

    /** Seen where it stands: the scenes read its view position (x, y) for their projections. */
    override fun onWorldPositionChange() {
        applyWorldPosition()
    }

    /** Shows the actor where its world position is seen: view x and y through the view's projector. */
    fun applyWorldPosition() {
        val projector = landscapeView.worldProjector
        x = projector.projectX(worldX, worldZ)
        y = projector.projectY(worldY, worldZ)
    }

    /** The line tracing the actor's path, while the arena shows it (VillageArena.setActorTrace). */
    var trail: TrailLine? = null

    /**
     * The world x just off the view on each side at the actor's depth: [WorldXRange.start] on the side
     * it faces (where it leaves the view), [WorldXRange.end] behind it (where it comes in from).
     */
    fun getViewportWorldXRange(): WorldXRange =
        WorldXRange(getOffViewportWorldX(direction), getOffViewportWorldX(Direction.opposite(direction)))

    data class WorldXRange(val start: Float, val end: Float)

    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var spineObject: SpineObject?
    )

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    enum class MovementMode {
        BY_DIRECTION,
        BY_ANIMATION
    }
}

/** The actor whose idle callback runs now (SpineActor.whenIdle). */
private var asking: SpineActor? = null
