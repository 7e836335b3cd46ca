/*
 * Runs the village grandpa character: it configures his Spine skeleton, skins, timed sound events
 * and walk speeds, and drives his behaviour as scripts. start() resets him and subscribes to
 * landscape state events, then launches a GrandpaWanderActivity. Activities passed to runActivity
 * are handed to that wander, and doScriptFinish starts a fresh wander after another script ends
 * without being cancelled. A GrandpaStateController supplies mood(), kind() and value(); it is
 * refreshed on every state event and read by getVariantData, advanceState and runTest. The tap
 * handler is registered only between doAdded and doRemoved, and doDispose removes the state
 * listener that start() added.
 */
package app.grandpa

import human.AnimCommands
import human.HeadTurnHuman
import spine.actor.SpineActor
import village.ScriptSpineActor
import yo.lib.mp.gl.landscape.core.LandscapeContext.GeoLocation as WorldSide
import mg.FlockItem
import config.GameSpeed
import landscape.LandscapeView
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.core.event.DeltaEvent
import app.grandma.Grandma
import app.grandma.GrandmaMood
import app.cats.DualScriptBehavior
import mood.Mood
import math.MathUtil
import geom.Point
import animal.script.Pose
import x6.BlockingScript
import xg.GrandpaStateController
import xg.GrandpaTables
import color.ColorTransform
import z5.ColorUtil
import names.NameHash
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random
import rs.lib.mp.gl.actor.setVisible

/**
 * The init block only sets names, skeleton layers and speed fields; Spine data is touched later,
 * in onReadyDefault and onPreActivate.
 */
class GrandpaActor(landscapeView: LandscapeView) : HeadTurnHuman(landscapeView) {
    /**
     * Read only by onPreActivate, and only for a non-west, non-winter landscape with no skin set;
     * null there means a random pick between "holiday" and "normal".
     */
    private var skinOverride: String? = null
    /**
     * Position in getSkinsForLandscape() for tap cycling; it starts at 0, so the first tap selects
     * the list's second skin.
     */
    private var skinIndex = 0
    private val grandpaState = GrandpaStateController(landscapeView)

    init {
        name = "grandpa"
        assetName = "grandpa"
        skinName = "grandpa"
        textureNames = arrayOf("grandpa.skel", "fisherman.skel")
        skeletonLayers = mapOf(
            "grandpa" to 1,
            "fisherman" to 2
        )
        pendingAnimation = "walk/0"
        facing = 1
        scale = 0.78124994f
        idleSpeed = 54.687496f
        minSpeed = 17.187498f
        creepSpeed = 15.624999f
    }

    /**
     * Does nothing unless the village is interactive. The index is incremented first and then
     * reduced modulo the list size: with the five west skins, index 4 becomes 5 and wraps to 0
     * ("american"). setToSetupPose after setSkin resets the skeleton so the new skin's attachments
     * take effect.
     */
    private fun cycleSkin(e: RsMotionEvent) {
        if (!village.interactive) return
        skinIndex++
        val skins = getSkinsForLandscape()
        skinIndex = skinIndex % skins.size
        spineObject.skeleton.setSkin(skins[skinIndex])
        spineObject.skeleton.setToSetupPose()
    }

    private fun refreshState() {
        grandpaState.refresh()
    }

    /** Refreshes his state as the landscape's state changes (added at start, removed at dispose). */
    private val onStateEvent: (DeltaEvent) -> Unit = { refreshState() }

    /**
     * The local val shadows the script property. An existing GrandpaWanderActivity is reused;
     * otherwise a new one is created and run before it is returned, so runActivity always has a
     * wander to hand over to.
     */
    private fun getOrCreateScript(): GrandpaWanderActivity {
        var script = script as? GrandpaWanderActivity
        if (script == null) {
            script = GrandpaWanderActivity()
            runScript(script)
        }
        return script
    }

    /**
     * The options become the script's flags, and the script goes through startScript, so it is
     * handed to the wander like any other activity.
     */
    fun playAnimation(animation: String, options: Int = 0) {
        val script = GrandpaSingleAnimation(animation)
        script.flags = options
        startScript(script)
    }

