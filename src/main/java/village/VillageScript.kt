/*
 * Sets up the village landscape for fixed screenshot shots and for seasonal tracks by passing
 * callbacks to each arena actor's onLoad. playShot poses actors for a still frame: each callback
 * places an actor at a spot from arena.spots plus an offset, starts a non-looping animation on
 * track 0, stops it and sets its trackTime so one pose is held. The winter shot also sets sky,
 * tint, camera, fog, lights and precipitation directly and tints actors. playTrack instead
 * registers callbacks that hand script objects to actors, then configures the leaf-fall effect.
 * The only state shared between these calls is the arena, read through the landscape and
 * environment getters.
 */
package village

import spine.actor.SpineActor as Actor
import cat.CatAutumnScript
import cat.CatWinterScript
import config.AppFlags
import village.cow.CowMilk
import dog.DogAutumnScript
import dog.DogSummerScript
import dog.DogWinterScript
import geom.Point
import app.grandma.GrandmaBenchScript
import app.grandpa.FishingScene
import app.grandpa.GrandpaWorkout
import app.grandpa.IceSkatingScene
import app.grandpa.SkiScene
import app.grandpa.setFishType
import app.grandpa.setSeason
import color.ColorTransform
import horse.HorseWalkScript
import lighting.LightingUtil
import rs.core.task.DelayTask
import s2.y_2
import xg.GrandpaTables as SkinSlots

class VillageScript(private val arena: VillageArena) {
    /**
     * Poses five actors (grandpa, grandma, dog, cat, cow) and changes nothing else in the scene,
     * unlike the winter shot.
     */
    private fun setupSummerShot() {
        arena.grandpa.onLoad {
            placeBenchSleeper(it)
        }

        arena.grandma.onLoad {
            placeBenchIdle(it)
        }

        arena.dog.onLoad {
            placeLyingActor(it)
        }

        arena.cat.onLoad {
            placeTreeIdler(it)
        }

        arena.cow.onLoad {
            placeGrazingActor(it)
        }
    }

    private fun setupWinterShot() {
        AppFlags.screenshotMode = true
        // The winter shot needs a prop; checkNotNull throws IllegalStateException when arena.prop
        // is null. The prop is added to propLayer only while it has no parent, so repeated calls
        // do not add it twice.
        val spineObject = checkNotNull(arena.prop)
        if (spineObject.parent == null) {
            arena.propLayer.addChild(arena.prop)
        }
        landscape.context.sky.brightness.set(0.25)
        landscape.context.tint.set(7109002)

        val camera = landscape.viewport.camera
        // Centers the camera at 68% of its width and 100 scaled pixels from its height; for
        // example, a height of 1000 with pixelRatio 2 gives y = 800.
        camera.center = Point(camera.width * 0.68f, camera.height - 100 * landscape.viewport.pixelRatio)
        camera.zoom = 60f
        camera.update()
        camera.invalidate()

        arena.pig.visible = false

        // Freeze the prop and turn its owner towards the camera
        spineObject.setPlaying(false)
        // The prop's parent must be an Actor; the cast or checkNotNull throws otherwise. The
        // parent is then shifted 40 along x, given direction 2 and made non-animated.
        val parent = checkNotNull(spineObject.parent as Actor?)
        parent.direction = 2
        parent.x = parent.x + 40f
        parent.y = parent.y + 0f
        parent.setAnimated(false)
        val ct = spineObject.requestColorTransform()
        ColorTransform.tint(ct, 8422819, 1f)
        spineObject.colorTransform = ct

        val fog = landscape.fog
        fog.setStart(550f)
        fog.setEnd(690f)

        // Only lights 0, 2 and 3 stay on
        val lights = landscape.lights
        // Every light is first switched to manual control and turned off, so only the ones
        // re-enabled below are lit. lights.items must hold at least four entries, or index 3
        // throws.
        for (item in lights.items) {
            val control = item.control
            control.isManual = true
            control.setOn(false)
        }
        lights.items[0].control.setOn(true)
        lights.items[2].control.setOn(true)
        lights.items[3].control.setOn(true)

        landscape.precipitation.setIntensity(60f)

        // Spot 0 is the anchor for the two people: the x offset is 0 and z rises by 50. For
        // example, a spot at (300, 200) gives start (300, 250), so grandpa stands at x = 220 and
        // grandma at x = 300.
        var start = environment.getSpot(0).position
        start = Point(start)
        start.values[0] = start.values[0] + 0f
        start.values[1] = start.values[1] + 50f

        val peopleColor = 11579568
        val animalColor = 11117711

        // People and animals get separate tint colors, each applied after the pose is set.
        arena.grandpa.onLoad {
            posePatty(it, start, peopleColor)
        }

        arena.grandma.onLoad {
            placeWinterActor(it, start, peopleColor)
        }

        arena.dog.onLoad {
            placeHowlingActor(it, animalColor)
        }

        arena.cat.onLoad {
            placeLickingActor(it, animalColor)
        }
    }

