/*
 * Runs grandma's idle life: each round, updateState goes through a fixed order of checks and
 * starts the first activity that applies as a script. When a script finishes without being
 * cancelled, doScriptFinish re-arms the idle timer, and onTimeSet runs the next round. The public
 * entry points (milkCow, knit, playMoodScript, poseForPortrait, runTest, runBenchSequence) load
 * her with loadAndRun and then start one chosen script directly. Her skin comes from the season
 * and hemisphere, and computeSpeed and getAnimationSpeed shape her walk start and end clips.
 */
package app.grandma

import anim.AnimNames
import app.cat.CatScript
import village.cow.Cow
import village.cow.CowMilk
import engine.GameSpeed
import yo.lib.mp.gl.landscape.core.LandscapeContext.GeoLocation as Hemisphere
import helper.GrandmaHelper
import human.AnimCommands
import human.HeadTurnHuman
import human.SceneScript
import app.cats.CatPlayWithGrandma
import app.cats.DualScriptBehavior
import app.command.Command
import app.command.Complete
import app.command.DelayAction
import app.cats.GrandmaMilkInteraction
import app.grandpa.GrandmaKnit
import math.MathUtil
import geom.Point
import rs.lib.mp.pixi.RsMotionEvent
import script.ScreenHost
import time.TimeUtil as TimeUtils
import landscape.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import village.ConditionRegistry
import village.ScriptSpineActor
import walk.WalkTransitionBase
import kotlin.math.pow
import kotlin.random.Random
import kotlin.reflect.KClass

class Grandma(view: LandscapeView) : HeadTurnHuman(view) {
    companion object

    private var skinIndex = 0

    /**
     * Index 1 picks the second home-out clip and any other index picks the first; the door clip is
     * the same for both, so the variant only changes grandma's own animation.
     */
    override fun getVariantData(variantIndex: Int): Pair<String, String> {
        val animName = AnimNames.homeOut[if (variantIndex == 1) 1 else 0]
        val variantData = Pair(animName, "grandma/open_home_out")
        return variantData
    }

    fun runBenchSequence() {
        this.poseForPortrait(1)
        val cat = this.village.lookActor
        cat.loadAndRun {
            cat.runScript(CatScript {
                cat.setDirection(1)
                cat.location = WalkTransitionBase.Spot.BENCH
                // Only x is set here; z is read back from the current world position, so the cat
                // keeps its depth before applyWorldPosition applies the change.
                cat.setWorldPositionXZ(Point(-20.0f, cat.worldPosition.z))
                cat.applyWorldPosition()
            })
        }
    }

    fun playMoodScript(variantIndex: Int) {
        this.loadAndRun {
            val mood = GrandmaCoffeeScript()
            mood.setVariantIndex(variantIndex)
            runScript(mood)
        }
    }

    fun knit(variantIndex: Int) {
        this.loadAndRun {
            val knit = SceneScript(GrandmaKnit.SceneFactory())
            knit.setSkinName("activity_knit")
            knit.setVariantIndex(variantIndex)
            runScript(knit)
        }
    }

    /**
     * Read from the village on every access; it is not cached.
     */
    private val partnerActor: Cow
        get() {
            return this.village.cow
        }