    /**
     * Takes no index; it runs a GrandpaBenchScene with the given flags by the same path as
     * playAnimation.
     */
    fun playActionWithIndex(options: Int = 0) {
        val script = GrandpaBenchScene()
        script.flags = options
        startScript(script)
    }

    fun setSkinOverride(value: String?) {
        skinOverride = value
    }

    /**
     * Builds one eight-float transform whose fourth entry is 1 when apply is true and 0 otherwise,
     * and sets it on every slot named by GrandpaTables.slotNames().
     */
    fun applyWarmTint(apply: Boolean) {
        val transform = floatArrayOf(
            1f,
            1f,
            1f,
            if (apply) 1f else 0f,
            0f,
            0f,
            0f,
            0f
        )
        for (slotName in GrandpaTables.slotNames()) {
            spineObject.setSlotColorTransform(slotName, transform)
        }
    }

    /**
     * Mood 1 picks the happy home-out animation, mood 2 the sad one, and anything else the plain
     * one; any name the skeleton lacks falls back to "home_out". The door track follows from
     * comparing that name with GrandpaTables.homeOutNames(). If the door controller lacks the
     * chosen track, it falls back to "open_home_out".
     */
    override fun getVariantData(index: Int): Pair<String, String> {
        var name = when (grandpaState.mood()) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        if (!spineObject.state.hasAnimation(name)) {
            name = "home_out"
        }
        var doorName: String
        if (name == GrandpaTables.homeOutNames()[0]) doorName = "open_home_out_happy"
        else if (name == GrandpaTables.homeOutNames()[1]) doorName = "open_home_out_sad"
        else doorName = "open_home_out"

        if (!village.doorController.hasAnimation(doorName)) doorName = "open_home_out"

        return Pair(name, doorName)
    }

    /**
     * Registers frame-keyed events on named animations; "apple/shake_apple_tree", for example,
     * gets four "snd" events, at frames 16, 39, 62 and 82. The helper calls below add the
     * remaining sets.
     */
    override fun onReadyDefault() {
        val stateData = spineObject.stateData

        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        stateData.addEvent("apple/shake_apple_tree", 16, "snd")
        stateData.addEvent("apple/shake_apple_tree", 39, "snd")
        stateData.addEvent("apple/shake_apple_tree", 62, "snd")
        stateData.addEvent("apple/shake_apple_tree", 82, "snd")
        stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        stateData.addEvent("dog/whistle", 15, "snd")
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")

        addPattyCakeEvents()
        addDigSoundEvents()
        addDigHoleSoundEvents()
        addThrowShovelEvents()
        addShovelSoundEvents()

        // The skin set here is only for load; onPreActivate replaces it with the actor's chosen
        // skin.
        spineObject.skeleton.setSkin("holiday")

        spineObject.setSlotColorTransform("hat", ColorTransform.of(0f))
        spineObject.setSlotColorTransform("hat_1", ColorTransform.of(0f))
        spineObject.setSlotColorTransform("wite", ColorTransform.of(0f))

        spineObject.setAttachmentColor("fx_0003_glare_1", village.skyColor)

        updateBounds()

        // Trace display follows the landscape info flag "show_actor_trace".
        village.setActorTrace(this, villageLandscape.landscapeInfo().getBoolean("show_actor_trace"))
    }

    /**
     * A new skin is chosen only when none is set, so an outfit from setOutfit or setCostume
     * survives reactivation until resetState clears it. In winter, the west side gets
     * "winter_american" and other sides get "winter2". Out of winter, the west gets "american" and
     * other sides get the override or a random pick.
     */
    override fun onPreActivate() {
        val side = landscape.context.world().side()

        timeScale = 1.3f // faster

        if (skin == null) {
            val skinName: String
            if (landscape.context.seasonInfo().currentSeason() == "winter") {
                skinName = if (side == WorldSide.Side.WEST) "winter_american" else "winter2"
            } else if (side == WorldSide.Side.WEST) {
                skinName = "american"
            } else skinName = skinOverride ?: listOf("holiday", "normal").random()

            setSkin2(skinName)
        }

        animationNames[0] = ""

        // Throws IllegalStateException if setSkin2 left skin null.
        spineObject.skeleton.setSkin(checkNotNull(skin))
        spineObject.skeleton.setToSetupPose()

        // The tint is on only for skins listed in SKINS: "winter2" turns it on, while "american"
        // and "holiday" turn it off.
        applyWarmTint(SKINS.contains(skin))

        // A release requested earlier is carried out only after the skin and pose are set.
        if (isReleasePending) {
            releaseAfterFinish()
        }
    }

