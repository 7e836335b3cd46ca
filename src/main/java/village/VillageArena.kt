/*
 * Runs the village landscape scene: it loads the village's spine skeletons, creates the characters
 * as actors on one root layer, wires the sky, weather and context listeners, and tears all of it
 * down again. LandscapeBase drives it. createScripts starts the skeleton loads, doInit sets up
 * sound and the spine manager, and doAfterAttach needs those loads to have finished because it
 * unwraps each skeleton with checkNotNull. doDetach then removes the skeletons, actors and
 * listeners, and doDispose frees the skeletons and destroys the spine manager. handleCommand and
 * the start methods run scenes by waiting until every actor involved is idle. The many accessors
 * at the end hand the same few objects to scripts under different names.
 */
package village

import spine.actor.SpineActor
import ambient.SoundController
import animal.script.GoTargetScript
import animal.script.Pose
import arena.LandscapeBase
import audio.AudioSystem
import audio.SoundManager
import app.cat.Cat
import app.cat.CatRoofScene
import app.cat.CatScript
import chicken.ChickenFlock
import context.LandscapeContextDelta
import controller.BenchController
import controller.DoorController
import core.DebugFlags
import util.Directions
import village.cow.Cow
import dog.DogActor
import events.EventBus
import dog.GrandpaDogActor as DogScript
import app.cats.GrandpaDogActivity
import app.grandma.Grandma
import app.grandpa.ArtistScene
import app.grandpa.BenchScene
import app.grandpa.FishingScene
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaAppleTree
import app.grandpa.GrandpaCoffee
import app.grandpa.GrandpaDiggingActivity
import app.grandpa.GrandpaKiteScene
import app.grandpa.GrandpaPullupsActivity
import app.grandpa.GrandpaSleddingScene as GrandpaSledScene
import app.grandpa.GrandpaSnowmanActivity
import app.grandpa.GrandpaSunbatheScene
import app.grandpa.GrandpaSwimmingScene
import app.grandpa.GrandpaWalkAroundHouse
import app.grandpa.GrandpaWellScene
import app.grandpa.GrandpaWinterFishing
import app.grandpa.GrandpaWorkout
import app.grandpa.IceSkatingScene
import app.grandpa.MowScene
import app.grandpa.MushroomScene
import app.grandpa.PigPursuitScene
import app.grandpa.ShamanScene
import app.grandpa.SkiScene
import grandpa.ThinkingScene
import app.grandpa.WanderScene
import app.grandpa.WoodcutterScene
import horse.Horse
import human.HeadTurnHuman
import math.ColorRgba
import math.MathUtil
import navigation.Navigation as PathNetwork
import pig.Pig
import rs.core.event.DeltaEvent
import rs.core.p
import rs.core.task.Task
import rs.core.task.TaskGroup
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorLayer
import rs.lib.mp.gl.actor.ActorLayers
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.isDisposed
import rs.lib.mp.pixi.TrailLine
import rs.lib.mp.spine.SpineObject
import app.cats.CatPlayWithGrandma
import app.cats.DogEatsSausageInteraction
import app.cats.PattyCakeScene
import app.cats.PhotoScene
import scene.SausageScene
import app.cats.SnowballScript
import app.cats.StickPlayScene
import scene.SugarScene
import app.cats.SwingScene
import spine.SpineSystem
import tractor.Tractor
import tractor.TractorScript
import walk.LevelSet
import walk.WalkSettings
import walk.WalkTransitionBase
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import kotlin.random.Random
import landscape.Measures
import z5.ColorUtil

class VillageArena : LandscapeBase() {
    companion object {
        /**
         * Kept in the companion, so it is shared by every arena instance and outlives any one of
         * them. It is read twice, in createScripts to decide whether to load the snowman and in
         * doAfterAttach to decide whether to attach it. Changing it between those calls can leave
         * a loaded snowman unattached, or leave nothing loaded to attach.
         */
        private var isSnowmanForced = false

        fun setSnowmanForced(value: Boolean) {
            isSnowmanForced = value
        }
    }

    /**
     * Property initializers run in declaration order, and settings on the next line calls
     * getPathNetwork(), which reads paths. Moving this line below settings would make paths null
     * at that point.
     */
    private val paths = VillagePaths(this)
    private val settings = WalkSettings(getPathNetwork())
    val spineLoader = SpineLoader(this)
    val ambientSounds = SoundController()
    /**
     * The arena disposes it in doDetach. Only this class can replace it.
     */
    var director = VillageDirector(this)
        private set

    /**
     * The JvmName keeps the property's generated getter from clashing on the JVM with the explicit
     * getGrandpa() further down. The other JvmName annotations here do the same for getGrandma,
     * getDog, getBenchController, getWanderIds, getPlayIds, getMilkBowl, getSkyColor, getContainer
     * and setSnowmanSpine.
     */
    @get:JvmName("grandpaValue")
    lateinit var grandpa: GrandpaActor
    @get:JvmName("grandmaValue")
    lateinit var grandma: Grandma
    @get:JvmName("dogValue")
    lateinit var dog: DogActor
    /**
     * These lateinit actors are assigned only in createActors, so reading any of them before
     * doAfterAttach throws UninitializedPropertyAccessException. createActors can run again from
     * onIgnoreActorsChange and then replaces them.
     */
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    /**
     * Assigned in doAfterAttach from attachTree. The "pullups" command and startSwings wait on it,
     * so they need attach to have finished.
     */
    lateinit var tree: SpineActor
    private lateinit var tractor: Tractor
    lateinit var cat2: Cat
    @get:JvmName("chickenFlockValue")
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    @get:JvmName("benchControllerValue")
    lateinit var benchController: BenchController

    var wellActor: SpineActor? = null
    var fenceActor: SpineActor? = null
    var ballActor: SpineActor? = null

    /**
     * Zero until doInit creates the manager for info.id. doDispose sets it back to zero before it
     * destroys the manager.
     */
    var spineManager: Long = 0L
        private set

    // Spine objects
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    private var treeAddSpine: SpineObject? = null
    @set:JvmName("assignSnowmanSpine")
    var snowmanSpine: SpineObject? = null