    /**
     * The first branch that starts a script returns. The order is: milking after 12 hours, cat
     * play at the tree, bowl take-out, bowl take-in, knitting, and then up to 64 random moods; if
     * none of these starts, only the timer is re-armed.
     */
    fun updateState() {
        if (this.isDisposed()) {
            return
        }
        val cat = this.village.lookActor
        val now = TimeUtils.now()
        // 12 * 60 * 60 * 1000 ms is 12 hours since the stored milking time. If the cow refuses the
        // activity, control falls through to the checks below.
        if (TimeUtils.now() - this.landscapeInfo.getTimestamp("cow_milking_timestamp") > 12 * 60 * 60 * 1000) {
            // The cow must be away from its spot or at the home location; otherwise the check
            // throws and this round ends with the exception.
            if (this.partnerActor.isAtSpot && this.partnerActor.location !== this.village.landscapeModel.context.homeLocation) {
                throw IllegalStateException("Check failed.")
            }
            val milkInteraction = GrandmaMilkInteraction(this, this.partnerActor)
            milkInteraction.rollMilkParams()
            this.lookTarget = milkInteraction
            this.goingActivity = milkInteraction.getActivityName()
            if (this.partnerActor.tryStartActivity(milkInteraction.getActivityName())) {
                this.runScript(milkInteraction.MilkScript())
                return
            }
        }
        // Applies only while the cat is at the tree, and then with a one-in-two chance; if the cat
        // refuses the play, control also falls through.
        if (cat.location === WalkTransitionBase.Spot.TREE && Random.nextFloat() < 0.5f) {
            var playWithGrandma = CatPlayWithGrandma(this, cat)
            this.lookTarget = playWithGrandma
            if (cat.tryStartActivity(playWithGrandma.getPlayName())) {
                this.runActivityScript(playWithGrandma.getPlayName(), SceneScript(playWithGrandma.PlayAction()).apply {
                    // Named with the game, as the arena's start names it: it ends when the game is over.
                    setName(playWithGrandma.getPlayName())
                    // Clears the head's target once the play scene ends, so she stops following
                    // it.
                    onFinish = { this@Grandma.lookTarget = null }
                })
                return
            }
        }
        val milkBowlReady = this.village.milkBowl.isReady
        // If the bowl is not ready, there is a 1-in-8 chance (nextInt(8) == 0) of taking it out,
        // and the take-out time is recorded for the take-in check below.
        if (!milkBowlReady && Random.nextInt(8) == 0) {
            this.landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            this.startScript(GrandmaMilkBowlServeScript("take_out"))
            return
        }
        // A ready bowl that is not taken out is taken in once more than 15 * 60 * 1000 ms (15
        // minutes) have passed since take-out, or at once if it is not inside. The timestamp is
        // then reset.
        if (milkBowlReady && !this.village.milkBowl.isTakenOut && (now - this.landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 15 * 60 * 1000 || !this.village.milkBowl.isInside)) {
            this.landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            this.startScript(GrandmaMilkBowlServeScript("take_in"))
            return
        }
        // 10% chance of knitting with the default variant, since no variant index is set here,
        // unlike in knit().
        if (Random.nextFloat() < 0.1f) {
            val script = SceneScript(GrandmaKnit.SceneFactory())
            script.setSkinName("activity_knit")
            this.startScript(script)
            return
        }
        // Try random moods until one fits the current conditions
        repeat(64) {
            // Each try builds a fresh mood. An unsuitable mood is cancelled only if it is already
            // running, and is then dropped. If both mood kinds fail their conditions, all 64 tries
            // fail.
            val mood = this.createRandomMood()
            if (this.isMoodSuitable(mood)) {
                this.startScript(mood)
                return
            }
            if (mood.isRunning) {
                mood.cancel()
            }
        }
        // Reached only when nothing started; the next expiry runs this whole round again.
        this.scheduleTimer()
    }

    /** One round of her idle life now: she picks what to do. */
    fun wander() = updateState()

    /** She comes out of the house and walks to the swing on the tree (node 8). */
    fun walkToSwings() = playScript(object : GrandmaMood("grandma_walk_to_swings") {
        // Queued in order: the home exit with variant 2, a delay of 8, and then Complete, which
        // ends the mood.
        override fun onStart() {
            enqueueHomeExit(2)
            enqueueCommand(DelayAction(8))
            enqueueCommand(Complete())
        }
    })

    /** The two-actor scene she plays in; her head follows it. */
    fun setInteraction(scene: DualScriptBehavior?) {
        lookTarget = scene
    }

    @JvmName("setLookTargetScene")
    fun setLookTarget(scene: DualScriptBehavior?) = setInteraction(scene)

    /**
     * Read from landscape.info on every access.
     */
    private val landscapeInfo: LandscapeInfo
        get() = landscape.info

    /** Out of the house. */
    val isPresent: Boolean
        get() = shown

    /** Shows her again where she stands (her bench scene found her hidden). */
    fun spawn() = activate()

    /** What grandpa's actions leave her to do; they set an empty one when they start. */
    private var actorCallback: () -> Unit = {}

    /** Dresses her in the skin [name], as grandpa's setOutfit does him. */
    fun applyMode(name: String?) = setSkin2(name)