    /**
     * Only "walk/end" is handled here; every other name goes to the superclass. If the skeleton
     * lacks "walk/end", the name falls back to "walk/end_left" and then to "walk/end_right", and
     * the last is used without a check. The result is four times scaledAnimDuration, given
     * walkSpeed times timeScale and a length that MathUtil computes from walkSpeed.
     */
    override fun getAnimationSpeed(animName: String): Float {
        if (animName == "walk/end") {
            val startEndSlowestLength =
                MathUtil.length(Point(0f, walkSpeed), Point(0.6f, 0f))
            val durationForTuneSpeed = walkSpeed * timeScale
            var actualEndName = animName
            if (!spineObject.state.hasAnimation(actualEndName)) actualEndName = "walk/end_left"
            if (!spineObject.state.hasAnimation(actualEndName)) actualEndName = "walk/end_right"
            return 4 * scaledAnimDuration(actualEndName, durationForTuneSpeed, startEndSlowestLength)
        }
        return super.getAnimationSpeed(animName)
    }

    override fun doDispose() {
        super.doDispose()
        // The listener added in start(), so the disposed actor is no longer refreshed.
        landscape.context.stateEvents().onEvent.remove(onStateEvent)
    }

    /**
     * Paired with doRemoved, so taps reach cycleSkin only while he is on stage.
     */
    override fun doAdded() {
        super.doAdded()
        onTap.add(this::cycleSkin)
    }

    override fun doRemoved() {
        super.doRemoved()
        onTap.remove(this::cycleSkin)
    }

    /**
     * remainingTime is clamped to 0..1 first. For "walk/start", speed stays 0 and the result is
     * walkSpeed times the square root of u: for u = 0.25 that is half of walkSpeed. The three end
     * names share one formula, walkSpeed minus walkSpeed times u, so walkSpeed 10 with u 0.25
     * gives 7.5. Unlisted names go to the superclass.
     */
    override fun computeSpeed(name: String, remainingTime: Float): Float {
        var speed = 0f
        val alpha = remainingTime.coerceIn(0f, 1f)
        val base: Float

        when (name) {
            "walk/start" -> {
                val u = MathUtil.remap(alpha, 0.13333334f, 1f)
                base = (walkSpeed - 0f) * u.pow(0.5f)
            }

            "walk/end" -> {
                val u = MathUtil.remap(alpha, 0f, 0.6f)
                base = walkSpeed
                speed = (0f - base) * u
            }

            "walk/end_right" -> {
                val u = MathUtil.remap(alpha, 0f, 0.6f)
                base = walkSpeed
                speed = (0f - base) * u
            }

            "walk/end_left" -> {
                val u = MathUtil.remap(alpha, 0f, 0.6f)
                base = walkSpeed
                speed = (0f - base) * u
            }

            else -> return super.computeSpeed(name, remainingTime)
        }
        return base + speed
    }

    /**
     * The listener is added before refreshState, so the state read now and every later change both
     * reach grandpaState. The wander is started inside loadAndRun and resumed at once.
     */
    fun start() {
        // He starts in the house, hidden at the door, and comes out when his first scene asks.
        resetPosition()
        if (GameSpeed.showMoodIndicator && !GameSpeed.moodIndicatorLocked) {
            createMoodIndicator()
        }

        landscape.context.stateEvents().onEvent.add(onStateEvent)

        refreshState()
        loadAndRun {
            val script = GrandpaWanderActivity()
            runScript(script)
            script.resume()
        }
    }

    /**
     * A pending release never blocks. No script at all counts as blocked. Otherwise he is blocked
     * only by a BlockingScript whose isBlocking is true.
     */
    fun isScriptBlocked(): Boolean {
        if (isReleasePending) return false
        val script = this.script
        if (script == null) return true
        return script is BlockingScript && script.isBlocking
    }

    /**
     * Each call returns a new GrandpaBehavior bound to this actor.
     */
    override fun getHeadState(): AnimCommands.HeadState = GrandpaBehavior(this)

