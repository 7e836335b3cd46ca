/*
 * Drives a Spine-animated walking human whose head turns and held items are layered over the walk
 * clip on track 0. When a new clip starts on track 0, onTrackEvent sets up footstep sounds and
 * starts child clips on tracks 1 and 2, either at once or deferred. When the walk base changes, it
 * also starts a head-turn chain chosen by headMode. Head turns run on track 3 as chains that
 * re-queue themselves on completion, and on track 4, where updateHeadLook aims at lookActor and
 * blends by the turn amount. attachItemToHand records which hand holds something in sideActive,
 * removeItem clears every slot, and updateSide derives the step side that getEndAnimationName
 * reads.
 */
package human

import app.cats.DualScriptBehavior
import head.HeadNames
import landscape.LandscapeView
import geom.Point
import core.Debug
import time.Clock
import util.directionSign
import util.oppositeDirection
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationSettings
import spine.actor.SpineActor
import human.AnimCommands as ScriptHuman
import village.VillageArena as Village
import village.VillageLandscape
import audio.SoundManager
import audio.SoundHandle
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Subclasses supply getHeadState and getVariantData; the init block below fixes turn, walk, run
 * and minimum speeds and makes movement follow the animation.
 */
abstract class HeadTurnHuman(landscapeView: LandscapeView) : SpineActor(landscapeView) {
    /**
     * In onTrackEvent, RANDOM starts playHeadAnimation and RANDOM_FORWARD starts playWalkTurn,
     * while NONE and TARGET start nothing there; updateHeadLook aims at lookActor whatever the
     * mode is.
     */
    enum class HeadMode {
        NONE,
        RANDOM,         // random head turns on the head tracks
        RANDOM_FORWARD, // random turns starting from the forward head pose
        TARGET
    }

    abstract fun getHeadState(): ScriptHuman.HeadState
    abstract fun getVariantData(key: Int): Pair<String, String>?

    companion object {
        // Eight steps going counter-clockwise from +x in 45° increments, in the order
        // directionIndex returns; diagonals are not normalized and have length √2.
        val DIRECTIONS = arrayOf(
            Point(1f, 0f), Point(1f, 1f), Point(0f, 1f), Point(-1f, 1f),
            Point(-1f, 0f), Point(-1f, -1f), Point(0f, -1f), Point(1f, -1f)
        )
        // One speed per entry of DIRECTIONS, all 50.
        val speeds = arrayOf(50f, 50f, 50f, 50f, 50f, 50f, 50f, 50f)

        fun getDirections(): Array<Point> = DIRECTIONS

        @JvmName("speedsArray")
        fun getSpeeds(): Array<Float> = speeds

        val WALK_TRACKS = listOf(
            "walk/0_to_45", "walk/0_to_from_45",
            "walk/0_to_90", "walk/0_to_from_90",
            "walk/45_to_0", "walk/45_to_90", "walk/90_to_0",
            "walk/90_to_45", "walk/from_45_to_0",
            "walk/from_45_to_from_90", "walk/from_90_to_0",
            "walk/from_90_to_from_45"
        )

        // Holds 24 names: every WALK_TRACKS name with _left, followed by every name with _right.
        val WALK_SIDE_TRACKS = WALK_TRACKS.map { "${it}_left" } + WALK_TRACKS.map { "${it}_right" }

        // Indexes 0 and 4 are the +x and -x entries of DIRECTIONS.
        fun isCardinal(i: Int) = i == 0 || i == 4

        // Takes degrees rather than an index and matches only exactly 0 or 180.
        fun isAxisAligned(i: Int) = i == 0 || i == 180

        // Shifting by half a 45° sector centres each index on its direction, and +360 keeps the
        // dividend non-negative for degrees down to -382; for example, 100 gives 122.5/360*8 =
        // 2.72, so 2, and -30 gives 352.5, so 7.
        fun directionIndex(degrees: Int): Int =
            (((degrees + 22.5f + 360f) % 360f) / 360f * 8).toInt()

        // In each pair, element 0 is the left variant and element 1 the right; updateSide compares
        // the track 0 clip against these.
        val PAIR_0_TO_45 = arrayListOf("walk/0_to_45_left", "walk/0_to_45_right")
        val PAIR_0_TO_FROM_45 = arrayListOf("walk/0_to_from_45_left", "walk/0_to_from_45_right")
        val PAIR_0_TO_90 = arrayListOf("walk/0_to_90_left", "walk/0_to_90_right")
        val PAIR_0_TO_FROM_90 = arrayListOf("walk/0_to_from_90_left", "walk/0_to_from_90_right")
        private val PAIR_45_TO_0 = arrayListOf("walk/45_to_0_left", "walk/45_to_0_right")
        private val PAIR_45_TO_90 = arrayListOf("walk/45_to_90_left", "walk/45_to_90_right")
        private val PAIR_90_TO_0 = arrayListOf("walk/90_to_0_left", "walk/90_to_0_right")
        private val PAIR_90_TO_45 = arrayListOf("walk/90_to_45_left", "walk/90_to_45_right")
        private val PAIR_FROM_45_TO_0 = arrayListOf("walk/from_45_to_0_left", "walk/from_45_to_0_right")
        val PAIR_FROM_45_TO_FROM_90 = arrayListOf("walk/from_45_to_from_90_left", "walk/from_45_to_from_90_right")
        private val PAIR_FROM_90_TO_0 = arrayListOf("walk/from_90_to_0_left", "walk/from_90_to_0_right")
        private val PAIR_FROM_90_TO_FROM_45 = arrayListOf("walk/from_90_to_from_45_left", "walk/from_90_to_from_45_right")

        // Reacts only to an EVENT named "step" and picks footsteps1.ogg to footsteps7.ogg, because
        // nextInt(7) gives 0..6 and 1 is added.
        private fun playFootstep(human: HeadTurnHuman, script: ScriptHuman, state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String) {
            if (eventType == SpineTrackEntry.EVENT && eventName == "step") {
                val soundNum = human.randomizer.nextInt(7) + 1
                val sound = script.soundManager.createSound("footsteps$soundNum.ogg")
                script.soundManager.playSound(sound)
            }
        }

        // On the START event of the track 0 clip, queues the child clip on track index+1, copied
        // from the parent settings with the name replaced, NaN mix and non-additive.
        private fun queueAnimationOnTrack(script: ScriptHuman, index: Int, data: AnimationSettings, animName: String, state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String) {
            if (eventType == SpineTrackEntry.START) {
                script.getAnimationQueue().add(index + 1, data.copy(name = animName, mixDuration = Float.NaN, additive = false))
            }
        }

        // Seeded from Clock time; because randomizer is lazy, the seed is read on first use.
        private fun createRandomizer(): Random = Random(Clock.getTime())
    }