    /**
     * Created on first access, which is the setPlaying call in doInit. stage must be usable by
     * then.
     */
    val soundManager: SoundManager by lazy { AudioSystem.createSoundManager(stage) }
    @get:JvmName("wanderIdsValue")
    val wanderIds: List<Int> = mutableListOf(24, 5, 0, 23, 1, 21, 22)
    @get:JvmName("playIdsValue")
    val playIds: List<Int> = mutableListOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Name of the storm animation last started on track 0 of the tree-add skeleton, or empty when
     * none is running. onSkyChange compares against it so it does not restart the same animation
     * on every sky change. doAfterAttach clears it.
     */
    private var currentWeatherAnim: String = ""
    val actorRoutes = ActorRoutes(this)

    override fun createLayer(): DisplayObject {
        return ActorLayer().apply { name = "arena" }
    }

    /**
     * The skeletons load together in one TaskGroup, started here and returned so the base class
     * can wait on it. Each callback stores its skeleton in a field that doAfterAttach reads later.
     * checkNotNull makes a load that delivers null fail in its callback rather than at attach
     * time.
     */
    override fun createScripts(): Task {
        val task = TaskGroup()
        task.add(spineLoader.loadDoor { doorSpine = checkNotNull(it) })
        task.add(spineLoader.loadWell { wellSpine = checkNotNull(it) })
        task.add(spineLoader.loadStump { stumpSpine = checkNotNull(it) })
        task.add(spineLoader.loadTree { treeSpine = checkNotNull(it) })
        task.add(spineLoader.loadTreeAdd { treeAddSpine = checkNotNull(it) })
        // The snowman spine is loaded only when it may be shown (recent or forced) or in showcase or
        // preview mode. Its result is not null-checked like the others, because attaching it is conditional.
        if (isSnowmanRecent() || isSnowmanForced || DebugFlags.isShowcase || DebugFlags.isPreview) {
            task.add(spineLoader.loadSnowman { snowmanSpine = it })
        }
        task.start()
        return task
    }

    // The snowman stays for a week after it was built
    private fun isSnowmanRecent(): Boolean {
        // Compares the model's current time with the stored build time, both in milliseconds. A
        // difference of exactly 604800000 still counts as recent because the test is <=, and one
        // millisecond more does not.
        return arenaContext.model.moment.getTime() - landscape.storage.getTimestamp("snowman_build_timestamp") <= 604800000L
    }

    /**
     * Each actor is added to rootLayer before its field is set. Nothing is started here: startAll,
     * the commands and the scenes do that. Because these fields are overwritten, the previous
     * actors have to be disposed first, which onIgnoreActorsChange does by calling disposeActors
     * just before.
     */
    private fun createActors() {
        chickenFlock = ChickenFlock(arenaContext)
        val grandpa = GrandpaActor(arenaContext)
        rootLayer.addChild(grandpa)
        this.grandpa = grandpa
        val grandma = Grandma(arenaContext)
        rootLayer.addChild(grandma)
        this.grandma = grandma
        val dog = DogActor(arenaContext)
        rootLayer.addChild(dog)
        this.dog = dog
        val cat = Cat(arenaContext)
        rootLayer.addChild(cat)
        this.cat = cat
        val horse = Horse(arenaContext)
        rootLayer.addChild(horse)
        this.horse = horse
        val cow = Cow(arenaContext)
        rootLayer.addChild(cow)
        this.cow = cow
        val pig = Pig(arenaContext)
        rootLayer.addChild(pig)
        this.pig = pig
        val tractor = Tractor(arenaContext)
        rootLayer.addChild(tractor)
        this.tractor = tractor
        val cat2 = Cat(arenaContext)
        rootLayer.addChild(cat2)
        this.cat2 = cat2
    }

    // Intentionally empty
    private fun onDebugAttach() {}

    /**
     * Starts grandpa, the chickens, grandma, the dog, the cat, the cow, the horse and the tractor.
     * pig and cat2 are created but are not started here.
     */
    fun startAll() {
        grandpa.start()
        chickenFlock.start()
        grandma.start()
        dog.start()
        cat.start()
        cow.start()
        horse.start()
        tractor.start()
    }

    /**
     * chickenFlock is disposed without a check. Every other actor is skipped when it is already
     * disposed, which happens in doDetach, where rootLayer.disposeChildren runs just before this
     * and may already have reached the actors on that layer.
     */
    fun disposeActors() {
        chickenFlock.dispose()
        if (!dog.isDisposed) {
            dog.dispose()
        }
        if (!cat.isDisposed) {
            cat.dispose()
        }
        if (!horse.isDisposed) {
            horse.dispose()
        }
        if (!cow.isDisposed) {
            cow.dispose()
        }
        if (!pig.isDisposed) {
            pig.dispose()
        }
        if (!tractor.isDisposed) {
            tractor.dispose()
        }
        if (!grandma.isDisposed) {
            grandma.dispose()
        }
        if (!grandpa.isDisposed) {
            grandpa.dispose()
        }
        if (!cat2.isDisposed) {
            cat2.dispose()
        }
    }

    /**
     * Registered on DebugFlags.ignoreActors in doInit. The work is posted to the renderer's thread
     * controller, so it runs there rather than on the caller's thread. When ignoring is turned on,
     * the actors are recreated but left unstarted. When it is turned off, the current actors are
     * started.
     */
    fun onIgnoreActorsChange(value: Boolean) {
        renderer.getThreadController().post {
            if (value) {
                disposeActors()
                createActors()
            } else {
                startAll()
            }
        }
    }

    /**
     * The nested whenIdle calls make the body run only once both grandpa and grandma are idle.
     * Both are reset and the scene is prepared, and only grandpa enters the interaction and holds
     * the scene. Each of them then gets an exclusive HeadTurnHuman script with the scene's
     * interaction name and the same mode index, so the two halves line up.
     */
    fun startPattyCake(mode: Int = 0) {
        grandpa.whenIdle {
            grandma.whenIdle {
                grandpa.reset()
                grandma.reset()
                val scene = PattyCakeScene(grandpa, grandma)
                scene.prepare()
                grandpa.enterInteraction(scene.interactionName)
                grandpa.setInteraction(scene)
                val grandmaScript = HeadTurnHuman(scene.GrandmaBody())
                grandmaScript.setName(scene.interactionName)
                grandmaScript.setIndex(mode)
                grandmaScript.setExclusive(true)
                grandma.playScript(grandmaScript)
                val grandpaScript = HeadTurnHuman(scene.GrandpaBody())
                grandpaScript.setName(scene.interactionName)
                grandpaScript.setIndex(mode)
                grandpaScript.setExclusive(true)
                grandpa.runActivity(grandpaScript)
            }
        }
    }