    /**
     * Returns false when he is blocked or has no script, and false when the script is not a
     * GrandpaBaseAction. A GrandpaSingleAction whose current command class is GunAction,
     * PeepOutAction or PeepOutCandleAction returns true. Otherwise the result is true only for a
     * current command of GrandpaBehavior or AnimCommands.Idle.
     */
    fun isBusyWithScript(): Boolean {
        if (isScriptBlocked()) return false
        val action = this.script as? GrandpaBaseAction ?: return false
        if (action is GrandpaSingleAction) {
            if (action.commandQueue.commandClass() in listOf(
                    GrandpaSingleAction.GunAction::class,
                    GrandpaSingleAction.PeepOutAction::class,
                    GrandpaSingleAction.PeepOutCandleAction::class,
                )
            ) {
                return true
            }
        }
        return listOf(
            GrandpaBehavior::class,
            AnimCommands.Idle::class
        ).contains(action.commandQueue.commandClass())
    }

    /**
     * Always false in winter. Otherwise it takes the first root child whose name hash matches
     * "chicken"; the result is false if that child is missing or is not a SpineActor, and true
     * only once its Spine object has loaded.
     */
    fun isChickenReady(): Boolean {
        if (isWinterLandscape) return false
        val container = village.rootContainer()
        val chickenHash = NameHash.of("chicken")
        val actor = container.children.firstOrNull { it.nameHash == chickenHash } as? SpineActor
            ?: return false
        return actor.spineObject.isLoaded()
    }

    fun getStateController(): GrandpaStateController = this.grandpaState

    /** Going to or in the activity [activityId]. */
    fun isBusyWithScript(activityId: String): Boolean = isActivityActive(activityId)

    /** The activity he is in (not the one he is going to). */
    fun getTargetName(): String? = activity

    /** Heads for the spot [dx], [dz] from [actor]. */
    fun walkTo(actor: SpineActor, dx: Float, dz: Float) = setTarget(Point(actor.worldX + dx, actor.worldZ + dz))

    /** His head follows grandma. */
    fun followGrandma(grandma: Grandma) = setHeadVariation(HeadMode.TARGET, grandma)

    /** The pose another asked him to take (the cat beside him fishing releases him to stand). */
    var requestedPose: Pose = Pose.STAND
        /**
         * Only requestPose writes it; it starts as STAND.
         */
        private set

    fun requestPose(pose: Pose) {
        requestedPose = pose
    }

    /**
     * The script is bound to this actor before the load and again after it. validate() then throws
     * if the script has already finished or been cancelled. Finally the script is handed, with the
     * optional callback, to the current wander or to a newly started one.
     */
    fun runActivity(script: ScriptSpineActor, callback: ((SpineActor) -> Unit)? = null) {
        script.attachTo(this)
        loadAndRun {
            script.attachTo(this)
            script.validate()
            getOrCreateScript().handOver(script, callback)
        }
    }

    private val isReleasePending: Boolean
        get() = releasePending

    /**
     * Passes no callback.
     */
    private fun startScript(script: ScriptSpineActor) = runActivity(script)

    /** Idle for the arena while his wander only waits for its next pick (or nothing runs). */
    override fun isIdle(): Boolean =
        activity == null && (script as? GrandpaWanderActivity)?.isWaiting ?: (script == null)

    /** His part of the scene [name] goes on while he is in it. */
    fun isIdleAllowed(name: String): Boolean = isActivityActive(name)

    /** The two-actor scene he plays in; his head follows it. */
    fun setInteraction(scene: DualScriptBehavior?) {
        lookTarget = scene
    }

    /**
     * mood() indexes Mood.values() directly, so a mood outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    fun runTest() = runActivity(TestbedScene(Mood.values()[grandpaState.mood()]))

    /** After a scene run in place of his wander (the arena's two-actor scenes), his idle life goes on: the wander waits for its next pick. */
    override fun doScriptFinish(script: script.ScreenHost) {
        // A new wander starts only if the finished script was not a wander, was not cancelled,
        // left no other script running, and the actor is not disposed. A cancelled script
        // therefore leaves him without any script.
        if (script !is GrandpaWanderActivity && !script.isCancelled && this.script == null && !isDisposed()) runScript(GrandpaWanderActivity())
    }