    /**
     * Each listener set gives actors running scripts rather than frozen poses; which set runs is
     * chosen by playTrack.
     */
    private fun setupWinterListeners() {
        arena.grandpa.onLoad {
            setupWinterScene()
        }

        arena.grandma.onLoad {
            runGrandmaBench()
        }

        arena.dog.onLoad {
            placeLeavingActor(it)
        }

        arena.cow.onLoad {
            addGrazeTask()
        }
    }

    private fun setupAutumnListeners() {
        arena.grandpa.onLoad {
            spawnRunner()
        }

        arena.grandma.onLoad {
            setWeather()
        }

        arena.dog.onLoad {
            addDelayTask()
        }

        arena.cat.onLoad {
            addBasicActor()
        }

        arena.horse.onLoad {
            addFarWalk()
        }
    }

    private fun setupSpringListeners() {
        arena.grandpa.onLoad {
            setupSpringScene()
        }

        arena.cat.onLoad {
            addStandingFigure()
        }

        arena.dog.onLoad {
            addIdleTask()
        }
    }

    /**
     * Any other shot id does nothing and returns Unit.
     */
    fun playShot(shotId: String) =
        when (shotId) {
            "village_summer" -> setupSummerShot()
            "village_new_year" -> setupWinterShot()
            else -> Unit
        }

    fun playTrack(trackId: String) {
        when (trackId) {
            "summer" -> setupWinterListeners()
            "winter" -> setupAutumnListeners()
            "autumn" -> setupSpringListeners()
        }

        // The leaf fall is enabled only for "autumn", but density, distance and alpha are set on
        // every call, even for ids that match no listener set.
        val controller = landscape.model.effects.leafFall
        controller.setEnabled(trackId == "autumn")
        controller.setDensity(0.16f)
        controller.setDistance(250f)
        controller.setAlpha(0.5f)
    }

    /**
     * Casts on every access and throws ClassCastException if arena.landscape is not a
     * VillageLandscape.
     */
    val landscape: VillageLandscape
        get() = arena.landscape as VillageLandscape

    /**
     * Reads arena.spots, the same source that placeLeavingActor uses directly.
     */
    val environment
        get() = arena.spots

    /**
     * The slot reset runs before the skin change. setSkin followed by setToSetupPose puts bones
     * and slots in the setup pose of skin "winter2". The actor then stands 80 to the left of start
     * with direction 2, the opposite value to grandma's, and holds the same animation frame at
     * 124/30 ≈ 4.13.
     */
    private fun posePatty(actor: Actor, start: Point, color: Int) {
        val spineObject = actor.spineObject
        // Reset the tinted slots to the identity color transform
        for (slot in SkinSlots.slotNames()) {
            spineObject.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }
        actor.spineObject.skeleton.setSkin("winter2")
        spineObject.skeleton.setToSetupPose()
        actor.worldX = start.values[0] - 80f
        actor.worldZ = start.values[1]
        actor.direction = 2
        val entry = spineObject.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.trackTime = 124 / 30f
        val ct = spineObject.requestColorTransform()
        ColorTransform.tint(ct, color, 1f)
        spineObject.colorTransform = ct
    }