    /**
     * Follows the same sequence as startPattyCake, with PhotoScene, and takes no default mode.
     */
    fun startPhoto(mode: Int) {
        grandpa.whenIdle {
            grandma.whenIdle {
                grandpa.reset()
                grandma.reset()
                val scene = PhotoScene(grandpa, grandma)
                scene.prepare()
                grandpa.enterInteraction(scene.interactionName)
                grandpa.setInteraction(scene)
                val grandmaScript = HeadTurnHuman(scene.GrandmaBody())
                grandmaScript.setName(scene.interactionName)
                grandmaScript.setIndex(mode)
                grandmaScript.setExclusive(true)
                grandma.playScript(grandmaScript)
                val grandpaScript = HeadTurnHuman(scene.GrandpaBody())
                grandpaScript.setName(scene.interactionName)
                grandpaScript.setIndex(mode)
                grandpaScript.setExclusive(true)
                grandpa.runActivity(grandpaScript)
            }
        }
    }

    /**
     * Follows the same sequence as startPattyCake, with SnowballScript.
     */
    fun startSnowball(mode: Int = 0) {
        grandpa.whenIdle {
            grandma.whenIdle {
                grandpa.reset()
                grandma.reset()
                val scene = SnowballScript(grandpa, grandma)
                scene.prepare()
                grandpa.enterInteraction(scene.interactionName)
                grandpa.setInteraction(scene)
                val grandmaScript = HeadTurnHuman(scene.GrandmaBody())
                grandmaScript.setName(scene.interactionName)
                grandmaScript.setIndex(mode)
                grandmaScript.setExclusive(true)
                grandma.playScript(grandmaScript)
                val grandpaScript = HeadTurnHuman(scene.GrandpaBody())
                grandpaScript.setName(scene.interactionName)
                grandpaScript.setIndex(mode)
                grandpaScript.setExclusive(true)
                grandpa.runActivity(grandpaScript)
            }
        }
    }

    /**
     * Adds an outer wait on the tree actor, so the swing scene starts only once the tree, grandpa
     * and grandma are all idle. Unlike the other pair scenes, the scene is not prepared before
     * grandpa enters the interaction.
     */
    fun startSwings(mode: Int) {
        tree.whenIdle {
            grandpa.whenIdle {
                grandma.whenIdle {
                    grandpa.reset()
                    grandma.reset()
                    val scene = SwingScene(grandpa, grandma)
                    grandpa.enterInteraction(scene.interactionName)
                    grandpa.setInteraction(scene)
                    val grandmaScript = HeadTurnHuman(scene.GrandmaBody())
                    grandmaScript.setName(scene.interactionName)
                    grandmaScript.setIndex(mode)
                    grandmaScript.setExclusive(true)
                    grandma.playScript(grandmaScript)
                    val grandpaScript = HeadTurnHuman(scene.GrandpaBody())
                    grandpaScript.setName(scene.interactionName)
                    grandpaScript.setIndex(mode)
                    grandpaScript.setExclusive(true)
                    grandpa.runActivity(grandpaScript)
                }
            }
        }
    }

    /**
     * Waits for grandma and the cat to be idle, then grandma holds the interaction. The cat's part
     * depends on mode, and grandma's HeadTurnHuman script is not marked exclusive here.
     */
    fun startGrandmaCatPlay(mode: Int) {
        grandma.whenIdle {
            cat.whenIdle {
                grandma.reset()
                cat.reset()
                val scene = CatPlayWithGrandma(grandma, cat)
                grandma.enterInteraction(scene.interactionName)
                grandma.setInteraction(scene)
                // With mode 1 the cat takes the scene's cat body inside a fresh CatScript under
                // the scene's interaction name.
                if (mode == 1) {
                    val catScript = CatScript()
                    catScript.setName(scene.interactionName)
                    catScript.setBody(scene.CatBody())
                    cat.runScript(catScript)
                } else if (!cat.isInInteraction("cat_play_grandma")) {
                    cat.getScript()?.cancel()
                    cat.leaveInteraction()
                    cat.setDirection(2)
                    cat.setLocation(WalkTransitionBase.Place.TREE)
                    cat.runScript(CatScript { it.climbTree() })
                    check(cat.isInInteraction("cat_play_grandma")) { "cat is not allowed to play" }
                }
                val script = HeadTurnHuman(scene.GrandmaBody())
                script.setName(scene.interactionName)
                script.setIndex(mode)
                grandma.playScript(script)
            }
        }
    }

    /**
     * The dog is reset and moved to the road before the scene is prepared, so the scene sees the
     * dog there. Grandpa enters "dog_eats_sausage" and leaves it when his HeadTurnHuman activity
     * ends.
     */
    fun startSausage(mode: Int = 1) {
        grandpa.whenIdle {
            dog.whenIdle {
                val interactionName = "dog_eats_sausage"
                grandpa.reset()
                dog.reset()
                dog.setLocation(WalkTransitionBase.Place.ROAD)
                val scene: DogEatsSausageInteraction = SausageScene(grandpa, dog)
                scene.prepare()
                grandpa.enterInteraction(interactionName)
                grandpa.setInteraction(scene)
                // Only bit 0 of mode is tested. Mode 1 or 3 runs the full dog part, while mode 0
                // or 2 leaves the dog idling opposite grandpa at the scene's dog place.
                if ((mode and 1) != 0) {
                    dog.setPose(Pose.STAND)
                    dog.enterInteraction(interactionName)
                    val dogScript = DogScript()
                    dogScript.setBody(scene.DogBody())
                    // The child finishes once grandpa no longer allows idling under this
                    // interaction name. The dog then leaves the interaction in the completion
                    // callback.
                    dogScript.runChild(DogSausageScript(mode, this, interactionName)) { dog.leaveInteraction() }
                    dog.runScript(dogScript)
                } else {
                    dog.setPose(Pose.STAND)
                    dog.setDirection(Directions.opposite(scene.getDirection()))
                    dog.setLocation(scene.getDogPlace())
                    dog.runScript(DogScript {
                        it.idle()
                        // When the idle script ends, check throws unless the dog is still in the
                        // interaction.
                        it.onFinish { check(dog.isInInteraction(interactionName)) }
                    })
                }
                val script = HeadTurnHuman(scene.GrandpaBody())
                script.setIndex(mode)
                grandpa.runActivity(script) { grandpa.leaveInteraction() }
            }
        }
    }