    /** His state (tiredness, kind of moment); the wander skips its picks while he is busy resting. */
    val state: GrandpaStateController
        get() = grandpaState

    /** A script that must not be interrupted runs. */
    val isForced: Boolean
        get() = isScriptBlocked()

    /**
     * True while the sky's precipitation reports falling.
     */
    val isRaining: Boolean
        get() = landscape.context.weather.sky.precipitation.isFalling()

    /** What he does when it rains: a walk under his umbrella. */
    val rainScript: GrandpaBaseAction
        get() = WanderScene()

    /** Out of the house. */
    val isPresent: Boolean
        get() = shown

    /**
     * Same as setInteraction.
     */
    fun setActiveCommand(scene: DualScriptBehavior?) = setInteraction(scene)

    /**
     * Delegates to resetActivity.
     */
    fun finishCurrent() = resetActivity()

    /**
     * Null is passed through to setSkeleton.
     */
    fun setSkeletonName(name: String?) = setSkeleton(name)

    /** Dresses him in the skin [name] (null: none, chosen again at his next activation). */
    fun setOutfit(name: String?) = setSkin2(name)

    /** A static grandpa holds the pose he is shown in (a set-up shot): his Spine object stops playing. */
    fun setStatic(value: Boolean) = spineObject.setPlaying(!value)

    /**
     * Identical to setOutfit.
     */
    fun setCostume(name: String?) = setSkin2(name)

    /** When the cat last came to him: fishing beside him or yawning at him (ms). */
    private var lastCatTime = 0L

    /**
     * Shares lastCatTime with setCatYawnTime, so getLastCatTime returns whichever of the two was
     * set last.
     */
    fun setFishingTime(time: Long) {
        lastCatTime = time
    }

    fun setCatYawnTime(time: Long) {
        lastCatTime = time
    }

    fun getLastCatTime(): Long = lastCatTime

    /** Drops a leftover outfit: the skeleton and skin are chosen again at his next activation. */
    fun resetState() {
        setSkeleton(null)
        setSkin2(null)
    }

    /**
     * Counts flock items by kind in encounter order. check() throws IllegalStateException for an
     * empty flock. maxBy keeps the first kind on a tie. Kinds [3, 25, 25] give counts {3:1, 25:2},
     * so kind 25 wins and the result is GrandpaSingleAction(1); any other winner gives
     * GrandpaTapAction().
     */
    fun chooseTapScript(): GrandpaBaseAction {
        // Count flock items per kind and react to the most frequent one
        val pigKinds = LinkedHashMap<Int, Int>()
        this.village.chickenFlock.forEachItem { item: FlockItem ->
            pigKinds[item.kind()] = (pigKinds[item.kind()] ?: 0) + 1
        }
        check(pigKinds.isNotEmpty())
        val pigKind = pigKinds.maxBy { it.value }.key
        return if (pigKind == 25) GrandpaSingleAction(1) else GrandpaTapAction()
    }

    /**
     * Does nothing while a release is pending. The action is picked from the value before the
     * value is updated. For kind 0, a MathUtil.remap of the value over 0.1..0 above 0.5 picks
     * action 3, and anything else picks action 0; the value is then set to 0.05. For other kinds,
     * winter picks 5 and any other season picks 4. The value then drops by 0.1 with a floor of
     * 0.05: 0.3 becomes 0.2, and 0.12 becomes 0.05.
     */
    fun advanceState() {
        if (isReleasePending) return

        val script: GrandpaSingleAction
        if (grandpaState.kind() == 0) {
            script =
                if (MathUtil.remap(grandpaState.value(), 0.1f, 0f) > 0.5f) GrandpaSingleAction(
                    3
                ) else GrandpaSingleAction(0)
        } else {
            script = if (landscape.context.season.isWinter) GrandpaSingleAction(5)
            else GrandpaSingleAction(4)
        }

        if (grandpaState.kind() == 0) {
            grandpaState.setValue(0.05f)
        } else {
            grandpaState.setValue(max(0.05f, grandpaState.value() - 0.1f))
        }

        startScript(script)
    }

