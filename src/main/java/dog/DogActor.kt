/*
 * Runs a Spine-animated dog actor. On creation it sets the skeleton, scale and speeds. It maps
 * each body clip on track 0 to a ground speed. Each time track 0 changes, it lays head clips on
 * track 2 and tail clips on track 1. Scripts such as GrandpaDogActor and DefaultDogScript are
 * started through loadAndRun and runScript; when a script ends uncancelled with nothing in its
 * place, roaming resumes with a fresh GrandpaDogActor. The carried bone is written into the
 * landscape info as JSON and read back in onLandscapeInfo. The head and tail choices share
 * headStickLevel and useBarkHeads, and every track method returns early unless the running script
 * is a ScriptSpineActor.
 */
package dog

import a5.AnimPaths
import animal.script.AnimalScriptActor
import animal.script.Pose
import app.command.Command
import level.Level.LevelId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import engine.GameSpeed
import landscape.LandscapeView as ActorView
import r4.JsonUtils
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationSettings
import v4.RandomUtil as RandomPicker
import math.MathUtil
import geom.Point
import village.ActivityResult
import village.Owner
import village.ScriptSpineActor
import village.VillageArena
import walk.WalkTransitionBase
import script.ScreenHost
import yo.lib.mp.model.landscape.LandscapeInfo
import color.ColorTransform
import kotlin.random.Random

/**
 * The primary constructor takes a ready SpineObject; the secondary constructor below builds one
 * from the view's renderer and the stage's spine manager.
 */
class DogActor(view: ActorView, spineObject: SpineObject) : AnimalScriptActor(view, spineObject) {

    private val view: ActorView
    var lastTime: Long = 0
    private var useBarkHeads = false
    private var headStickLevel = 0f
    private var dogSkinName: String = "dirt/summer"
    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setHeadTrackEnabled function further down; the same holds for the other renamed setters.
     */
    @set:JvmName("headTrackEnabledAssign")
    var headTrackEnabled = true
    @set:JvmName("mouthTypeAssign")
    var mouthType = MouthType.NONE
    private var enabled = true
    /** The clip of the dog's walk. */
    var walkAnimation = ""
    /** The skeleton the dog shows. */
    var skeletonName = ""
    /** Whether the head and tail tracks play over the body clip. */
    private var tracksEnabled = false
    @set:JvmName("mouthTintedAssign")
    var mouthTinted = true
        set(value) {
            // Assigning the same value again does no slot work.
            if (field == value) return
            field = value
            // True gives the "mouth" slot alpha 1 and false gives it alpha 0.
            val t = ColorTransform.fromAlpha(if (value) 1f else 0f)
            spineObject.setSlotColorTransform("mouth", t, false)
        }