    /**
     * Unlike posePatty, there is no slot reset or setup pose, and the actor stands exactly at
     * start.
     */
    private fun placeWinterActor(actor: Actor, start: Point, color: Int) {
        actor.spineObject.skeleton.setSkin("winter")
        actor.worldX = start.values[0]
        actor.worldZ = start.values[1]
        actor.direction = 1
        val spineObject = actor.spineObject
        val entry = spineObject.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.trackTime = 124 / 30f
        val ct = spineObject.requestColorTransform()
        ColorTransform.tint(ct, color, 1f)
        spineObject.colorTransform = ct
    }

    /**
     * Spot 13 offset by (-90, -540); the howl is held at 56/30 ≈ 1.87.
     */
    private fun placeHowlingActor(actor: Actor, color: Int) {
        val pos = environment.getSpot(13).position
        actor.worldX = pos.values[0] - 90f
        actor.worldZ = pos.values[1] - 540f
        actor.visible = true
        actor.direction = 1
        val spineObject = actor.spineObject
        val entry = spineObject.setAnimation(0, "idle/howls", false)
        entry.stop()
        entry.trackTime = 56 / 30f
        val ct = spineObject.requestColorTransform()
        ColorTransform.tint(ct, color, 1f)
        spineObject.colorTransform = ct
    }

    /**
     * Spot 0 offset by (-140, +50), so the cat sits 60 left of grandpa when start adds the same 50
     * to z.
     */
    private fun placeLickingActor(actor: Actor, color: Int) {
        val pos = environment.getSpot(0).position
        actor.worldX = pos.values[0] - 140f
        actor.worldZ = pos.values[1] + 50f
        actor.direction = 2
        val spineObject = actor.spineObject
        val entry = spineObject.setAnimation(0, "sit/sit_lick_front_start", false)
        entry.stop()
        entry.trackTime = 0 / 30f
        val ct = spineObject.requestColorTransform()
        ColorTransform.tint(ct, color, 1f)
        spineObject.colorTransform = ct
    }