    /**
     * The first access casts landscape to VillageLandscape, so it throws there if the landscape is
     * of another type.
     */
    val village: Village by lazy { villageLandscape.getVillage() }

    var ready: Boolean = true
        private set

    fun isReady(): Boolean = ready

    private val randomizer: Random by lazy { createRandomizer() }

    /**
     * Element 0 is the left hand and 1 the right; attachItemToHand sets them and removeItem clears
     * both.
     */
    var sideActive = arrayOf(false, false)
        private set

    /**
     * Maps a skeleton name to the facing that setSkeleton passes to setFacing; a missing name
     * gives 1.
     */
    protected var skeletonLayers = emptyMap<String, Int>()

    /**
     * Mix duration of the empty animation that playHeadAnimation puts on track 3 before each turn.
     */
    var blendTime = 0.3f
        private set

    var headMode = HeadMode.RANDOM
        private set

    /**
     * Served as frameRanges; each steady walk base maps to the same range, 15 to 30.
     */
    private val variantMap = mapOf(
        "walk/0" to (15 to 30),
        "walk/45" to (15 to 30),
        "walk/from_45" to (15 to 30),
        "walk/90" to (15 to 30),
        "walk/from_90" to (15 to 30)
    )

    /**
     * Reported as the direction count, matching the eight entries of DIRECTIONS.
     */
    private val cycleLength = 8

    /**
     * Holds the last attach mode, except that a mode 0 attach while both hands hold something
     * stores 2.
     */
    var attachMode = 0
        private set
    var isPaused = false
    private var slotName: String? = null
    private var boneName: String? = null
    var skin: String? = null
        private set
    private var skeleton: String? = null
    var lookTarget: DualScriptBehavior? = null
    /**
     * Decremented by updateHeadLook. It starts at 0, so the first updateHeadLook call made before
     * any setHeadVariation switches to RANDOM and starts a head turn.
     */
    private var countdown = 0
    @get:JvmName("lookActorValue")
    var lookActor: Actor? = null

    /**
     * 0, 1 or 2 as written by updateSide and read by getEndAnimationName.
     */
    private var side = 0

    fun getLookActor(): Actor? = lookActor