    fun setActorCallback(callback: () -> Unit) {
        actorCallback = callback
    }

    /** Arms her idle timer: when it expires and she is free, she picks a mood (onTimeSet). */
    private fun scheduleTimer() {
        // The expiry is seen in her tick (and loads her), so she ticks from the start, before any load.
        if (!isLoaded) setTicker(landscape.renderer.ticker)
        createPendingTimer()
    }

    /**
     * Short name for runScript, used by updateState and its branches.
     */
    private fun startScript(script: ScreenHost) = runScript(script)

    /**
     * Debug only. Each tap advances skinIndex and wraps it by the list size; with three names it
     * goes 1, 2, 0, 1, so the first tap shows the second skin.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!village.isDebug) return
        skinIndex++
        val names = skinNames
        skinIndex = skinIndex % names.size
        spineObject.skeleton.setSkin(names.get(skinIndex))
        spineObject.skeleton.setToSetupPose() // refresh
    }

    /**
     * Identity, pending walk animation and movement constants are set before anything loads. The
     * speeds are ordered idle above min above creep.
     */
    init {
        this.name = "grandma"
        this.assetName = "grandma"
        this.skinName = "grandma"
        this.textureNames = arrayOf("grandma.skel")
        pendingAnimation = "walk/0"
        this.facing = 1
        this.scale = 0.78124994f
        idleSpeed = 54.687496f
        minSpeed = 17.187498f
        creepSpeed = 10.937499f
    }

    /**
     * On ready she wears the russian skin. The shadow attachment takes the village shadow color,
     * and actor tracing follows the show_actor_trace setting.
     */
    override fun onReadyDefault() {
        this.spineObject.skeleton.setSkin("russian")
        this.spineObject.setAttachmentColor("shadow", this.village.shadowColor)
        this.village.setActorTrace(this, this.landscape.info.getBoolean("show_actor_trace"))
    }

    override fun onPreActivate() {
        // Runs only when no skin is stored: winter season gives winter; any other season gives
        // american on the west side and russian elsewhere. For example, summer on the west side
        // gives american.
        if (this.skin == null) {
            this.setSkin2(if (this.landscape.context.seasonModel.seasonId != "winter") if (this.landscape.context.geoLocation.side === Hemisphere.Side.WEST) "american" else "russian" else "winter")
        }
        // Throws if no skin ended up stored after setSkin2.
        this.spineObject.skeleton.setSkin(checkNotNull(this.skin))
        this.spineObject.skeleton.setToSetupPose()
    }

    override fun onTimeSet(deltaTime: Float) {
        updateState()
    }

    /**
     * Entry for going back inside. It plays the first home-in clip on track 0 and the door's
     * sprite track for the same duration, pairs the two only when both started, and then loops the
     * door's idle.
     */
    inner class OpenHomeInScript() : AnimCommands.Entry() {
        init {
            this.pair = Pair(AnimNames.homeIn[0], "grandma/open_home_in")
        }

        override fun execute() {
            this@Grandma.setDirection(1)
            val entryPair = checkNotNull(pair)
            speed = 1f
            val grandmaTrack = script.getAnimationQueue().startTrack(0, entryPair.first, false)
            val handTrack = village.doorController.startSpriteTrack(entryPair.second, script.trackDuration)
            if (grandmaTrack != null && handTrack != null) {
                this.script.trackPairs.add(Pair(grandmaTrack, handTrack))
            }
            village.doorController.play("idle", 1f, true)
        }
    }

    /**
     * Only walk/end is special. If the rig lacks it, walk/end_left is used, and if that is missing
     * too, walk/end_right. slopeBetween gets (0, walkSpeed) and (0.6, 0), the same 0..0.6 window
     * in which computeSpeed slows the end clips; the result is multiplied by 4.
     */
    override fun getAnimationSpeed(animName: String): Float {
        var speed: Float
        if (animName == "walk/end") {
            val slope = MathUtil.slopeBetween(Point(0.0f, walkSpeed), Point(0.6f, 0.0f))
            var aniName = animName
            val state = spineObject.state
            if (!state.hasAnimation(aniName)) {
                aniName = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(aniName)) {
                aniName = "walk/end_right"
            }
            val scaledWalkSpeed = walkSpeed * timeScale
            speed = scaledAnimDuration(aniName, scaledWalkSpeed, slope) * 4f
        } else {
            speed = super.getAnimationSpeed(animName)
        }
        return speed
    }

