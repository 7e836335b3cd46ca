/*
 * Plays the cat's roof scene as a queued script. onInit makes the random choices for the run: how
 * many idle clips to play and which of three falls to use. It also puts the cat on the bench level
 * at x 15 and queues the start clip. scheduleActions then queues the idle clips, the turn to sit,
 * the chosen fall and finally Complete. Callbacks in that queue move the cat between clips. The
 * chimney fall ends by starting NextRoofScene, whose scene is a new CatRoofScene, so the roof
 * scene can follow itself.
 */
package app.cat

import app.command.AnimateCommand
import app.command.Complete
import animal.script.TargetScriptAnimal
import kotlin.random.Random
import region.RegionConfig
import region.regionInfo
import a5.AnimPaths as NameGenerator
import v4.RandomUtil
import geom.Point
import village.ActorController
import village.SceneConfig
import walk.WalkTransitionBase
import script.ScreenHost

class CatRoofScene : CatScene() {
    /**
     * The three endings of the scene; onInit picks one for each run.
     */
    private enum class FallType {
        CHIMNEY_FALL,
        BACKYARD_FALL,
        BENCH_FALL,
    }

    /**
     * Controller that starts the cat at the backyard spot at x 0, cannot be interrupted, and
     * creates a fresh roof scene.
     */
    class NextRoofScene : ActorController() {
        init {
            setStartSpot(WalkTransitionBase.WalkSpot.BACKYARD)
            setStartX(0f)
            setInterruptible(false)
        }

        override fun createScene(): ScreenHost = CatRoofScene()
    }

    /** The roof as a walk target: the cat goes to the bench level at x 15 and plays the roof scene. */
    class Target : TargetScriptAnimal(WalkTransitionBase.Place.BENCH) {
        init {
            setTargetX(15f)
        }

        override fun createScript(): CatScene = CatRoofScene()
    }

    /**
     * Number of random idle clips played before the turn to sit; onInit sets it to 0, 1 or 2.
     */
    private var idleRepeats = 0
    private var fallType = FallType.BACKYARD_FALL

    // Outside Russia the international variant of the animation is used.
    private fun withRegionSuffix(name: String) =
        if (landscapeContext.regionInfo().region() == RegionConfig.Region.RUSSIA) {
            name
        } else {
            "${name}_inter"
        }

    private fun setupBackyardFall(scene: CatRoofScene, host: ScreenHost) {
        scene.cat.playAnimation("idle/default")
        scene.cat.setLocation(WalkTransitionBase.WalkSpot.BACKYARD)
        scene.cat.worldX = 0f
        scene.cat.worldZ = scene.spatialIndex.backyard().z()
        // Random.nextBoolean gives facing 1 or 2 with even odds.
        scene.cat.setDirection(if (Random.nextBoolean()) 1 else 2)
    }

    private fun setupChimneyFall(scene: CatRoofScene, host: ScreenHost) {
        scene.cat.worldX = 0f
        scene.cat.worldZ = scene.spatialIndex.bench().z()
    }

    // Moves the cat to the bench and restarts the roof scene.
    private fun setupBenchApproach(scene: CatRoofScene, host: ScreenHost) {
        scene.cat.setLocation(WalkTransitionBase.WalkSpot.BENCH)
        // Adds 380 to worldX after the move to the bench spot, so a cat left at x 0 by
        // setupChimneyFall ends at x 380.
        scene.cat.worldX += (-50f) + 430f
        scene.cat.setDirection(2)
        scene.cat.playAnimation("idle/default")
        // startController places the cat and runs the controller's script ahead of the queue, so
        // the roof scene starts again before Complete is reached.
        scene.startController(NextRoofScene())
    }

    private fun setupBenchSit(scene: CatRoofScene, host: ScreenHost) {
        scene.cat.playAnimation("idle/default")
        scene.cat.setLocation(WalkTransitionBase.WalkSpot.BENCH)
        scene.cat.worldX = 15f
        scene.cat.worldZ = scene.spatialIndex.bench().z()
        scene.cat.setDirection(2)
    }

    override fun scheduleActions() {
        repeat(idleRepeats) {
            enqueueAnimation(withRegionSuffix(RandomUtil.pick(idleAnimNames)))
        }
        enqueueAnimation(withRegionSuffix("scene/on_roof/turn_sit"))
        when (fallType) {
            FallType.CHIMNEY_FALL -> {
                enqueueAnimation(withRegionSuffix("scene/on_roof/down_chimney"))
                enqueueAnimation("scene/on_roof/chimney_fall")
                enqueueDelay(1000)
                scheduleCallback { setupChimneyFall(this, it) }
                enqueueCommand(AnimateCommand("scene/on_roof/chimney_black"))
                scheduleCallback { setupBenchApproach(this, it) }
            }
            FallType.BACKYARD_FALL -> {
                enqueueAnimation(withRegionSuffix("scene/on_roof/down"))
                scheduleCallback { setupBackyardFall(this, it) }
            }
            FallType.BENCH_FALL -> {
                // Unlike the queued steps, this pseudo-depth is set at once and so holds through
                // the fail and fall clips. For example, an anchor y of 100 gives 100 + 65 - 1 =
                // 164.
                val root = navigation.findNode(34)
                val pathStart = root.anchor().coords()
                val offset = 65f
                cat.setPseudoZ(pathStart[1] + offset - 1f)
                enqueueAnimation(withRegionSuffix("scene/on_roof/fail"))
                // Random.nextInt(4) adds 0 to 3 roof idle clips.
                repeat(Random.nextInt(4)) {
                    enqueueAnimation("scene/on_roof/idle")
                }
                enqueueAnimation("scene/on_roof/fall")
                scheduleCallback { setupBenchSit(this, it) }
            }
        }
        // Queued last for every fall type, after that fall's final callback.
        enqueueCommand(Complete())
    }

    override fun onDispose() {
        cat.clearActivity()
        // NaN replaces the pseudo-depth set in onInit or in the bench fall.
        cat.setPseudoZ(Float.NaN)
    }

    override fun onInit() {
        idleRepeats = Random.nextInt(3)
        cat.setActivity("cat_roof")
        fallType = RandomUtil.pick(
            arrayOf(
                FallType.CHIMNEY_FALL,
                FallType.BACKYARD_FALL,
                FallType.BENCH_FALL,
            )
        )
        if (!cat.isShown) {
            cat.activate()
        }
        cat.setDirection(2)
        cat.setWorldPositionXZ(Point(15f, sceneFactory.locations().bench().z()))
        val pseudoZ = SceneConfig.basePseudoZ() + 1f
        cat.setPseudoZ(pseudoZ)
        enqueueAnimation(withRegionSuffix("scene/on_roof/start"))
    }

    companion object {
        private val idleAnimNames = NameGenerator.generate("scene/on_roof/idle_a", 2, 1)
    }
}