    /**
     * Where a dropped bone lies: an x position plus a level, built either from saved JSON or
     * directly.
     */
    inner class BoneItem {
        val posX: Float
        val level: LevelId
        constructor(json: JsonObject) {
            posX = JsonUtils.getFloat(json, "x")
            // The JSON form resolves the level by name through the village's levels, so the
            // village landscape must be reachable when this runs.
            val levelsProvider = walkScene.levels
            val levelName = JsonUtils.getString(json, "level") as String
            level = levelsProvider.findLevel(levelName)
        }
        constructor(x: Float, level: LevelId) {
            this.posX = x
            this.level = level
        }
        /** The place the bone lies at. */
        val spot: LevelId
            get() = level
        /**
         * Writes the same "x" and "level" keys that the JSON constructor reads, so a bone survives
         * a save and load; LinkedHashMap keeps x before level.
         */
        fun toJson(): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(map, "x", posX)
            JsonUtils.putString(map, "level", level.id)
            return JsonObject((map))
        }
    }

    @set:JvmName("boneAssign")
    var bone: BoneItem? = null
        set(value) {
            // BoneItem does not override equals, so this check compares identity: a new BoneItem
            // with equal values still counts as a change and is written out.
            if (field == value) return
            field = value
            // A null bone stores a null "bone" attribute.
            landscapeInfo.setAttribute("bone", value?.toJson())
        }

    /**
     * Null when no script runs or when the script is some other type; every track method uses this
     * to bail out.
     */
    private val runningScript: ScriptSpineActor?
        get() {
            return script as? ScriptSpineActor
        }

    /**
     * walkSpeed and runSpeed set here drive the curves in computeSpeed and the distances in
     * getAnimationSpeed.
     */
    init {
        this.view = view
        walkAnimation = "walk/default"
        name = "dog"
        assetName = "dog"
        skeletonName = "dog"
        setTextureNames(arrayOf("dog.skel"))
        facing = 2
        scale = 0.09374999f
        walkSpeed = 130f
        runSpeed = 600f
        setTracksEnabled(true)
    }

    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.stage.spineManager)) {
    }

    /**
     * When no stored bone exists, the current bone is kept rather than cleared; a stored one goes
     * through the bone setter and is written straight back, because identity differs.
     */
    override fun onLandscapeInfo(landscapeInfo: LandscapeInfo) {
        (landscapeInfo.getJson("bone") as JsonObject?)?.let{ bone = BoneItem(it)}
    }

    override fun createController(pose: Pose): Command {
        return DogController(pose)
    }

    /**
     * Returns the ground speed at a point in clip [name]; most curves use the ratio clamped to
     * 0..1, but the entrance turn uses the raw ratio.
     */
    override fun computeSpeed(name: String, positionRatio: Float): Float {
        val r = positionRatio.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                val k = 0.25f
                val a = 0f
                val max = walkSpeed
                // Rises steeply at first: at r = 0.0625, r^0.25 is 0.5, so the speed is 0.5 * 130
                // = 65.
                a + (max - a) * Math.pow(r.toDouble(), k.toDouble()).toFloat()
            }
            "walk/stay" -> {
                0f
            }
            // Walking
            "walk/end" -> {
                // Holds full walk speed until about 96% of the clip, then falls toward zero by the
                // progress over the remaining stretch.
                val tLimit = 13.5f/14f
                if (r < tLimit) {
                    walkSpeed
                } else {
                    val d = MathUtil.progress(r, tLimit, 1f)
                    (0f - walkSpeed) * d + walkSpeed
                }
            }

            // Running
            "run/end" -> {
                // First eases from runSpeed to walkSpeed over 0..11/36; walkSpeed holds until
                // 10/12, then falls toward zero. getAnimationSpeed integrates these same three
                // pieces.
                if (r < 10f/12f) {
                    val d = MathUtil.progress(r, 0f, 11f/36f)
                    return (walkSpeed - runSpeed) * d + runSpeed
                } else {
                    val d = MathUtil.progress(r, 10f/12f, 1f)
                    return (0f - walkSpeed) * d + walkSpeed
                }
            }

            //Entrance.
            "entrance_script/start_run" -> 40f
            "entrance_script/run" -> 40f
            "entrance_script/end_run" -> 40f
            "entrance_script/walking" -> 40f
            "entrance_script/turn_walking_start" -> 40f * (1f - positionRatio)
            "jump/default" -> {
                // Throws IllegalStateException if track 0 has no entry; the speed is runSpeed for
                // the first 4/11 of the jump and walkSpeed afterwards, scaled by that entry's
                // timeScale.
                val source = checkNotNull(trackEntries[0])
                return (if (r < 4f/11f) runSpeed else walkSpeed) * source.timeScale
            }
            else -> super.computeSpeed(name, positionRatio)
        }
    }

    fun pickRandomBone() {
        // Picks one of four demo names at random; the current activity is stopped before the
        // demo's GrandpaDogActor starts.
        val script = RandomPicker.pick(arrayOf("bone", "dinoSkull", "helmet", "chest"))
        loadAndRun {
            stopActivity()
            runScript(GrandpaDogActor { it.playDemo(script) })
        }
    }

    fun runIdleScript() {
        loadAndRun { _ -> runScript(DefaultDogScript()) }
    }

    override fun canHandleRequest(request: String): Boolean {
        // False whenever the script is not a ScriptSpineActor, and otherwise false for any result
        // other than ACCEPT.
        return (script as? ScriptSpineActor)?.handleRequest(request) == ActivityResult.ACCEPT
    }

    override fun onPreActivate() {
        // Each activation shows the mouth again and sets its attachment from mouthType; NONE and
        // any other value take the else branch.
        mouthTinted = true
        when (mouthType) {
            MouthType.BONE -> {
                spineObject.setAttachment("mouth", "bone_1")
            }
            MouthType.SAUSAGE -> {
                spineObject.setAttachment("mouth", "sosiska")
            }
            else -> {
                spineObject.setAttachment("mouth", "")
            }
        }
        updateSkin()
    }

    private fun updateSkin() {
        // Only the "winter" season picks the snow skin; every other season gets the summer skin.
        spineObject.skeleton.setSkin(if (landscape.context.seasonModel.seasonId == "winter") "dirt/snow" else "dirt/summer")
    }

    override fun onReadyDefault() {
        spineObject.stateData.addEvent("scene/digs/dino_scull", 790, "snd")
        // Tints the "Shadow" slot with the village's shadow colour.
        spineObject.setSlotColorTransform("Shadow", ColorTransform.fromColor(walkScene.shadowColor), false)
    }

    /**
     * Picks a head clip: a stick head above headStickLevel 0.5, a random idle head in bark mode,
     * and otherwise the base animation's default head or head_barks.
     */
    private fun applyHeadTrack(headTrackMinTime: Float) {
        val script = runningScript ?: return
        val headTrack = if (headStickLevel > 0.5f) {
            "idle/tracks/head_stick" to true
        } else if (useBarkHeads) {
            idleHeadTracks.random() to false
        } else {
            val variants = listOf(
                "${script.currentState.baseAnimation}/tracks/default_head" to false,
                "idle/tracks/head_barks" to false
            )
            variants.random()
        }
        val entryTime = script.approachTime
        val trackSpeed = script.speedFactor * script.getTrackSpeed(2, headTrack.first)
        // The clip fits only if its playing time is shorter than the time left before arrival: a 2
        // s clip at track speed 2 lasts 1 s, so approachTime must exceed 1.
        val headTrackFits = entryTime > spineObject.state.getAnimationDuration(headTrack.first) / trackSpeed
        if (headTrackFits && headTrackEnabled) {
            script.animationQueue.play(2, AnimationSettings(headTrack.first, headTrack.second, false, false, 0f, headTrackMinTime))
        } else {
            // A NaN or infinite minimum time falls back to a 0.1 mix.
            script.animationQueue.stop(2, if (headTrackMinTime.isInfinite() || headTrackMinTime.isNaN()) 0.1f else headTrackMinTime)
        }

        // The tail track is stopped whichever branch ran.
        script.animationQueue.stop(1, 0.1f)
    }

    /**
     * Works like applyHeadTrack but draws from walkTracks, accepts an exact fit (>=), and leaves
     * track 2 alone when the clip does not fit.
     */
    private fun applyWalkHead(headTrackMinTime: Float = Float.NaN) {
        val script = runningScript ?: return
        val headTrack = if (headStickLevel > 0.5f) {
            "idle/tracks/head_stick" to true
        } else if (useBarkHeads) {
            idleHeadTracks.random() to false
        } else {
            walkTracks.random() to false
        }

        val entryTime = script.approachTime
        val trackSpeed = script.speedFactor * script.getTrackSpeed(2, headTrack.first)
        val headTrackFits = entryTime >= spineObject.state.getAnimationDuration(headTrack.first) / trackSpeed
        if (headTrackFits && headTrackEnabled) {
            // play may return null, and then no listener is set; the COMPLETE listener chains a
            // new random walk head with a NaN minimum time for as long as each one fits.
            script.animationQueue.play(2, AnimationSettings(headTrack.first, headTrack.second, false, false, 0f, headTrackMinTime))?.setListener { _, eventType, _, _ ->
                // pick the next walk head track once this one has finished
                if (eventType == SpineTrackEntry.COMPLETE) {
                    applyWalkHead()
                }
            }
        }
        script.animationQueue.stop(1, 0.1f)
    }

    /**
     * Reacts only to track 0: it chooses the tail and head layers for the new body clip in
     * animationNames[0].
     */
    override fun onTrackEvent(trackIndex: Int, data: AnimationSettings, entry: SpineTrackEntry?) {
        val script = runningScript ?: return
        if (trackIndex == 0) {
            // While the current body entry still has a head clip playing on track 2, the layers
            // are left as they are.
            if (entry == trackEntries[0]) {
                if (script.animationQueue.isPlaying(2)) {
                    return
                }
            }

            if  (data.keepTracks) {
                return
            }
            // detach listeners of tracks 1, 2
            trackEntries[2]?.removeListener()
            trackEntries[1]?.removeListener()
            var tailAnimation: String
            var tailTimeScale = 1f

            val tailTrack = if (useBarkHeads) {
                "idle/tracks/tail_happy" to 1f
            } else {
                // The happy tail gets a wag time scale drawn from [0.4, 0.6); the other two tails
                // play at 1.
                listOf(
                    "idle/tracks/tail_1" to 1f,
                    "idle/tracks/tail_2" to 1f,
                    "idle/tracks/tail_happy" to Random.nextFloat() * 0.2f + 0.4f //wag speed
                ).random()
            }

            val headTrack = if (headStickLevel > 0.5f) {
                "idle/tracks/head_stick" to true
            } else if (useBarkHeads) {
                listOf(
                    "idle/tracks/head_2" to false,
                    "idle/tracks/head_barks" to false,
                    "idle/tracks/head_breath" to false
                ).random()
            } else {
                val variants = listOf(
                    "${script.currentState.baseAnimation}/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false
                )
                variants.random()
            }

            // Branch order matters: run/walk_run and run/run_walk are caught by the first two
            // branches, so only walk/start, walk/end, run/start and run/end reach the third.
            if (listOf("run/run_walk", "walk/default", "walk/stay").contains(animationNames[0])) {
                applyWalkHead(data.mixDuration)
            } else if (listOf("run/walk_run", "run/default").contains(animationNames[0])) {
                applyHeadTrack(data.mixDuration)
            } else if (listOf("walk/start", "walk/end", "run/start" , "run/end", "run/walk_run", "run/run_walk").contains(animationNames[0])) {
                if (headStickLevel > 0.5f) {
                    script.animationQueue.play(2, AnimationSettings(headTrack.first, headTrack.second, false, data.isReverse, 0f, data.mixDuration))
                }
                // leave tail tracks from current state
            } else if (animationNames[0].startsWith("idle/") && !animationNames[0].startsWith("idle/new")) {
                tailAnimation = tailTrack.first
                tailTimeScale =  tailTrack.second
                script.animationQueue.play(1, AnimationSettings(tailAnimation, true, false, data.isReverse, 0f, data.mixDuration))
                script.animationQueue.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.3f else data.mixDuration)
                trackEntries[1]?.timeScale = tailTimeScale
            } else if (animationNames[0] == "jump/default") {
                script.animationQueue.stop(1, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.2f else data.mixDuration)

                script.animationQueue.play(2, AnimationSettings("jump/default_head_stick", false, false))
            } else if (animationNames[0].startsWith("walk/turn")) {
                script.animationQueue.stop(1, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
                script.animationQueue.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
            } else if (animationNames[0] == "run/turn") {
                script.animationQueue.stop(1, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
                script.animationQueue.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
            } else {
                script.animationQueue.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
            }
        }
    }

    /**
     * Gives a clip its playback speed from the distance it should cover: the distance is divided
     * by the constant speed and then passed to speedForDistance.
     */
    override fun getAnimationSpeed(animName: String): Float {
        return when(animName) {
            // Walking
            "walk/end" -> {
                val r = 13.5f/14f
                // The distance is the constant part (walkSpeed * r) plus the integral of the final
                // slowdown, matching the walk/end curve in computeSpeed.
                val distance = MathUtil.integrate(Point(r, walkSpeed), Point(1f, 0f)) + walkSpeed*r
                // Uses the first end clip the skeleton has, checking walk/end, then walk/end_left,
                // then falling back to walk/end_right.
                val endAnimation = if (spineObject.state.hasAnimation("walk/end")) "walk/end" else if (spineObject.state.hasAnimation("walk/end_left")) "walk/end_left" else "walk/end_right"
                speedForDistance(endAnimation, walkSpeed*timeScale, distance/walkSpeed)/1.4f
            }
            // Running
            "run/end" -> {
                // The three terms cover 0..11/36, then 11/36..10/12 (which is 19/36 at walkSpeed),
                // then 10/12..1, mirroring computeSpeed's run/end.
                val distance = MathUtil.integrate(Point(0f, runSpeed), Point(11f/36f, walkSpeed)) + walkSpeed*(19f/36f) + MathUtil.integrate(Point(10f/12f, walkSpeed), Point(1f, 0f))
                speedForDistance(animName, runSpeed, distance/runSpeed)
            }
            else -> super.getAnimationSpeed(animName)
        }
    }

    override fun deactivate() {
        super.deactivate()
        // Clearing the mouth type here means the next onPreActivate takes the else branch unless a
        // scene sets the type again.
        mouthType = MouthType.NONE
    }

    fun start() {
        // Nothing starts while the game is paused; otherwise a roaming script enters the scene and
        // then finishes its interaction.
        if (GameSpeed.isPaused) return
        launchScript(GrandpaDogActor{
            it.enterScene()
            it.finishInteraction()
        })
    }

    /** After a script that took its roaming's place (test_dog), the dog roams on from where it is, as grandpa's wander goes on after a scene. */
    override fun doScriptFinish(script: ScreenHost) {
        if (!script.isCancelled && this.script == null && !isDisposed()) runScript(GrandpaDogActor())
    }

    /** Idle for the arena between two spots of its roaming (or when nothing runs), as grandpa between two picks. */
    override fun isIdle(): Boolean = activity == null && (script as? GrandpaDogActor)?.isBetweenSpots ?: super.isIdle()

    /**
     * These plain setters forward to the properties, so custom setters such as those of
     * mouthTinted and bone still run.
     */
    fun setHeadTrackEnabled(value: Boolean) {
        headTrackEnabled = value
    }

    fun setMouthType(value: MouthType) {
        mouthType = value
    }

    fun setMouthTinted(value: Boolean) {
        mouthTinted = value
    }

    fun setBone(value: BoneItem?) {
        bone = value
    }

    /** The place (walk level) the dog is on; setting it moves the dog to that level's depth. */
    @set:JvmName("spotAssign")
    var spot: WalkTransitionBase.Place = WalkTransitionBase.Place.ROAD
        set(value) {
            field = value
            levelId = value
        }

    fun setSpot(value: WalkTransitionBase.Place) {
        spot = value
    }

    /** A level's name, as the bone's JSON stores it. */
    private val LevelId.id: String
        get() = value

    /** The arena's name for setSpot. */
    fun setLocation(place: WalkTransitionBase.Place) {
        setSpot(place)
    }

    /** The place the dog is at, as the walk targets carry it. */
    val currentItem: WalkTransitionBase.Place
        get() = spot

    /** The kind of place the dog is at (the scenes' names for [spot]). */
    val currentSpotKind: WalkTransitionBase.Place
        get() = spot

    /**
     * Returns the same value as spot, currentItem and currentSpotKind.
     */
    fun locationType(): WalkTransitionBase.Place = spot

    /** Going to or in the activity [activityId]. */
    fun isBusyWithScript(activityId: String): Boolean = isActivityActive(activityId)

    /** The dog's script takes up the activity [activityId]: the dog then goes to it. */
    fun canWalkTo(activityId: String): Boolean = playActivity(activityId)

    /** Whom the dog belongs to. */
    fun getOwner(): Owner = Owner.GRANDPA

    /** The clip on track 0 as the dog's walk sees it ("" to start the next one afresh). */
    fun selectAnimation(name: String) {
        animationNames[0] = name
    }

    /** The gait the dog moves in ("walk", "run"). */
    fun setAnimationName(name: String) = setMode(name)

    /** The dog's bones as the scenes read them, by index. */
    val skeletonBones: Bones
        get() = Bones()

    /**
     * Every index returns the same transform, built from the dog's world x and z.
     */
    inner class Bones {
        /** Bone 0 is the root, at the dog's world position (x, z). */
        fun getBoneTransform(index: Int): BoneTransform = BoneTransform(Point(worldX, worldZ))
    }

    class BoneTransform(val position: Point)

    fun isLogging(): Boolean = loggingEnabled

    fun setTracksEnabled(value: Boolean) {
        tracksEnabled = value
    }

    /** Shows the clip [name] on track 0 at once. */
    fun playAnimation(name: String) {
        spineObject.setAnimation(0, name, false)
    }

    /** The test routine: the dog's default script. */
    fun runTest() {
        runIdleScript()
    }

    /** The "bone" command: one of the digging demos. */
    fun playWithBone() {
        pickRandomBone()
    }

    private val landscapeInfo: LandscapeInfo
        get() = landscapeView.info

    /** The village the dog walks in: its levels and shadow colour. */
    private val walkScene: VillageArena
        get() = getVillageLandscape()

    /**
     * Like runIdleScript, it defers runScript until loadAndRun calls the block.
     */
    private fun launchScript(script: ScreenHost) {
        loadAndRun { runScript(script) }
    }

    /**
     * Ground speed of the clip [animName] when it covers [distanceFactor] of the distance it would
     * cover at [speed] throughout.
     */
    private fun speedForDistance(animName: String, speed: Float, distanceFactor: Float): Float {
        // Returns speed times the factor: 600 * 0.5 gives 300.
        return speed * distanceFactor
    }

    /** The script's answer to [request]; on ACCEPT the dog is going to that activity. */
    private fun ScriptSpineActor.handleRequest(request: String): ActivityResult {
        // A dog already going to another activity (a scene it was asked for) stays with it.
        val going = this@DogActor.goingActivity
        if (going != null && going != request) return ActivityResult.REJECT
        // goingActivity is recorded only on ACCEPT and only if the activity is not already active,
        // so a repeated request for the running activity leaves it unset.
        val result = resolveActivity(request)
        if (result == ActivityResult.ACCEPT && !isActivityActive(request)) {
            goingActivity = request
        }
        return result
    }

    /** Takes the pose [mode] at once, without its pose change clip (the sausage dog sits so). */
    fun setMode(mode: Pose) = setPose(mode)

    /** Drops the activity and the one pending, as the sausage scene names it. */
    fun clearActivityState() = clearActivity()

    /**
     * Chooses which mouth attachment onPreActivate sets.
     */
    enum class MouthType {
        NONE,
        BONE,
        SAUSAGE
    }

    companion object {
        val sitIdleAnims = AnimPaths.createNames("sit/idle_", 5, 1);
        val lieIdleAnims = AnimPaths.createNames("lie/on_paws/idle_", 4, 1);
        /**
         * Walk-time head clips that applyWalkHead draws from at random.
         */
        private val walkTracks = arrayOf("walk/tracks/11_track", "walk/tracks/12_track", "walk/tracks/21_track", "walk/tracks/22_track", "walk/tracks/31_track", "walk/tracks/32_track", "walk/tracks/41_track", "walk/tracks/42_track", "walk/tracks/51_track", "walk/tracks/61_track", "walk/tracks/62_track", "walk/tracks/71_track", "walk/tracks/72_track", "walk/tracks/81_track", "walk/tracks/82_track", "walk/tracks/83_track", "walk/tracks/91_track", "walk/tracks/92_track", "walk/tracks/93_track")
        /**
         * Head clips for bark mode, used by applyHeadTrack and applyWalkHead.
         */
        private val idleHeadTracks = arrayOf("idle/tracks/head_2", "idle/tracks/head_barks", "idle/tracks/head_breath")
    }
}