    // The names this class reads the SpineActor state by.
    private fun getSkinOrWalk(): Array<String> = animationNames
    private fun getWalkGroup(): String = baseAnimation
    private fun getGraphicsTracks(): Array<SpineTrackEntry?> = trackEntries
    private fun getMainTrackEntry(): SpineTrackEntry = getFirstTrackEntry()
    private fun getCurrentScript() = script
    private fun isLogEnabled(): Boolean = loggingEnabled
    private fun getAttachedItems() = attachments

    /** The side (0 none, 1 left, 2 right) the walk cycle is on; see [updateSide]. */
    fun getSide(): Int = side

    fun setSide(value: Int) {
        side = value
    }

    /** Items in the hands or a turn clip allow a flip clip. */
    private fun hasAttachmentsOrTurn(): Boolean = attachments.isNotEmpty() || turnAvailable

    /**
     * resetAnimations runs before updateAnimationFlags so that the flags are computed from the
     * freshly loaded clips.
     */
    private fun reloadAnimations() {
        resetAnimations()
        updateAnimationFlags()
    }

    /** [attachItemToHand] under its callers' name. */
    fun addItem(hand: Int, mode: Int, itemName: String, actor: Actor?, x: Float, y: Float) =
        attachItemToHand(hand, mode, itemName, actor, x, y)

    /** [attachItemToHand] under the scenes' names. */
    fun attachItemToHand2(
        slotHand: Int, slotZ: Int, item: String, pictureName: Actor?, centerX: Float, centerY: Float,
        dstPos: Point = Point(0f), startOffset: Point = Point(0f), extraAngle: Float = 0f, rotation: Float = 0f
    ) = attachItemToHand(slotHand, slotZ, item, pictureName, centerX, centerY, dstPos, startOffset, extraAngle, rotation)

    fun attachItem(
        hand: Int, mode: Int, itemName: String, actor: Actor?, x: Float, y: Float,
        offset: Point = Point(0f), startOffset: Point = Point(0f), extraAngle: Float = 0f, rotation: Float = 0f
    ) = attachItemToHand(hand, mode, itemName, actor, x, y, offset, startOffset, extraAngle, rotation)

    /** [removeItem] under the scenes' name. */
    fun detachItem(itemName: String) = removeItem(itemName)

    /**
     * Same as detachItem; both clear every hand slot, not just this item.
     */
    fun removeProp(itemName: String) = removeItem(itemName)

    /** [attachItemToHand] under the name of the scenes that hand him a prop (the mushroom basket). */
    fun attachProp(
        hand: Int, mode: Int, itemName: String, actor: Actor?, x: Float, y: Float,
        offset: Point = Point(0f), startOffset: Point = Point(0f), extraAngle: Float = 0f, rotation: Float = 0f
    ) = attachItemToHand(hand, mode, itemName, actor, x, y, offset, startOffset, extraAngle, rotation)

    /** Set by a scene whose walks he makes with something carried in a hand (the mushroom basket). */
    var carryFlag = false
        private set

    fun setCarrying(value: Boolean) {
        carryFlag = value
    }

    /** An item is in a hand. */
    fun hasItem(): Boolean = hasActiveSide()

    /** Head turning holds while an item is put in a hand ([isPaused]). */
    @JvmName("setPausedValue")
    fun setPaused(value: Boolean) {
        isPaused = value
    }

    /** Set by a scene that keeps him at one job (the mowing). */
    var busyFlag: Boolean = false
        private set

    fun setBusy(value: Boolean) {
        busyFlag = value
    }

    fun isBusy(): Boolean = busyFlag

    /**
     * MovementMode.BY_ANIMATION makes position follow the clips; scaledAnimDuration relies on this
     * when it turns clip length into distance.
     */
    init {
        setTurnSpeed(50f)
        setWalkSpeed(2.2f)
        setRunSpeed(5f)
        setMovementMode(SpineActor.MovementMode.BY_ANIMATION)
        setMinSpeed(10f)
    }