    /**
     * Cancelled scripts never re-arm the timer. A finish while unloaded throws. Paused, frozen or
     * test mode also skips re-arming, which leaves her idle until some entry point starts her.
     */
    override fun doScriptFinish(script: ScreenHost) {
        if (script.isCancelled) return
        if (!isLoaded) {
            throw IllegalStateException("$name is not loaded")
        }
        if (GameSpeed.paused || GameSpeed.isFrozen || GameSpeed.isTestMode) return
        this.scheduleTimer()
    }

    /**
     * Progress is first clamped to 0..1. On walk/start, speed is walkSpeed times the square root
     * of the smoothed value, so a smoothed 0.25 gives half speed. The three end clips fall
     * linearly as walkSpeed * (1 - p), so a smoothed 0.25 leaves three quarters. Other clips go to
     * super with the unclamped progress.
     */
    override fun computeSpeed(aniName: String, progress: Float): Float {
        var speed = 0.0f
        var p = progress.coerceIn(0.0f, 1.0f)
        when (aniName) {
            "walk/start" -> {
                p = MathUtil.smoothStep(p, 0.45f, 1.0f)
                speed = (walkSpeed - 0.0f) * p.pow(0.5f)
            }
            "walk/end" -> {
                p = MathUtil.smoothStep(p, 0.0f, 0.6f)
                val full = walkSpeed
                speed = full + (0.0f - full) * p
            }
            "walk/end_right" -> {
                p = MathUtil.smoothStep(p, 0.0f, 0.6f)
                val full = walkSpeed
                speed = full + (0.0f - full) * p
            }
            "walk/end_left" -> {
                p = MathUtil.smoothStep(p, 0.0f, 0.6f)
                val full = walkSpeed
                speed = full + (0.0f - full) * p
            }
            else -> return super.computeSpeed(aniName, progress)
        }
        return speed
    }

    /**
     * The tap listener is added here and removed in doRemoved, so it lives only while she is
     * added.
     */
    override fun doAdded() {
        super.doAdded()
        this.onTap.add(::onTap)
    }

    override fun doRemoved() {
        super.doRemoved()
        this.onTap.remove(::onTap)
    }

    fun start() {
        // She starts in the house, hidden at the door, and comes out when her first scene asks.
        resetPosition()
        // A take-out 15 minutes old or newer still counts as out, so the bowl is refilled. After
        // that limit, updateState takes the bowl in instead.
        if (TimeUtils.now() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 15 * 60 * 1000) {
            village.milkBowl.refill()
        }
        this.scheduleTimer()
    }

    /**
     * Each call builds a new entry.
     */
    override fun getHeadState(): AnimCommands.Entry {
        return OpenHomeInScript()
    }

    /**
     * True only when the current script is a bench or coffee mood whose current command is exactly
     * that mood's own action class. Any other command, or no command (a null class), gives false.
     */
    val isMoodScriptRunning: Boolean
        get() {
            val script = script ?: return false
            if (script is GrandmaBenchScript) {
                return script.getCurrentAction().getActionName() in listOf(GrandmaBenchScript.BenchAction::class)
            }
            if (script is GrandmaCoffeeScript) {
                return script.getCurrentAction().getActionName() in listOf(GrandmaCoffeeScript.CoffeeAction::class)
            }
            return false
        }

    /**
     * Forces milking, unlike updateState. Once both actors are loaded, scripts are cancelled. The
     * lambda handed to CowMilk puts the cow at home at x -1 facing direction 2 with the variant,
     * and grandma's milk script gets the same variant. check throws if the cow refuses.
     */
    fun milkCow(variantIndex: Int = 0) {
        this.loadAndRun {
            partnerActor.loadAndRun {
                this.cancelScript()
                partnerActor.cancelScript()
                partnerActor.runScript(CowMilk { milk ->
                    partnerActor.location = village.landscapeModel.context.homeLocation
                    partnerActor.setWorldX(-1.0f)
                    partnerActor.setDirection(2)
                    partnerActor.applyWorldPosition()
                    milk.setVariantIndex(variantIndex)
                })
                val milkInteraction = GrandmaMilkInteraction(this, partnerActor)
                milkInteraction.rollMilkParams()
                this.goingActivity = milkInteraction.getActivityName()
                this.lookTarget = milkInteraction
                check(partnerActor.tryStartActivity(milkInteraction.getActivityName()))
                val milkScript = milkInteraction.MilkScript()
                milkScript.setVariantIndex(variantIndex)
                runScript(milkScript)
            }
        }
    }