    /**
     * Sets up the stick play on the road. The dog first faces away from the scene direction, and
     * scene.begin() runs after the dog is placed but before grandpa's activity starts.
     */
    private fun startDogPlay(mode: Int) {
        grandpa.whenIdle {
            dog.whenIdle {
                val interactionName = "play_dog_stick"
                grandpa.reset()
                dog.reset()
                val place = WalkTransitionBase.Place.ROAD
                dog.setLocation(place)
                val scene = StickPlayScene(grandpa, dog)
                scene.prepare()
                grandpa.enterInteraction(interactionName)
                grandpa.setInteraction(scene)
                dog.setDirection(Directions.opposite(scene.getDirection()))
                // Odd modes put the dog into the interaction with the scene's dog body. Even modes
                // make the dog sit beside grandpa and check on finish that it is still in the
                // interaction.
                if ((mode and 1) != 0) {
                    dog.enterInteraction(interactionName)
                    val dogScript = DogScript()
                    dogScript.setIndex(mode)
                    dogScript.setBody(scene.DogBody())
                    dog.runScript(dogScript)
                } else {
                    dog.setLocation(place)
                    dog.setDirection(scene.getDirection())
                    // The dog stands 200 units from the scene's start x, on the side whose sign
                    // Directions.sign gives for the scene direction. With a sign of 1 and a start
                    // x of 500 the dog is at 700, with -1 it is at 300. The setDirection above
                    // turns it back to face the scene direction.
                    dog.setWorldX(scene.getStartX() + Directions.sign(scene.getDirection()) * 200.0f)
                    dog.runScript(DogScript {
                        it.setPose(Pose.SIT)
                        it.onFinish { check(dog.isInInteraction(interactionName)) }
                    })
                }
                scene.begin()
                val script = HeadTurnHuman(scene.GrandpaBody())
                script.setIndex(mode)
                grandpa.runActivity(script) { grandpa.leaveInteraction() }
            }
        }
    }

    /**
     * Same shape as startSausage, with SugarScene and DogEatScript. Its child has no completion
     * callback, so the dog does not leave the interaction when the child ends.
     */
    private fun startSugar(mode: Int) {
        grandpa.whenIdle {
            dog.whenIdle {
                // Uses the same interaction name as startSausage, so the state and checks of the
                // two scenes are keyed alike.
                val interactionName = "dog_eats_sausage"
                grandpa.reset()
                dog.reset()
                dog.setLocation(WalkTransitionBase.Place.ROAD)
                val scene: DogEatsSausageInteraction = SugarScene(grandpa, dog)
                scene.prepare()
                grandpa.enterInteraction(interactionName)
                grandpa.setInteraction(scene)
                dog.setDirection(Directions.opposite(scene.getDirection()))
                if ((mode and 1) != 0) {
                    dog.enterInteraction(interactionName)
                    val dogScript = DogScript()
                    dogScript.setBody(scene.DogBody())
                    dogScript.runChild(DogEatScript(mode, this, interactionName))
                    dog.runScript(dogScript)
                } else {
                    dog.runScript(DogScript {
                        it.idle()
                        it.onFinish { check(dog.isInInteraction(interactionName)) }
                    })
                }
                val script = HeadTurnHuman(scene.GrandpaBody())
                script.setIndex(mode)
                grandpa.runActivity(script) { grandpa.leaveInteraction() }
            }
        }
    }

    /**
     * Does not wait for the cat to be idle. playScript gets a wrapper CatScript whose wander step
     * runs a GoTargetScript to the roof target, and the wrapper and child carry the same mode
     * index.
     */
    private fun startCatRoof(mode: Int) {
        val script = CatScript { wander ->
            val goScript = GoTargetScript(CatRoofScene.Target())
            goScript.setIndex(mode)
            wander.runChild(goScript)
        }
        script.setIndex(mode)
        cat.playScript(script)
    }

    /**
     * Waits for both cats and resets both, but only the first cat gets a script. That script
     * places the cat on the road at the end of its viewport world-x range, facing a random one of
     * the two directions, and then walks it in.
     */
    private fun startCatFight(mode: Int) {
        cat.whenIdle {
            cat2.whenIdle {
                cat.reset()
                cat2.reset()
                val script = CatScript {
                    cat.setLocation(WalkTransitionBase.Place.ROAD)
                    cat.setDirection(if (Random.nextBoolean()) 1 else 2)
                    cat.setWorldX(cat.getViewportWorldXRange().end)
                    it.walkIn()
                }
                script.setIndex(mode)
                cat.runScript(script)
            }
        }
    }

    /**
     * The cat sits on the bench facing direction 2 while grandma knits with the same mode. The two
     * run independently once both have started.
     */
    private fun startClew(mode: Int) {
        grandma.whenIdle {
            cat.whenIdle {
                grandma.reset()
                cat.reset()
                cat.setDirection(2)
                cat.setLocation(WalkTransitionBase.Place.BENCH)
                val script = CatScript { it.sitOnBench() }
                script.setIndex(mode)
                cat.runScript(script)
                grandma.knit(mode)
            }
        }
    }