    /**
     * Returns the head animation track prefix corresponding to a spine animation.
     */
    private fun headTrackFor(prefix: String): String? = when {
        // Matching is exact. Transition clips map to the head track of the pose they end in, so
        // walk/0_to_45 uses the 45 track. Any name not listed returns null, and callers then fall
        // back to tracks/head2/0/.
        prefix == "walk/0"         -> "tracks/head2/0/"
        prefix == "walk/45"        -> "tracks/head2/45/"
        prefix == "walk/90"        -> "tracks/head2/90/"
        prefix == "walk/from_45"   -> "tracks/head2/from_45/"
        prefix == "walk/from_90"   -> "tracks/head2/from_90/"
        prefix == "home_in/scene"  -> "tracks/head2/0/"
        prefix == "home_in/direct" -> "tracks/head2/0/"
        prefix == "walk/0_to_45"   -> "tracks/head2/45/"
        prefix == "walk/45_to_90"  -> "tracks/head2/90/"
        prefix == "walk/90_to_90"  -> "tracks/head2/45/"
        else                       -> null               // let caller pick a default
    }

    /**
     * Plays a random head turn animation on track 3 and chains the next one on completion.
     * [selectWithRandom] is true for the first turn (played at once), false for the chained ones (queued).
     */
    private fun playHeadAnimation(selectWithRandom: Boolean) {
        // Nothing is queued unless the script is an AnimCommands that reports ready; an early
        // return here also ends any running chain.
        val script = getCurrentScript() as? ScriptHuman ?: return
        if (!script.ready) return

        // The head track follows the current track 0 clip, and the side is picked with the default
        // Random rather than the seeded randomizer.
        val track = headTrackFor(getSkinOrWalk()[0]) ?: "tracks/head2/0/"
        val trackName = track + listOf("head_left", "head_right").random(Random)

        // An empty animation mixed over blendTime is queued first, delayed by the current track 3
        // clip's short name. The turn queued after it re-calls playHeadAnimation(false) on
        // completion, so the chain runs until add returns null or a clip is missing.
        if (script.getSpineObject().state.hasAnimation(trackName)) {
            val currentHead = getSkinOrWalk()[3].substringAfterLast('/')
            script.getSpineObject().state.addEmptyAnimation(3, blendTime, script.getAnimationDelay(currentHead))
            val entry = script.getAnimationQueue().add(
                3,
                AnimationSettings(trackName, false, !selectWithRandom, false, script.getAnimationDelay("head"), Float.NaN, additive = false)
            ) ?: return
            entry.runOnComplete {
                onHeadAnimationDone(this)
            }
        } else {
            // A missing clip under the default track is skipped without logging, while any other
            // track logs it. Track 3 then only gets a short delay, and because no completion
            // callback is set, the chain stops.
            if (track != "tracks/head2/0/" && !getSpineObject().state.hasAnimation(trackName)) {
                severe("=== $name: Head animation not found: $trackName")
            }
            script.getAnimationQueue().addDelay(3, 0.08f)
        }
        // Track 4 gets a short delay on every call, whichever branch ran.
        script.getAnimationQueue().addDelay(4, 0.08f)
    }

    /**
     * Chained turns pass false, so they are queued behind the current one rather than played at
     * once.
     */
    private fun onHeadAnimationDone(human: HeadTurnHuman) {
        // schedule another head turn
        human.playHeadAnimation(false)
    }