    /**
     * getSeatOffset gives each actor its own x on the shared spot 34, so grandpa and grandma do
     * not overlap. Both sit 65 along z from the spot.
     */
    private fun placeBenchSleeper(actor: Actor) {
        val pos = environment.getSpot(34).position
        actor.worldX = pos.values[0] + arena.benchSeating.getSeatOffset(actor)
        actor.worldZ = pos.values[1] + 65f
        actor.visible = true
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "bench/bench_sleep_start", false)
        entry.stop()
        entry.trackTime = 60 / 30f
    }

    private fun placeBenchIdle(actor: Actor) {
        val pos = environment.getSpot(34).position
        actor.worldX = pos.values[0] + arena.benchSeating.getSeatOffset(actor)
        actor.worldZ = pos.values[1] + 65f
        actor.visible = true
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "bench/idle", false)
        entry.stop()
        entry.trackTime = 0 / 30f
    }

    /**
     * Spot 5 shifted 180 along x, holding the first frame of the lying idle.
     */
    private fun placeLyingActor(actor: Actor) {
        val pos = environment.getSpot(5).position
        actor.worldX = pos.values[0] + 180f
        actor.worldZ = pos.values[1]
        actor.visible = true
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "idle/lie_default", false)
        entry.stop()
        entry.trackTime = 0 / 30f
    }

    /**
     * Placed exactly on spot 8 through setWorldPositionXZ, with no offset.
     */
    private fun placeTreeIdler(actor: Actor) {
        actor.setWorldPositionXZ(environment.getSpot(8).position)
        actor.visible = true
        actor.direction = 2
        val entry = actor.spineObject.setAnimation(0, "idle/tree_idle", false)
        entry.stop()
        entry.trackTime = 0 / 30f
    }

    /**
     * Spot 42 shifted 150 along x.
     */
    private fun placeGrazingActor(actor: Actor) {
        val pos = environment.getSpot(42).position
        actor.worldX = pos.values[0] + 150f
        actor.worldZ = pos.values[1]
        actor.visible = true
        actor.direction = 1
        val spineObject = actor.spineObject
        val ct = spineObject.requestColorTransform()
        // Unlike the tints in the winter shot, the cow's color comes from the light model for its
        // distance and the "ground" key, and is applied with applyColorTransform instead of being
        // assigned.
        LightingUtil.applyLightColor(landscape.viewport.lightModel, ct, actor.distanceMeters, "ground")
        spineObject.applyColorTransform()
        val entry = spineObject.setAnimation(0, "pasture/default_head_pinching_grass", false)
        entry.stop()
        entry.trackTime = 0 / 30f
    }

    /**
     * Sets the outfit before the fishing scene starts, with one loop and a golden fish.
     */
    private fun setupWinterScene() {
        arena.grandpa.setOutfit("naked_flowers")
        val scene = FishingScene()
        scene.setLoopCount(1)
        scene.setFishType("goldenFish")
        arena.grandpa.runScript(scene)
    }

    private fun runGrandmaBench() {
        val scene = GrandmaBenchScript(0)
        scene.setLoopCount(1)
        arena.grandma.runScript(scene)
    }

    /**
     * Places the dog at spot 18 offset by (-180, -10) before its script runs.
     */
    private fun placeLeavingActor(actor: Actor) {
        val pos = arena.spots.getSpot(18).position
        actor.worldX = pos.values[0] - 180f
        actor.worldZ = pos.values[1] - 10f
        actor.visible = true
        actor.direction = 2
        val task = DogSummerScript()
        arena.dog.runScript(task)
    }

    /**
     * The lambda sets the activity id and resets the cow's position.
     */
    private fun addGrazeTask() {
        arena.cow.runScript(CowMilk {
            it.activityId = "far_graze"
            it.resetPosition()
        })
    }

    /**
     * The delay task is started before the ski scene, so its timer runs alongside the run-through.
     */
    private fun spawnRunner() {
        val scene = SkiScene()
        scene.setLoopCount(1)
        scene.mode = "run_through"

        // When the 2700 delay finishes, the callback hands grandpa an ice-skating scene.
        val timeTask = DelayTask(2700L)
        timeTask.onFinishCallbackFun = {
            onRunFinished()
        }
        timeTask.start()
        arena.grandpa.runScript(scene)
    }

    /**
     * Runs a single loop of the "jump" trick.
     */
    private fun onRunFinished() {
        val scene = IceSkatingScene()
        scene.setLoopCount(1)
        scene.trickName = "jump"
        arena.grandpa.runScript(scene)
    }

    private fun setWeather() {
        arena.grandma.applyMode(y_2.c(3))
    }

    private fun addDelayTask() {
        arena.dog.runScript(DogWinterScript(0L))
    }

    private fun addBasicActor() {
        arena.cat.runScript(CatWinterScript())
    }

    private fun addFarWalk() {
        val walk = HorseWalkScript(6)
        walk.activityId = "far_walk"
        arena.horse.runScript(walk)
    }

    private fun addStandingFigure() {
        arena.cat.runScript(CatAutumnScript())
    }

    private fun addIdleTask() {
        arena.dog.runScript(DogAutumnScript())
    }

    /**
     * Grandpa's state is reset before the workout, which runs once with its season set to
     * "autumn".
     */
    private fun setupSpringScene() {
        arena.grandpa.resetState()

        val scene = GrandpaWorkout(1)
        scene.setLoopCount(1)
        scene.setSeason("autumn")
        arena.grandpa.runScript(scene)
    }
}