    /**
     * Two events on "diging/hole_shovel", at frames 30 and 60.
     */
    private fun addShovelSoundEvents() {
        val stateData = spineObject.stateData

        stateData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        stateData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    /**
     * Each of the nine base frames adds a spade tick 20 frames later and a ground drop 50 frames
     * later; base 70, for example, gives events at 90 and 120, for 18 events in all.
     */
    private fun addDigHoleSoundEvents() {
        val stateData = spineObject.stateData

        arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615).forEach { f ->
            stateData.addEvent("diging/dig_hole", f + 20, "snd_spade_tick")
            stateData.addEvent("diging/dig_hole", f + 50, "snd_ground_drop")
        }
    }

    /**
     * The same tick and drop pair as one dig_hole cycle at base frame 0.
     */
    private fun addDigSoundEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    /**
     * The bar is 100 wide and 5 high, and its x of -50 spans -50..50. Its y is the hit rectangle's
     * bottom times -1.3, or 0 when there is no hit rectangle. It is added to the village root
     * container, not to the actor.
     */
    private fun createMoodIndicator() {
        val bar = ColorRectangle()
        bar.setWidth(40f * 2.5f)
        bar.setHeight(5f)
        bar.setX(-50f)
        bar.setY((hitRect?.bottom ?: 0f) * -1.3f)
        bar.setColor(
            ColorUtil.rgbToColor(
                0f, 1 - 1f, 0f
            )
        )
        village.rootContainer().addChild(bar)

        // The child named "mood_indicator" matches the bar's size and sits at the bar's origin.
        val indicator = ColorRectangle()
        indicator.name = "mood_indicator"
        indicator.setWidth(bar.getWidth())
        indicator.setHeight(bar.getHeight())
        indicator.setX(0f)
        indicator.setY(0f)
        indicator.setColor(0x00FFFFFF and -1)
        bar.addChild(indicator)

        isVisible = false
    }