    /**
     * Treats the head poses as a chain names[0], names[1], names[2], names[3]. It first walks the
     * head back to names[1] one pose at a time, then turns to a random pose, and the last step's
     * completion starts the next round.
     */
    private fun playWalkTurn() {
        val script = getCurrentScript() as? ScriptHuman ?: return
        if (!script.ready) return

        val headNames = HeadNames
        val name1 = headNames.names[1]

        // nextInt(3) maps 0 to names[0], 1 to names[2] and 2 to names[3]. names[1] is never chosen
        // because the head has just returned there.
        val name2 = when (randomizer.nextInt(3)) {
            0 -> headNames.names[0]
            1 -> headNames.names[2]
            else -> headNames.names[3]
        }

        // Return from the current head pose to name1
        val currentHead = getSkinOrWalk()[3]
        // Only the first return step carries a delay; the following steps use 0 so that they play
        // back to back. When the current pose is names[1] or anything unlisted, nothing is queued
        // here.
        if (currentHead == headNames.names[0]) {
            script.getAnimationQueue().add(3, AnimationSettings(name1, false, true, false, script.getAnimationDelay(currentHead), Float.NaN, additive = false))
        } else if (currentHead == headNames.names[2]) {
            script.getAnimationQueue().add(3, AnimationSettings(currentHead, false, true, true, script.getAnimationDelay(currentHead), Float.NaN, additive = false))
            script.getAnimationQueue().add(3, AnimationSettings(name1, false, true, false, 0f, Float.NaN, additive = false))
        } else if (currentHead == headNames.names[3]) {
            script.getAnimationQueue().add(3, AnimationSettings(currentHead, false, true, true, script.getAnimationDelay(currentHead), Float.NaN, additive = false))
            script.getAnimationQueue().add(3, AnimationSettings(headNames.names[2], false, true, true, 0f, Float.NaN, additive = false))
            script.getAnimationQueue().add(3, AnimationSettings(name1, false, true, false, 0f, Float.NaN, additive = false))
        }

        // Then turn to the randomly chosen pose
        val track: SpineTrackEntry? = if (name2 == headNames.names[0]) {
            script.getAnimationQueue().add(3, AnimationSettings(name2, false, true, false, script.getAnimationDelay(name1), Float.NaN, additive = false))
        } else if (name2 == headNames.names[2]) {
            script.getAnimationQueue().add(3, AnimationSettings(name2, false, true, false, script.getAnimationDelay(name1), Float.NaN, additive = false))
        } else if (name2 == headNames.names[3]) {
            // names[3] is reached through names[2], matching the return path above.
            script.getAnimationQueue().add(3, AnimationSettings(headNames.names[2], false, true, false, script.getAnimationDelay(name1), Float.NaN, additive = false))
            script.getAnimationQueue().add(3, AnimationSettings(name2, false, true, false, 0f, Float.NaN, additive = false))
        } else {
            null
        }

        // The completion callback goes on the last queued step; if add returned null, checkNotNull
        // throws IllegalStateException with name2 in the message.
        checkNotNull(track) { "track is null, name2=$name2" }.runOnComplete {
            onWalkTurnDone(this)
        }
        script.getAnimationQueue().addDelay(4, 0.08f)
    }

    private fun onWalkTurnDone(human: HeadTurnHuman) {
        // schedule another head turn
        human.playWalkTurn()
    }

    /**
     * Turns clip length into distance: half the loops times the duration scaled by track 0's time
     * scale, times speedScale, with a further ×1.35 under INERTIA. For example, loops 2, duration
     * 1.2, scale 1 and speedScale 50 give 60, or 81 with inertia. It returns 0 if the script is
     * not an AnimCommands and throws if the clip's duration is near zero.
     */
    protected fun scaledAnimDuration(animName: String, loops: Float, speedScale: Float): Float {
        val script = getCurrentScript() as? ScriptHuman ?: return 0f
        val halfLoops = loops * 0.5f
        val animDuration = getSpineObject().state.getAnimationDuration(animName) * script.getTimeScale(0, animName)
        check(animDuration > 0.000001f) { "probably animation $animName not found, skeleton=${getSpineObject().skelHash}, loaded=${getSpineObject().isLoaded()}" }
        var distance = halfLoops * animDuration * speedScale

        when (script.getMotion().getInertiaMode()) {
            SpineActor.InertiaMode.INERTIA -> distance *= 1.35f
            SpineActor.InertiaMode.NO_INERTIA -> {}
        }
        return distance
    }

    override val frameRanges: Map<String, Pair<Int, Int>> get() = variantMap

    /**
     * Only the "walk" group picks an end clip itself: side 2 gives end_right and sides 0 or 1 give
     * end_left.
     */
    override fun getEndAnimationName(): String =
        if (getWalkGroup() == "walk") {
            if (getSide() == 2) getWalkGroup() + "/end_right" else getWalkGroup() + "/end_left"
        } else {
            super.getEndAnimationName()
        }

    override fun doExited() {
        onStop()
    }

    /**
     * After the base stop, clearing the skeleton loads the fallback skeleton and clearing the skin
     * resets the pose.
     */
    override fun onStop() {
        super.onStop()
        setSkeleton(null)
        setSkin2(null)
    }

    /**
     * Returns early on an unchanged name so animations are not reloaded. A null name loads
     * grandpa.skel and looks up skeletonLayers[null], normally giving facing 1. The skeleton must
     * be set before reloadAnimations so the clips are read from it.
     */
    fun setSkeleton(value: String?) {
        if (skeleton == value) return
        skeleton = value

        getSpineObject().setSkeleton((value ?: "grandpa") + ".skel")
        val layer = skeletonLayers[value]
        setFacing(layer ?: 1)
        reloadAnimations()
    }

    fun setSkin(skinName: String?) = setSkin2(skinName)

    /**
     * A null skin becomes an empty name, and setToSetupPose re-applies bones and slots so the new
     * skin's attachments show at once.
     */
    fun setSkin2(skinName: String?) {
        skin = skinName
        getSpineObject().skeleton.setSkin(skinName ?: "")
        getSpineObject().skeleton.setToSetupPose()
    }