    /**
     * The alpha depends only on whether the season value equals "winter", and any other season
     * gets the second colour. skyColor and shadowColor both derive from this.
     */
    fun getSkyColor(): ColorRgba {
        return if (arenaContext.model.getSeason().getValue() == "winter") {
            ColorRgba(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        } else {
            ColorRgba(0.0f, 0.0f, 0.0f, 0.27450982f)
        }
    }

    override fun getWalkSettings(): WalkSettings = settings

    override fun getPathNetwork(): PathNetwork = paths.getNetwork()

    /**
     * Both this and requireVillageLandscape cast the same way, so either one throws
     * ClassCastException when landscape is not a VillageLandscape.
     */
    fun getVillageLandscape(): VillageLandscape = landscape as VillageLandscape
    fun requireVillageLandscape(): VillageLandscape = landscape as VillageLandscape

    /**
     * Toggles a green 2-pixel trail line for actor on rootLayer. It returns early when the wanted
     * state already holds, so repeated calls with the same value change nothing.
     */
    fun setActorTrace(actor: SpineActor, visible: Boolean) {
        val hasTrace = actor.trail != null
        if (visible == hasTrace) return
        if (visible) {
            val trace = TrailLine(landscape.projector, rootLayer)
            trace.setColor(ColorUtil.rgbToColor(0f, 1f, 0.2f))
            trace.setAlpha(1.0f)
            trace.setLineWidth(2.0f)
            trace.name = "${actor.name}_trace"
            rootLayer.addChild(trace)
            actor.trail = trace
        } else {
            // This branch is reached only when a trail exists, because of the early return above.
            // The actor's trail reference is cleared, so showing it again adds a new one.
            rootLayer.removeChild(checkNotNull(actor.trail))
            actor.trail = null
        }
    }

    /**
     * Runs before attach. The listener added here is removed in doDispose, not doDetach, so it
     * stays for the arena's whole lifetime.
     */
    override fun doInit() {
        name = "arena"
        soundManager.setPlaying(isPlaying())
        spineManager = SpineSystem.runtime.bridge.createSpineManager(info.id)
        DebugFlags.ignoreActors.addListener(::onIgnoreActorsChange)
        setLoadAsync(true)
        // Makes every walk level draw into rootLayer, the same layer the actors are added to.
        pathBuilder.levels.forEach { it.container = rootLayer }
    }

    /**
     * The order matters here. The door skeleton must exist before DoorController is built, the
     * actors must exist before startAll, and the tree field is set only once attachTree runs. The
     * loaded skeletons must already be there, because every checkNotNull here throws
     * IllegalStateException if a load has not delivered.
     */
    override fun doAfterAttach() {
        p("[${info.id}] === VillageArena.doAfterAttach()")
        ActorLayers.setup(rootLayer)
        paths.update()
        getWalkSettings().attach(landscape.view)
        currentWeatherAnim = ""
        landscape.context.onChange.add(::onLandscapeContextChange)
        landscape.view.sky.onChange.add(::onSkyChange)
        landscape.view.model.weather.onChange.add(::onWeatherChange)
        val door = checkNotNull(doorSpine)
        doorController = DoorController(door, arenaContext)
        benchController = BenchController(arenaContext)
        createActors()
        // Actors are created but left still when actors are ignored, or in preview or showcase
        // mode.
        if (!DebugFlags.ignoreActors.value && !DebugFlags.isPreview && !DebugFlags.isShowcase) {
            startAll()
        }
        spineLoader.attachWell(checkNotNull(wellSpine))
        spineLoader.attachStump(checkNotNull(stumpSpine))
        tree = spineLoader.attachTree(checkNotNull(treeSpine))
        spineLoader.attachTreeAdd(checkNotNull(treeAddSpine))
        // The attach condition differs from the load condition: a snowman loaded for showcase or
        // preview alone is not attached.
        if (isSnowmanRecent() || isSnowmanForced) {
            spineLoader.attachSnowman(snowmanSpine)
        }
        // Applies the current wind once at attach. onSkyChange does not read its argument, so null
        // is fine here.
        onSkyChange(null)
        if (DebugFlags.isDebug) {
            onDebugAttach()
        }
        p("[${info.id}] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Sound plays exactly when the arena is not paused.
     */
    override fun doPlayChange(paused: Boolean) {
        soundManager.setPlaying(!paused)
    }

    /**
     * Returns false before attach, because the actors and tree are not set yet, and for any
     * command not listed. Every listed command returns true, even when it only queues work behind
     * whenIdle.
     */
    override fun handleCommand(command: String?): Boolean {
        if (!isAttached) {
            return false
        }
        when (command) {
            "snowman" -> {
                val script = GrandpaSnowmanActivity()
                script.setIndex(3)
                grandpa.runActivity(script)
            }
            "sunbathe" -> {
                grandpa.reset()
                val script = GrandpaSunbatheScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "artist" -> grandpa.runActivity(ArtistScene(0))
            "bucket" -> grandpa.runActivity(GrandpaWellScene())
            "guitar" -> {
                grandpa.reset()
                val script = BenchScene(1)
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "test_cat" -> {
                // Only this command checks whether the cat was ever created. The others assume
                // attach has run createActors.
                if (::cat.isInitialized) {
                    cat.whenIdle { cat.runTest() }
                }
            }
            "test_cow" -> cow.whenIdle { cow.runTest() }
            "test_dog" -> dog.whenIdle { dog.runTest() }
            "tractor" -> tractor.whenIdle {
                tractor.runScript(TractorScript {
                    it.setIndex(1)
                    it.drive()
                })
            }
            "test_grandma" -> grandma.whenIdle { grandma.runTest() }
            "test_grandpa" -> grandpa.whenIdle { grandpa.runTest() }
            "scythe" -> {
                val script = MowScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "sleigh" -> {
                val script = GrandpaSledScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "swings" -> startSwings(1)
            "grandma_cat_play" -> startGrandmaCatPlay(1)
            "tamburin" -> {
                val script = ShamanScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "patty_cake" -> startPattyCake()
            "pullups" -> tree.whenIdle {
                val script = GrandpaPullupsActivity()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "1" -> {
                p("1")
                startCatRoof(1)
            }
            "2" -> {
                p("2")
                grandma.whenIdle { grandma.walkToSwings() }
                startSwings(1)
            }
            "axe" -> {
                grandpa.reset()
                grandpa.runActivity(WoodcutterScene())
            }
            "cat" -> {
                cat.reset()
                cat.start()
            }
            "cow" -> cow.runScene()
            "cup" -> {
                val script = GrandpaCoffee()
                script.setIndex(3)
                grandpa.runActivity(script)
            }
            "dog" -> {
                dog.reset()
                dog.start()
            }
            "ski" -> grandpa.runActivity(SkiScene())
            "bone" -> dog.playWithBone()
            "book" -> {
                grandpa.reset()
                val script = BenchScene(3)
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "cart" -> {
                horse.reset()
                grandpa.whenIdle { horse.playScript(horse.createCartScript()) }
            }
            "clew" -> startClew(1)
            "duck" -> grandpa.runActivity(GrandpaSwimmingScene(true))
            "fish" -> {
                // The season chooses the scene: GrandpaWinterFishing in winter, FishingScene
                // otherwise. Both get index 1.
                val script = if (landscape.context.getSeason().getValue() == "winter") {
                    GrandpaWinterFishing()
                } else {
                    FishingScene()
                }
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "kite" -> grandpa.runActivity(GrandpaKiteScene())
            "milk" -> grandma.milkCow()
            "mona" -> grandma.poseForPortrait(3) {
                val script = ArtistScene(1)
                script.setIndex(2)
                grandpa.runActivity(script)
            }
            "swim" -> grandpa.runActivity(GrandpaSwimmingScene(false))
            "tree" -> {
                val script = WanderScene.create(GrandpaAppleTree())
                script.setIndex(1)
                grandpa.playScript(script)
            }
            "yoga" -> {
                val script = GrandpaWorkout(2)
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "cat_roof" -> startCatRoof(1)
            "bench" -> {
                grandpa.reset()
                val script = BenchScene(0)
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "horse" -> {
                grandpa.reset()
                // Picks one of the three ride variants 0, 1 and 6 at random on each call.
                val variants = listOf(0, 1, 6)
                horse.playScript(horse.createRideScript(variants.random()))
            }
            "photo" -> startPhoto(1)
            "spade" -> {
                val script = GrandpaDiggingActivity()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "sugar" -> startSugar(1)
            "turns" -> grandpa.runActivity(GrandpaWalkAroundHouse())
            "grandma" -> grandma.whenIdle { grandma.wander() }
            "balalayka" -> {
                grandpa.reset()
                val script = BenchScene(2)
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "snowball" -> startSnowball(1)
            "mushroom" -> {
                grandpa.reset()
                val script = MushroomScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "dog_play" -> startDogPlay(1)
            "thinking" -> {
                val script = ThinkingScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "cat_fight" -> startCatFight(1)
            "workout" -> {
                // Random.nextInt(3) gives 0, 1 or 2, so the workout variant differs between calls.
                val script = GrandpaWorkout(Random.nextInt(3))
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            "pig_chase" -> grandpa.runActivity(PigPursuitScene())
            "sausage" -> startSausage(1)
            "test_horse" -> horse.whenIdle { horse.runTest() }
            "skating" -> {
                val script = IceSkatingScene()
                script.setIndex(1)
                grandpa.runActivity(script)
            }
            else -> return false
        }
        // Reached by every listed command, including those that only queue their work.
        return true
    }

    /**
     * The skeletons are disposed here, after doDetach has taken them out of their actors. The
     * spine manager is destroyed only after super.doDispose, and its consistency must check out,
     * or check throws.
     */
    override fun doDispose() {
        p("[${info.id}] === VillageArena.doDispose()")
        // A second dispose throws IllegalStateException here.
        check(!disposed) { "VillageArena is already disposed" }

        // Dispose spines
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        disposeSpine(snowmanSpine)

        soundManager.dispose()
        DebugFlags.ignoreActors.removeListener(::onIgnoreActorsChange)
        super.doDispose()
        // The field is zeroed before the manager is destroyed, so nothing reads a destroyed handle
        // through spineManager afterwards.
        val manager = spineManager
        spineManager = 0L
        check(SpineSystem.runtime.checkConsistency(manager))
        SpineSystem.runtime.bridge.destroySpineManager(manager)
        p("[${info.id}] === ~VillageArena.doDispose()")
    }

    /**
     * Undoes doAfterAttach. Controllers and the director go first, then the named skeleton
     * containers give up their skeletons, then rootLayer's children and the actors are disposed,
     * and finally the listeners and ambient sounds.
     */
    override fun doDetach() {
        p("[${info.id}] === VillageArena.doDetach()")

        doorController.dispose()
        director.dispose()
        // Each skeleton is taken out of its named actor before rootLayer.disposeChildren runs, so
        // those actors no longer hold the skeletons that doDispose frees through disposeSpine.
        removeSpine(rootLayer.getChildByName("door_spn"), doorSpine)
        removeSpine(rootLayer.getChildByName("well_spn"), wellSpine)
        removeSpine(rootLayer.getChildByName("stump_spn"), stumpSpine)
        removeSpine(rootLayer.getChildByName("tree_spn"), treeSpine)
        removeSpine(rootLayer.getChildByName("tree_add_spn"), treeAddSpine)
        wellActor?.dispose()
        wellActor = null
        fenceActor?.dispose()
        fenceActor = null
        // The snowman container is searched for recursively and emptied only when it really is the
        // snowman's parent. When neither exists, both sides are null and the test passes, but
        // removeSpine then does nothing because its target is not an Actor.
        val snowmanContainer = rootLayer.getChildByNameOrNullRecursive("snowman_spn")
        if (snowmanSpine?.parent == snowmanContainer) {
            removeSpine(snowmanContainer, snowmanSpine)
        }
        rootLayer.disposeChildren()
        disposeActors()

        // Detach listeners
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.view.sky.onChange.remove(::onSkyChange)
        landscape.view.model.weather.onChange.remove(::onWeatherChange)
        ambientSounds.stopAll()
        ambientSounds.dispose()

        p("[${info.id}] === ~VillageArena.doDetach()")
    }

    override fun onLandscapeInfo(delta: LandscapeInfoDelta) {
        paths.update()
    }

    /**
     * Refreshes the chickens only when the time or everything changed.
     */
    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // The cast throws on null, so this listener expects a real event, unlike onSkyChange.
        event as DeltaEvent
        val delta = event.delta as LandscapeContextDelta
        if (delta.all || delta.time) {
            chickenFlock.update()
        }
    }

    /**
     * Turns the wind's sign and size into a sway on track 1 of the tree skeleton and a storm
     * animation on track 0 of the tree-add skeleton. It returns early when a skeleton, its track
     * or the tree-add actor is missing.
     */
    private fun onSkyChange(event: DeltaEvent?) {
        val windSign = Math.signum(landscape.context.wind)
        val windSpeed = Math.abs(landscape.context.wind)
        // Wind pressure normalized to 1 at 15 m/s
        val windStrength = Math.min(Math.max(0.6125f * (windSpeed * windSpeed) / 137.8125f, 0.0f), 1.0f)

        val treeState = treeSpine?.state ?: return
        val currentAnim = treeState.getCurrent(1) ?: return
        // The sway points against the wind. A wind of -10 gives a sign of -1 and an alpha of about
        // +0.444.
        currentAnim.alpha = -windSign * windStrength

        val treeAdd = rootLayer.getChildByName("tree_add_spn") as? Actor ?: return
        val treeAddState = treeAddSpine?.state ?: return
        // A positive wind faces the actor in direction 1, and zero or a negative wind faces it in
        // direction 2.
        treeAdd.setDirection(if (windSign > 0.0f) 1 else 2)
        var track = treeAddState.getCurrent(0)
        // Strength picks the level: below 0.2 means none, then three bands split at 0.333 and
        // 0.666. A strength of 0.444 picks the second level, "winter_storm_snow2" in winter and
        // "autumn_storm_leaf2" in any other season.
        val animation = if (landscape.context.appearance.season.getValue() == "winter") {
            when {
                windStrength < 0.2f -> ""
                windStrength < 0.333f -> "winter_storm_snow"
                windStrength < 0.666f -> "winter_storm_snow2"
                else -> "winter_storm_snow3"
            }
        } else {
            when {
                windStrength < 0.2f -> ""
                windStrength < 0.333f -> "autumn_storm_leaf"
                windStrength < 0.666f -> "autumn_storm_leaf2"
                else -> "autumn_storm_leaf3"
            }
        }
        // Below the 0.2 threshold the running storm animation is not replaced, only stopped from
        // looping, so it plays out. currentWeatherAnim is cleared, so a later return to the same
        // level restarts it.
        if (animation == "") {
            track?.loop = false
            currentWeatherAnim = ""
        } else if (currentWeatherAnim != animation) {
            currentWeatherAnim = animation
            track = treeAddState.setAnimation(0, animation, true)
        }
        // Applies whether or not the animation changed. The scale starts at 0.35 and grows by 1.2
        // times normalize's result for a strength between 0.2 and 1.
        track?.timeScale = MathUtil.normalize(windStrength, 0.2f, 1.0f) * 1.2f + 0.35f
    }

    /**
     * Starts the rain loop only when it is not already playing, so repeated weather changes do not
     * restart it. Any weather without rain stops it.
     */
    private fun onWeatherChange(value: Any?) {
        if (arenaContext.model.weather.current.precipitation.isRain()) {
            if (!ambientSounds.isPlaying("rain")) {
                ambientSounds.play(SoundController.SoundSpec("rain", null), 8000)
            }
        } else {
            ambientSounds.stop("rain")
        }
    }

    /**
     * Safe against null and against a skeleton that is already disposed, so each skeleton field
     * can be passed in doDispose without checks.
     */
    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    /**
     * Does nothing unless target is a live Actor and there is a skeleton to remove.
     */
    private fun removeSpine(target: DisplayObject?, spine: SpineObject?) {
        if (target is Actor && !target.isDisposed && spine != null) {
            target.removeChild(spine)
            // The actor gets an empty DisplayObject as content in place of the removed skeleton.
            target.content = DisplayObject()
        }
    }

    // What the actors and scenes reach the arena by.

    /** The layer the actors live in. */
    fun rootContainer(): Container = rootLayer

    /**
     * container, container(), getContainer(), getContentLayer(), rootContainer() and propLayer all
     * return the same rootLayer.
     */
    @get:JvmName("containerValue")
    val container: Container
        get() = rootLayer

    fun container(): Container = rootLayer

    fun getContainer(): Container = rootLayer

    fun getContentLayer(): Container = rootLayer

    @get:JvmName("skyColorValue")
    val skyColor: ColorRgba
        get() = getSkyColor()

    /** The actor the others look at: the cat. */
    val lookActor: Cat
        get() = cat

    fun treeActor(): SpineActor = tree

    /** The actor whose branch grandpa hangs on: the tree. */
    fun findBranchActor(): SpineActor = tree

    fun getPaths(): VillagePaths = paths

    /** The bus the scripts tell each other of events and states by. */
    val eventBus = EventBus()

    /** Loads the skeletons scripts add to the village (cups, the snowman, the chest grandpa digs up). */
    val spineTasks: SpineLoader
        get() = spineLoader

    /** How actors walk here: the walk settings. */
    val walkSystem: WalkSettings
        get() = getWalkSettings()

    /** The events and states of the village under the name the tree scenes use. */
    fun getSignals(): EventBus = eventBus

    /** The spots actors go to: the nodes of the walk graph. */
    val spots: PathNetwork
        get() = getPathNetwork()

    /** The bench's seats. */
    val benchSeating: BenchController
        get() = benchController

    fun getBenchSeat(): BenchController = benchController

    fun getBench(): BenchController = benchController

    fun benchLine(): BenchController = benchController

    /** Grandma's milk bowl for the cat. */
    @get:JvmName("milkBowlValue")
    val milkBowl = MilkBowl()

    /** Loads the sounds scenes play: the arena's sound manager. */
    fun getSoundPool(): SoundManager = soundManager

    /** The house, whose door opens as the characters come and go. */
    fun getHouse(): DoorController = doorController

    fun getHome(): DoorController = doorController

    /** The node [id] of the walk graph, as the scenes that place groups read it. */
    fun pointFor(id: Int): PathNetwork.Node = getPathNetwork().getNode(id)

    /** The one grandpa paints and plays with: grandma. */
    val partnerActor: Grandma
        get() = grandma

    /** The arena itself, under the name scripts reach it by. */
    val sceneFactory: VillageArena
        get() = this

    /** The walk levels, front (the road) to back (the backyard). */
    val pathBuilder = LevelSet(1f)

    /** The walk graph (the path network). */
    val navigation: PathNetwork
        get() = getPathNetwork()

    /** Builds routes through the walk graph. */
    fun navigationBuilder(): PathNetwork = getPathNetwork()

    fun getPathFactory(): PathNetwork = getPathNetwork()

    /** The route across the village: the wander route. */
    fun defaultNodes(): List<Int> = wanderIds

    /** A copy of [wanderIds] for the caller to change. */
    fun getWanderIds(): MutableList<Int> = wanderIds.toMutableList()

    /** A copy of [playIds] for the caller to change. */
    fun getPlayIds(): MutableList<Int> = playIds.toMutableList()

    /**
     * The setter of snowmanSpine is renamed through JvmName so it does not clash with this method.
     * Both assign the same field.
     */
    fun setSnowmanSpine(spine: SpineObject?) {
        snowmanSpine = spine
    }

    /**
     * The get… functions from here down return the same objects as the properties of matching
     * name, and each one that reads a lateinit actor throws before createActors has run.
     */
    fun getGrandpa(): GrandpaActor = grandpa

    fun getGrandma(): Grandma = grandma

    fun getDog(): DogActor = dog

    fun getChickens(): ChickenFlock = chickenFlock

    fun getChickenYard(): ChickenFlock = chickenFlock

    fun getBenchController(): BenchController = benchController

    val isPreview: Boolean
        get() = DebugFlags.isPreview

    val isDebug: Boolean
        get() = DebugFlags.isDebug

    /** Whether the actors answer taps: not in preview or showcase mode. */
    val interactive: Boolean
        get() = !DebugFlags.isPreview && !DebugFlags.isShowcase

    /** The landscape as grandma reads it: its [HomeModel.context] with the cow's home place. */
    val landscapeModel = HomeModel()

    // Further members other files call on the arena.

    /** The walk levels as the walk scripts read them (their entry level): [pathBuilder]. */
    val levelMap: LevelSet
        get() = pathBuilder

    /** The walk levels by name, as the dog's bone items read them: [pathBuilder]. */
    val levels: LevelSet
        get() = pathBuilder

    /** The walk area, its [LevelSet.top] the farthest level and [LevelSet.bottom] the nearest. */
    val walkArea: LevelSet
        get() = pathBuilder

    /** The view x of the viewport's edge on side [direction] (1 left, 2 right). */
    fun getViewportEdgeX(direction: Int): Float {
        // Direction 1 gives the left edge x, and any other value gives the right edge. For
        // example, bounds at x 100 and width 800 give 100 for direction 1 and 900 for direction 2.
        val bounds = arenaContext.getViewport().bounds
        return if (direction == 1) bounds.x else bounds.x + bounds.width
    }

    /** Told after each update of the village's actors; scenes clear it as they leave. */
    val onPostUpdate = rs.core.event.Signal<VillageArena>()

    /** The tint of the actors' shadows: the sky's colour. */
    val shadowColor: math.Color2
        get() = getSkyColor().let { math.Color2(it.r, it.g, it.b, it.a) }

    /** Where things stand in the village: routes, objects and seat slots. */
    fun createLandscapeData(): Measures = Measures(this)

    /** The places of the village: the arena ([bench], [backyard]). */
    fun locations(): VillageArena = this

    /** The walk level of the bench. */
    fun bench(): WalkTransitionBase = transitionFor(WalkTransitionBase.Place.BENCH)

    /** The walk level of the backyard. */
    fun backyard(): WalkTransitionBase = transitionFor(WalkTransitionBase.Place.BACKYARD)

    /** The walk level of [place]. */
    fun transitionFor(place: WalkTransitionBase.Place): WalkTransitionBase = pathBuilder.findLevel(place)

    /** The actor the bench is drawn in, which a bench scene holds while grandpa sits: the house (door) actor. */
    fun getBenchActor(): SpineActor = checkNotNull(doorController.doorActor())

    /** The scene playing now ([CurrentScene.activity]). */
    fun scene(): CurrentScene = CurrentScene()

    /** The house skeleton, the door and porch grandma's milk bowl scenes play on. */
    fun getHouseSpine(): DoorController = doorController

    fun getGrandpaActor(): GrandpaActor = grandpa

    fun getMilkBowl(): MilkBowl = milkBowl

    /** The prop a set-up shot adds: the snowman. */
    val prop: SpineObject?
        get() = snowmanSpine

    /** The layer props are added to. */
    val propLayer: Container
        get() = rootLayer

    /** The scene playing now. */
    inner class CurrentScene {
        /** Grandpa's two-actor scene, or null. */
        fun activity(): app.cats.DualScriptBehavior? = grandpa.lookTarget
    }

    /** The landscape as grandma reads it: a context that knows the cow's home place. */
    class HomeModel {
        /**
         * Holds only the fixed home place, so every HomeModel reports the backyard.
         */
        val context = Context()

        class Context {
            /** Where the cow is milked: the backyard (see [village.cow.CowMilk]). */
            val homeLocation = WalkTransitionBase.Place.BACKYARD
        }
    }

    /**
     * The dog's part in the sausage scene. It carries the mode as its index and finishes on the
     * first update in which grandpa no longer allows idling under the interaction name, which ends
     * the dog's share of the scene.
     */
    class DogSausageScript(mode: Int, arena: VillageArena, private val interactionName: String) : GrandpaDogActivity.DogPart() {
        init { setIndex(mode) }

        override fun onUpdate() {
            // Polled on every update, so the dog part ends within one update of grandpa leaving
            // the interaction.
            if (!arena.grandpa.isIdleAllowed(interactionName)) {
                finish()
            }
        }

        override fun onAttach() {
            getCat().resetOnFinish()
        }
    }

    /**
     * Same as DogSausageScript, used by startSugar without a completion callback.
     */
    class DogEatScript(mode: Int, arena: VillageArena, private val interactionName: String) : GrandpaDogActivity.DogPart() {
        init { setIndex(mode) }

        override fun onUpdate() {
            if (!arena.grandpa.isIdleAllowed(interactionName)) {
                finish()
            }
        }

        override fun onAttach() {
            getCat().resetOnFinish()
        }
    }
}

/** Adds [child], which the caller has checked, to this layer (the set-up shot's prop is read through a getter). */
internal fun Container.addChild(child: DisplayObject?) = addChild(checkNotNull(child))