    /**
     * Both patty-cake rounds alternate "clap" and "clap_double" events. The consolation animation
     * gets a single "after_candy_pass" event at frame 300.
     */
    private fun addPattyCakeEvents() {
        val stateData = spineObject.stateData

        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")

        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")

        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addThrowShovelEvents() {
        val stateData = spineObject.stateData

        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    /**
     * Five skins on the west side and six elsewhere; only cycleSkin reads this list.
     */
    private fun getSkinsForLandscape(): List<String> {
        return if (landscape.context.world().side() == WorldSide.Side.WEST)
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        else listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
    }

    /**
     * Reads context.season, whereas onPreActivate reads seasonInfo().currentSeason().
     */
    private val isWinterLandscape: Boolean
        get() = context.season.isWinter

    /**
     * The head state this actor returns from getHeadState; its playEntryAnimation plays his walk
     * into the house, paired with the door and sometimes with the pig or grandma.
     */
    class GrandpaBehavior(
        private val grandpa: GrandpaActor
    ) : AnimCommands.HeadState() {

        /**
         * Grandma's part of the pan variant: it waits 4100 ms, activates her, places her 5 along x
         * and 1 along z from the given door point, and plays "door_open/pan".
         */
        class PanDoorScript(grandma: Grandma, private val worldPositionXZ: Point) :
            GrandmaMood("pan") {
            override fun run() {
                enqueueDelay(4100L)
                this.grandma.activate()
                this.grandma.setWorldPositionXZ(
                    Point(
                        worldPositionXZ.values[0] + 5f,
                        worldPositionXZ.values[1] + 1f
                    )
                )
                playAnimation("door_open/pan")
                this.finishIfEmpty()
            }
        }

        /**
         * A random variant is drawn only while active and with no active side; nextInt(3) yields
         * 0, 1 or 2. Otherwise variant 0 is used.
         */
        override fun playEntryAnimation() {
            grandpa.setDirection(1)

            val village = grandpa.village
            var variant = 0
            if (isActive && !grandpa.hasActiveSide()) {
                variant = Random.nextInt(3)
            }

            val doorActor = checkNotNull(village.doorController.doorActor())
            val doorPositionXZ = doorActor.worldPositionXZ
            // A cached pair takes precedence over the computed one.
            val variantData = cachedPair ?: getHomeInAnimation(variant)

            // Variants 2 and 3 last 286/30, about 9.53; variant 1 lasts 3, and all others last 1.
            val duration = when (variant) {
                1 -> 3f
                2 -> 286 / 30f
                3 -> 286 / 30f
                else -> 1f
            }
            this.duration = duration

            val track = actor().animationQueue.setAnimation(0, variantData.first, false)
            val doorEntry = village.doorController.playTrack(
                variantData.second,
                actor().defaultSpeed
            )
            // Grandpa's track and the door track are paired only when both exist.
            if (track != null && doorEntry != null) {
                actor().trackPairs.add(Pair(track, doorEntry))
            }
            when (variant) {
                2 -> {
                    // The pig is placed at grandpa's x and y, one unit past the door's z. A sound
                    // from pig3 to pig5 (nextInt(3, 6)) is played after 120*1000/30 = 4000 ms. Its
                    // random door animation runs at the actor's default speed and hides the pig
                    // when it completes. update(0f) applies that animation at time zero right
                    // away.
                    val pig = village.pig
                    pig.setVisible(true)
                    pig.setDirection(2)
                    pig.setFlipX(false)
                    pig.setWorldX(grandpa.getWorldX())
                    pig.setWorldY(grandpa.getWorldY())
                    pig.setWorldZ(doorPositionXZ.values[1] + 1.0f)
                    pig.spineObject.setPlaying(true)
                    val number: Int = Random.nextInt(3, 6)
                    actor().soundManager.playSoundDelayed(
                        120 * 1000L / 30L,
                        "pig${number}.ogg"
                    )
                    val doorAnimation: String = listOf("scene/open_door", "scene/open_door2").random()
                    val pigTrack = pig.spineObject.setAnimation(
                        0,
                        doorAnimation,
                        false,
                        true
                    )
                    pigTrack.setTimeScale(actor().defaultSpeed)
                    pigTrack.runOnComplete { pig.setVisible(false) }
                    if (track != null) {
                        actor().trackPairs.add(Pair(track, pigTrack))
                    }
                    pig.spineObject.update(0f)
                }
                3 -> {
                    val grandma = village.grandma
                    grandma.setDirection(2)
                    grandma.runScript(
                        PanDoorScript(grandma, doorPositionXZ)
                    )
                }
            }
            // Queues the looping door idle after the entry tracks.
            village.doorController.play("idle", 1f, true)
        }

        /**
         * Scene variants are used only with no active side and only if the skeleton has their
         * animation. Variants 2 and 3 share "home_in/scene_pig2" but pair it with different door
         * tracks. Everything else falls back to "home_in/direct" or "home_in" with "open_home_in".
         */
        private fun getHomeInAnimation(variant: Int): Pair<String, String> {
            val ss = grandpa.spineObject.state
            if (!grandpa.hasActiveSide()) {
                if (variant == 1 && ss.hasAnimation("home_in/scene")) return Pair("home_in/scene", "open_home_in_scene")

                if (variant == 2 && ss.hasAnimation("home_in/scene_pig2")) return Pair(
                    "home_in/scene_pig2",
                    "open_scene_pig2"
                )

                if (variant == 3 && ss.hasAnimation("home_in/scene_pig2")) return Pair(
                    "home_in/scene_pig2",
                    "open_with_pan"
                )
            }
            return Pair(if (ss.hasAnimation("home_in/direct")) "home_in/direct" else "home_in", "open_home_in")
        }
    }

    companion object {
        /**
         * Membership in this array turns on the tint in applyWarmTint.
         */
        val SKINS = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
        /**
         * Both accessors below return this same array instance, so a change made through one is
         * seen by the other.
         */
        private val JOY_ANIMATIONS = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        val joyAnimationNames: Array<String>
            get() = JOY_ANIMATIONS

        /** What he plays after a round that ended without laughter. */
        fun defaultAnim(): Array<String> = JOY_ANIMATIONS
    }
}

/** Grandpa's answer to a tap when the chickens are not the most: he shakes his fist at the door. */
private fun GrandpaTapAction(): GrandpaBaseAction = GrandpaSingleAction(0)

/** Binds the script to [actor], before and after its load. */
private fun ScriptSpineActor.attachTo(actor: SpineActor) {
    this.actor = actor
}

/** A script handed over to run must not have ended already. */
private fun ScriptSpineActor.validate() {
    check(!finished && !isCancelled) { "script already ended" }
}