    /**
     * Must be called before a mode 3 attach, because attachItemToHand passes both values through
     * checkNotNull.
     */
    fun setSlotBone(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }

    /**
     * Set head animation mode.
     */
    fun setHeadVariation(type: HeadMode, actor: Actor? = null, countdown: Int = Int.MAX_VALUE) {
        headMode = type
        lookActor = actor
        this.countdown = countdown
    }

    /**
     * Attach an item to a hand.
     * @param hand 0=left, 1=right.
     * @param mode 2=center slot, 3=custom slot and bone from [setSlotBone], otherwise the hand slot.
     * @param itemName the item asset name.
     * @param actor actor to attach instead of the named item.
     * @param offset position offset, rotated by the attach angle.
     * @param rotation additional rotation, degrees.
     */
    fun attachItemToHand(
        hand: Int, mode: Int, itemName: String, actor: Actor?, x: Float, y: Float,
        offset: Point = Point(0f), startOffset: Point = Point(0f), extraAngle: Float = 0f, rotation: Float = 0f
    ) {
        // In mode 2 only hand 0 gets center_obj, and any other hand gets an empty slot and bone
        // name.
        val slot = when (mode) { // slot by mode
            2    -> if (hand == 0) "center_obj" else ""
            3    -> checkNotNull(slotName)
            else -> if (hand == 0) "object_l" else "object_r"
        }
        val bone = when (mode) { // bone by mode
            2    -> if (hand == 0) "center_obj" else ""
            3    -> checkNotNull(boneName)
            else -> if (hand == 0) "object_l" else "object_r"
        }

        // rotate offset by the attach angle
        val angle = rotation + (if (mode != 2 && mode != 3) 90f else 0f)
        // Converts degrees to radians with π/180.
        val radians = 0.017453292f * angle
        val sinA = sin(radians)
        val cosA = cos(radians)
        val offsetX = offset.v[0]
        val offsetY = offset.v[1]
        // Rotates the offset in place, so a Point passed in by the caller is changed; with offset
        // (10,0), mode 0 and rotation 0, it becomes about (0,10).
        offset.v[0] = offsetX * cosA - offsetY * sinA
        offset.v[1] = offsetX * sinA + offsetY * cosA

        if (Debug.isEnabled && isLogEnabled())
            p("===$name.attachItemToHand(slot=$slot bone=$bone item=$itemName angle=$angle)")

        // A given actor must be a SpineActor or check throws; without an actor, the named item is
        // added as a pending attachment instead.
        if (actor != null) {
            check(actor is SpineActor)
            registerAttachment(slot, bone, x, y, angle, startOffset.v[0], startOffset.v[1],
                offset.v[0], offset.v[1], extraAngle, true, actor)
        } else {
            addPendingAttachment(slot, bone, x, y, angle, startOffset.v[0], startOffset.v[1],
                offset.v[0], offset.v[1], extraAngle, true, itemName)
        }
        // The hand is marked busy for every mode. For example, attaching with hand 0 and then hand
        // 1, both in mode 0, leaves attachMode at 2.
        sideActive[hand] = true
        this.attachMode = if (mode == 0 && sideActive[0] && sideActive[1]) 2 else mode
    }

    /**
     * Detaches every hand slot and the custom slot whatever itemName is, and clears both hand
     * flags; only the named entry leaves the attachment map.
     */
    fun removeItem(itemName: String) {
        val slot = slotName
        if (slot != null) {
            getSpineObject().removeSkeletonFromSlot(slot)
        }
        getSpineObject().removeSkeletonFromSlot("object_l")
        getSpineObject().removeSkeletonFromSlot("object_r")
        getSpineObject().removeSkeletonFromSlot("center_obj")
        getAttachedItems().remove(itemName)
        sideActive[0] = false
        sideActive[1] = false
    }