    fun runTest() {
        this.loadAndRun { this.runScript(GrandmaTestbedScript()) }
    }

    /**
     * afterRun is called right after runScript returns, inside the load callback, not when the
     * bench mood ends.
     */
    fun poseForPortrait(variantIndex: Int = 0, afterRun: () -> Unit = {}) {
        this.loadAndRun {
            val mood = GrandmaBenchScript(0)
            mood.setVariantIndex(variantIndex)
            runScript(mood)
            afterRun()
        }
    }

    /**
     * Every test must pass: season listed; cloud id listed, or no cloud list; air temperature in
     * range when provided; felt temperature (wind chill if provided, else air) in the feels-like
     * range when provided; month listed; helper inactive unless ignored; no falling precipitation
     * or storm unless allowed. Ranges are inclusive, so with max 10 a value of 10 passes. A mood
     * id without a registry entry throws.
     */
    private fun isMoodSuitable(mood: GrandmaMood): Boolean {
        val condition = checkNotNull(ConditionRegistry.conditions[mood.id])
        val temperatureRange = condition.temperature.min..condition.temperature.max
        val feelsLikeRange = condition.feelsLike.min..condition.feelsLike.max
        val weather = this.landscape.context.weather
        val month = TimeUtils.getMonth(this.landscape.context.moment.getLocalTime())
        val sd = this.landscape.context.weather.sky
        val clouds = sd.clouds.id
        val precipitation = sd.precipitation

        val currentTemperature = if (weather.wind.chill.isProvided()) weather.wind.chill else weather.temperature
        return (condition.seasons.contains(this.landscape.context.seasonModel.seasonId)
                && (condition.clouds.isEmpty() || clouds in condition.clouds)
                && (!weather.temperature.isProvided() || weather.temperature.value in temperatureRange)
                && (!currentTemperature.isProvided() || currentTemperature.value in feelsLikeRange)
                && month in condition.months
                && (condition.ignoresHelper || !this.grandmaHelper.isActive())
                && (condition.allowsPrecipitation || !precipitation.isFalling())
                && (condition.allowsStorm || !sd.isStormy()))
    }


    private fun createRandomMood(): GrandmaMood {
        // Bench (constructed with 0) and coffee have equal odds, since nextInt(2) yields only 0 or
        // 1.
        val moodIndex = Random.nextInt(2)
        val mood: GrandmaMood
        when (moodIndex) {
            0 -> {
                mood = GrandmaBenchScript(0)
            }
            1 -> {
                mood = GrandmaCoffeeScript()
            }
            else -> throw Exception("Unknown mood")
        }
        return mood
    }

    /**
     * Three skins for each side; only the first differs, american on the west side and russian
     * otherwise. onTap cycles through this list.
     */
    private val skinNames: List<String>
        get() {
            return if (this.landscape.context.geoLocation.side === Hemisphere.Side.WEST) listOf(
                "american",
                "swim",
                "winter"
            ) else listOf("russian", "swim", "winter")
        }
    /**
     * Built from the same view; isMoodSuitable asks it whether the helper is active.
     */
    private val grandmaHelper: GrandmaHelper = GrandmaHelper(view)

}

/** Scripts take their variant as their flags (the arena's setIndex); 1 starts them in place. */
private fun ScriptSpineActor.setVariantIndex(variantIndex: Int) {
    // Replaces the whole flags value with the variant.
    flags = variantIndex
}

/** The command the script is running. */
private fun ScriptSpineActor.getCurrentAction(): Command? = commandQueue.current()

/** Which action a command is: its class. */
private fun Command?.getActionName(): KClass<out Command>? = this?.let { it::class }
