// Stand-in for the engine library's Spine object (rs.lib.mp.spine.SpineObject): a display object
// drawn by a Spine skeleton. Nothing is drawn; the animation state really runs (see
// SpineAnimationState), and attachments and slot-attached skeletons are kept as bookkeeping.
package rs.lib.mp.spine

import geom.Vector2
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture

class SpineObject(private val renderer: Renderer, val cache: SpineCache) : DisplayObject() {
    @get:JvmName("stateValue")
    val state = SpineAnimationState(this)

    fun getState(): SpineAnimationState = state

    /** Sets the alpha multiplier of the colour transform and commits it. */
    fun setAlpha(value: Float) {
        requestColorTransform()[3] = value
        applyColorTransform()
    }
    var skeleton = Skeleton()
        private set
    var texture: Texture? = null
        private set

    /** Skeletons drawn in slots of this one, by slot name. */
    val slotSkeletons = HashMap<String, SpineObject>()

    val onPostUpdate = Signal<SpineObject>()
    /** Whether the object is skipped while off screen. */
    @set:JvmName("useCullingAssign")
    var useCulling = false

    /** The name that the Spine lines print: the actor's, when this is an actor's content. */
    internal val ownerName: String?
        get() = parent?.name ?: name

    /** The loaded skeleton's data, which events are added to. */
    val stateData: SkeletonData
        get() = checkNotNull(skeleton.data) { "Not loaded" }

    fun isLoaded(): Boolean = skeleton.data != null

    /** The skeleton file shown ("grandpa.skel"); the placeholder skeleton answers for any file. */
    var skeletonFile: String? = null
        private set

    /** The skeleton file, for messages; "" before one is set. */
    val skelHash: String
        get() = skeletonFile ?: ""

    fun setSkeleton(file: String) {
        skeletonFile = file
    }

    internal fun load(data: SkeletonData) {
        skeleton.data = data
        texture = Texture()
    }

    /** Takes the loaded skeleton and texture of [other]. */
    fun copyFrom(other: SpineObject) {
        skeleton.data = other.skeleton.data
        texture = other.texture
    }

    /** While playing and loaded, the renderer updates the object on every frame. */
    fun setPlaying(value: Boolean) {
        renderer.setSpinePlaying(this, value && !isDisposed())
    }

    @set:JvmName("assignPlaying")
    var playing: Boolean
        get() = renderer.isSpinePlaying(this)
        set(value) = setPlaying(value)

    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = state.setAnimation(track, name, loop)

    /** Sets [name] on [track], or with [queue] queues it after the track's current animation. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry =
        if (queue) state.addAnimation(track, name, loop, 0f) else state.setAnimation(track, name, loop)
    /** Plays [name] once on track 0. */
    fun setAnimation(name: String): SpineTrackEntry = setAnimation(0, name, false)

    /** The mix time (s) between animations that have none of their own; kept as set. */
    var defaultMix = 0f
        private set

    fun setDefaultMix(mix: Float) {
        defaultMix = mix
    }

    /** Advances the tracks by [dt] seconds, then tells [onPostUpdate]. */
    fun update(dt: Float) {
        state.update(dt)
        onPostUpdate.dispatch(this)
    }

    /** Colour transforms (8 floats, see color.createColorTransform) by slot name. */
    val slotColorTransforms = HashMap<String, FloatArray>()

    fun setSlotColorTransform(slot: String, transform: FloatArray) {
        slotColorTransforms[slot] = transform
    }

    /** Shows [attachmentName] in [slot]; "" clears the slot. */
    fun setAttachment(slot: String, attachmentName: String) {
        if (attachmentName.isEmpty()) {
            skeleton.attachments.remove(slot)
        } else {
            skeleton.attachments[slot] = attachmentName
        }
    }

    /** The position of [bone] relative to the skeleton's origin; the placeholder has its bones there. */
    fun getBonePosition(bone: String): Vector2 = Vector2(0f, 0f)

    /** The placeholder's bounds: a square of one hundred units standing on the origin. */
    fun getBounds(mode: Int): Rectangle = Rectangle(-50f, -100f, 100f, 100f)

    fun attachSkeletonToSlot(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, attached: SpineObject) {
        slotSkeletons[slot] = attached
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    /** The same, [apply] telling the renderer to use it at once (it always does here). */
    fun setSlotColorTransform(slot: String, transform: FloatArray, apply: Boolean) {
        setSlotColorTransform(slot, transform)
    }

    /** Colours (as the callers give them) by attachment name. */
    val attachmentColors = HashMap<String, Any>()

    fun setAttachmentColor(attachment: String, color: Any) {
        attachmentColors[attachment] = color
    }

    override fun dispose() {
        renderer.setSpinePlaying(this, false)
        super.dispose()
    }
}

/** [SpineObject.isLoaded] read as a property. */
val SpineObject.isLoaded: Boolean
    get() = isLoaded()

/** The native skeleton handle: -1 until the skeleton is loaded. */
val SpineObject.handle: Int
    get() = if (isLoaded()) 1 else -1

/** Where the skeleton was loaded from, for debug info; empty for the placeholder. */
val SpineObject.path: String
    get() = ""

/** Sets the pending colour transform to [transform]; applyColorTransform commits it. */
fun SpineObject.setColorTransform(transform: FloatArray) {
    transform.copyInto(requestColorTransform())
}

/** The alpha multiplier of the committed colour transform. */
var SpineObject.alpha: Float
    get() = colorTransform[3]
    set(value) = setAlpha(value)