    /**
     * Flip direction, using a flip animation when one is available
     */
    fun flipDirection(toLeft: Boolean, nextAnim: String, onDone: () -> Unit) {
        // Tries the flip clip toward toLeft, then the clip for the other side, and otherwise swaps
        // direction at once. In the clip cases, onDone runs from playFlip's callback. Without
        // attachments or a turn clip, the immediate swap is taken and logged.
        val currentScript = getCurrentScript()
        if (hasAttachmentsOrTurn()) {
            val script = currentScript as ScriptHuman
            val flip = script.getFlipAnimation(getSkinOrWalk()[0], toLeft)
            if (flip != null && getSpineObject().state.hasAnimation(flip)) {
                script.playFlip(flip, nextAnim, toLeft) { runFlipLambda(onDone) }
            } else {
                val flip2 = script.getFlipAnimation(getSkinOrWalk()[0], !toLeft)
                if (flip2 != null && getSpineObject().state.hasAnimation(flip2)) {
                    script.playFlip(flip2, nextAnim, !toLeft) { runFlipFallbackLambda(onDone) }
                } else {
                    // Clips containing "90" fall through without a log line.
                    if (!getSkinOrWalk()[0].contains("90")) {
                        severe("=== $name: no way to flip from \"${getSkinOrWalk()[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    direction = oppositeDirection(direction)
                    // onDone runs right away after the direction swap, not after an animation.
                    onDone()
                }
            }
        } else {
            severe("=== $name: no way to flip from \"${getSkinOrWalk()[0]}\" to \"$nextAnim\". Animation can look weird")
            direction = oppositeDirection(direction)
            onDone()
        }
    }

    private fun runFlipLambda(action: () -> Unit) {
        action()
    }

    private fun runFlipFallbackLambda(action: () -> Unit) {
        action()
    }

    override fun getDirectionCount(): Int = cycleLength

    /**
     * Only a track 0 clip triggers work here: footsteps, child clips on tracks 1 and 2, and the
     * start of a head chain.
     */
    override fun onTrackEvent(trackIndex: Int, data: AnimationSettings, entry: SpineTrackEntry?) {
        val script = getCurrentScript() as? ScriptHuman ?: return

        // The name recorded for this track in animationNames, compared below with the new clip's
        // base to see whether the walk base changed.
        val trackName = getSkinOrWalk()[trackIndex]
        val track0 = getGraphicsTracks()[0]

        if (trackIndex == 0) {
            // Play steps
            if (track0 != null && data.name.startsWith(getWalkGroup() + "/")) {
                track0.setListener { state: SpineAnimationState, eventType: Int, trackEntry: SpineTrackEntry, eventName: String ->
                    playFootstep(this@HeadTurnHuman, script, state, eventType, trackEntry, eventName)
                }
            }

            // Start the child animations on tracks 1 and 2
            for (index in 0..1) {
                // Index 0 feeds track 1 and index 1 feeds track 2; an empty name means no child,
                // and that track then gets a 0.2 delay.
                val childAnimation = script.getChildAnimation(data.name, index)

                if (track0 != null && childAnimation != "") {
                    // Deferred child animations are queued from the track 0 listener on event type
                    // 0, not added at once; the listener set before (footsteps, the track 1 child)
                    // is kept and told first.
                    if (data.deferred) {
                        val previous = track0.listener
                        track0.setListener { state: SpineAnimationState, eventType: Int, trackEntry: SpineTrackEntry, eventName: String ->
                            previous?.invoke(state, eventType, trackEntry, eventName)
                            queueAnimationOnTrack(script, index, data, childAnimation, state, eventType, trackEntry, eventName)
                        }
                    } else {
                        // Without deferral, the child starts on its track now, as a copy of the
                        // parent settings with queue set to false.
                        script.getAnimationQueue().add(index + 1, data.copy(name = childAnimation, queue = false, mixDuration = Float.NaN, additive = false))
                    }
                } else {
                    script.getAnimationQueue().addDelay(index + 1, 0.2f)
                }
            }

            // Play turn
            if (track0 != null && script.supportsHead(data.name)) {
                val currentBase = script.getBaseName(trackName)
                val newBase = script.getBaseName(data.name)
                if (getSkinOrWalk()[3].isEmpty() || (currentBase != null && newBase != null && newBase != currentBase)) {
                    when (headMode) {
                        HeadMode.RANDOM -> this.playHeadAnimation(true)
                        HeadMode.RANDOM_FORWARD -> this.playWalkTurn()
                        HeadMode.NONE -> {}
                        HeadMode.TARGET -> {}
                    }
                }
            } else {
                // Clips without head support still advance tracks 3 and 4 by a short delay.
                script.getAnimationQueue().addDelay(3, 0.08f)
                script.getAnimationQueue().addDelay(4, 0.08f)
            }
        }
    }

    /**
     * Picks the side (0, 1 or 2) from the current main animation and its progress.
     */
    override fun updateSide() {
        // Steady walk clips keep the previous side. Left-variant transitions give 1 in their first
        // half and 2 after it, and right variants the reverse. For example, a left transition at
        // time 0.3 of 1.0 gives 1. The 0_to_90, 0_to_from_90, 90_to_0 and from_90_to_0 pairs and
        // every other clip give 0.
        val clip = getSkinOrWalk()[0]
        val side = if (clip == getWalkGroup() + "/default" || clip == getWalkGroup() + "/0" || clip == getWalkGroup() + "/45" ||
            clip == getWalkGroup() + "/90" || clip == getWalkGroup() + "/from_45" || clip == getWalkGroup() + "/from_90"
        ) {
            getSide()
        } else if (clip == PAIR_0_TO_45[0] || clip == PAIR_0_TO_FROM_45[0] || clip == PAIR_45_TO_90[0] ||
            clip == PAIR_FROM_45_TO_FROM_90[0] || clip == PAIR_90_TO_45[0] || clip == PAIR_FROM_90_TO_FROM_45[0] ||
            clip == PAIR_45_TO_0[0] || clip == PAIR_FROM_45_TO_0[0]
        ) {
            val entry = getMainTrackEntry()
            if ((entry.getTrackTime() / entry.getTrackDuration()).coerceIn(0f, 1f) < 0.5f) 1 else 2
        } else if (clip == PAIR_0_TO_45[1] || clip == PAIR_0_TO_FROM_45[1] || clip == PAIR_45_TO_90[1] ||
            clip == PAIR_FROM_45_TO_FROM_90[1] || clip == PAIR_90_TO_45[1] || clip == PAIR_FROM_90_TO_FROM_45[1] ||
            clip == PAIR_45_TO_0[1] || clip == PAIR_FROM_45_TO_0[1]
        ) {
            val entry = getMainTrackEntry()
            if ((entry.getTrackTime() / entry.getTrackDuration()).coerceIn(0f, 1f) < 0.5f) 2 else 1
        } else {
            0
        }
        setSide(side)
    }

    /**
     * Update head look direction based on lookActor position.
     */
    fun updateHeadLook(delta: Int) {
        // delta is in the same units as countdown; when the countdown expires, RANDOM mode is set
        // and a head turn starts before any look target is considered.
        val script = getCurrentScript() as? ScriptHuman ?: return

        countdown -= delta
        if (countdown <= 0) {
            setHeadVariation(HeadMode.RANDOM)
            playHeadAnimation(true)
        }

        val actor = lookActor ?: return

        val headTrack = headTrackFor(getSkinOrWalk()[0]) ?: "tracks/head2/0/"
        val walkAngle = script.getWalkAngle(getSkinOrWalk()[0])
        // A walk angle within 1e-6 of zero is replaced by 30.
        val angle = if (abs(walkAngle) < 1e-6f) 30 else walkAngle

        // The origin is the script position raised by 50 on the second axis. The x of the
        // direction to the actor is mirrored by the facing sign so both facings share the same
        // angle maths.
        val origin = script.toLocal(script.getPosition().add(Point(0f, 50f)))
        val characterDirection = script.toLocal(Point(actor.worldX, actor.worldZ)).sub(origin).normalize()
        characterDirection.v[0] = characterDirection.v[0] * directionSign(direction)

        // turn is the actor's angle minus the walk angle, over 45 and clamped to [-1, 1]. For
        // example, an actor at 75° with angle 30 gives 1, so head_left at full alpha, and an actor
        // at 30° gives 0, so head_right at alpha 0; the alpha set below is |turn|.
        val turn = min(max((atan2(characterDirection.v[1], characterDirection.v[0]) * 57.29578f - angle) / 45f, -1f), 1f)
        val trackName = headTrack + arrayOf("head_left", "head_right")[if (turn > 0f) 0 else 1]

        // A clip is queued only when track 4's name changes, so the clip is not restarted on every
        // update.
        if (getSkinOrWalk()[4] != trackName) {
            script.getAnimationQueue().add(4, AnimationSettings(trackName, false, false, false, 0f, Float.NaN, additive = false))
        }

        // Blend strength follows the turn amount
        getGraphicsTracks()[4]?.setAlpha(abs(turn))
    }

    fun hasActiveSide(): Boolean {
        return sideActive[0] || sideActive[1]
    }

    /**
     * The cast throws if the landscape is not a VillageLandscape.
     */
    protected val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    /**
     * Places him at path point 2 with direction 2 and hides him.
     */
    fun resetPosition() {
        setWorldPositionXZ(village.getPaths().getPoint(2).getPosition())
        direction = 2
        isVisible = false
    }
}
