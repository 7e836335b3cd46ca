package app.cat

import animal.script.GoTargetScript
import animal.script.Pose
import app.cats.CatFightScene
import app.cats.CatPlayWithGrandma
import app.cats.KnittingActivity
import core.Direction
import script.ScreenHost
import village.ActivityResult
import village.ActorController
import village.ScriptSpineActor
import village.WalkTarget
import walk.WalkTransitionBase
import kotlin.random.Random
import level.Level

/**
 * The cat's main script, in the shape of the dog's GrandpaDogActor: it runs a body (a scene's
 * walk target or controller), or the start callback, or else one round of the cat's idle life:
 * walk in from off screen if needed, then one of its scenes (fishing beside grandpa, roof, yawn,
 * stand). It finishes when its queue runs empty.
 */
class CatScript(
    private val startCallback: ((CatScript) -> Unit)? = null
) : CatScene() {

    private var body: WalkTarget? = null
    private var controller: ActorController? = null
    /**
     * Set by sitOnBench; onReset then holds the cat on the bench for up to 60 s.
     */
    private var sitting = false

    fun setName(name: String) {
        setActivity(name)
    }

    fun setBody(body: WalkTarget) {
        this.body = body
    }

    fun setBody(body: ActorController) {
        controller = body
    }

    fun runChild(child: ScreenHost) {
        add(child)
    }

    override fun run() {
        val target = body
        val host = controller
        if (target != null || host != null) {
            // A body and a start callback are mutually exclusive, as in the dog's main script.
            check(startCallback == null)
            if (target != null) {
                val walk = GoTargetScript(target)
                // The placement flag is added when the target is on another level; see placeFlags.
                walk.flags = placeFlags(target)
                runChild(walk)
            } else if (host != null) {
                host.start(actor)
                val script = host.attach(spineActor)
                // Only a ScriptSpineActor takes this script's flags, so a placing flag 1 reaches
                // it.
                if (script is ScriptSpineActor) {
                    script.flags = flags
                }
                if (script != null) {
                    runChild(script)
                }
            }
            // A body replaces both the start callback and the idle round.
            return
        }
        val callback = startCallback
        if (callback != null) {
            callback(this)
            return
        }
        playIdleRound()
    }

    override fun onReset() {
        // While sitting on the bench the cat waits for grandma's knitting, up to 60 s.
        if (sitting && elapsedSeconds < 60f) {
            playAnimation("sit/default")
            // Keeps the cat on sit/default for a second before the queue runs empty again.
            enqueueDelay(1000L)
            return
        }
        // Not sitting, or past 60 s: the bench wait is over and the script may end.
        sitting = false
        finishIfEmpty()
    }

    /**
     * A partner's scene asks for the cat (grandma's knitting or bow game): the cat drops what it
     * does and walks to the scene's spot for the cat, unless it is in a scene of its own.
     */
    override fun handleActivity(activityId: String): ActivityResult {
        // Only the scene grandma looks at, and only under its own name, yields a target; any other
        // request is passed on.
        val target: WalkTarget = when (val scene = arena.grandma.lookTarget) {
            is KnittingActivity -> if (activityId == scene.animName) scene.KnitterActor() else null
            is CatPlayWithGrandma -> if (activityId == scene.playName) scene.CatTreeTask() else null
            else -> null
        } ?: return ActivityResult.PASS
        // A cat in a scene of its own (the roof), or on its way to one (the fight), stays with it.
        if (listOfNotNull(cat.activity, cat.goingActivity).any { it != activityId }) return ActivityResult.REJECT
        sitting = false
        if (cat.goingActivity != activityId) {
            cat.goingActivity = activityId
        }
        // Cancel stops the running command first, then clear drops the rest, so the walk to the
        // scene starts next.
        commandQueue.cancel()
        commandQueue.clear()
        val walk = GoTargetScript(target)
        walk.flags = placeFlags(target)
        runChild(walk)
        return ActivityResult.ACCEPT
    }

    /** The cat never walks to another level (GoTargetScript refuses it): a target there places it (flag 1). */
    private fun placeFlags(target: WalkTarget): Int =
        if (target.levelId != Level.Id.none() && target.levelId != cat.levelId) flags or 1 else flags

    private fun playIdleRound() {
        // A hidden or not yet shown cat walks in from off screen before the scene.
        if (!cat.isVisible || !cat.shown) {
            enterScene()
        }
        when {
            eventBus.hasSticky("fishing") -> {
                // Grandpa is fishing: the cat walks up beside him and sits.
                val place = FishingTarget(this).computeTarget(this)
                runChild(GoTargetScript(WalkTarget(place[0], place[1])))
                runChild(FishingCatBehavior())
            }
            // The roof is reached only by being placed there (as the arena's cat_roof does, flag 1):
            // a cat walking to another level is an error of GoTargetScript.
            Random.nextFloat() < 0.1f -> runChild(GoTargetScript(CatRoofScene.Target()).apply { flags = 1 })
            // Separate rolls: when grandpa is not fishing, 0.1 roof, then 0.9 × 0.3 = 0.27 yawn,
            // and the remaining 0.63 stand.
            Random.nextFloat() < 0.3f -> runChild(YawnCatBehavior())
            else -> runChild(CatStandScene())
        }
    }

    /**
     * The cat appears off screen on a random level, on the side opposite its facing, and walks
     * in to a random spot in view.
     */
    fun enterScene() {
        cat.setLocation(
            arrayOf(WalkTransitionBase.Place.ROAD, WalkTransitionBase.Place.TREE, WalkTransitionBase.Place.BENCH).random()
        )
        // Facing is rolled first; the cat starts off screen on the opposite side.
        cat.direction = if (Random.nextBoolean()) 2 else 1
        cat.worldX = cat.getOffViewportWorldX(opposite(cat.direction))
        cat.isVisible = true
        // 50 units in from each edge: edges 0 and 800 give a target between 50 and 750.
        val min = cat.getViewportSideWorldX(1) + 50f
        val max = cat.getViewportSideWorldX(2) - 50f
        runChild(GoTargetScript(WalkTarget(min + Random.nextFloat() * (max - min), cat.worldZ)))
    }

    /** The bow game with grandma: the cat goes up to its spot at the tree. */
    fun climbTree() {
        val scene = arena.grandma.lookTarget as? CatPlayWithGrandma
        // Falls back to "cat_play_grandma" when grandma looks at no bow game; the walk is then
        // skipped.
        cat.goingActivity = scene?.playName ?: "cat_play_grandma"
        if (scene != null) {
            val walk = GoTargetScript(scene.CatTreeTask())
            // Flag 1: the cat is placed at its tree spot, not walked there.
            walk.flags = 1
            runChild(walk)
        }
    }

    /**
     * The start of the cat fight: the cat walks in from the edge it was put at, then the second
     * cat appears facing it and the fight of CatFightScene runs.
     */
    fun walkIn() {
        // The cat is on its way to the fight from here on (a partner's scene leaves it alone).
        cat.goingActivity = "cat_fight"
        // Faces into the view from the edge it stands at.
        val center = (cat.getViewportSideWorldX(1) + cat.getViewportSideWorldX(2)) * 0.5f
        // Right of center gives 1, left gives 2: with edges 0 and 800, a cat at x 700 gets 1.
        cat.direction = if (cat.worldX > center) 1 else 2
        cat.isVisible = true
        // Walks 200 to 350 units along its facing.
        val distance = 200f + Random.nextFloat() * 150f
        runChild(GoTargetScript(WalkTarget(cat.worldX + Direction.sign(cat.direction) * distance, cat.worldZ)))
        // Scheduled after the walk, so the fight starts once the cat has walked in.
        scheduleCallback { startFight() }
    }

    private fun startFight() {
        val cat2 = arena.cat2
        val fight = CatFightScene(cat, cat2)
        // cat2 is put on the first cat's level before either side starts.
        cat2.setLocation(cat.location)
        // Both cats now go to the fight under its scene name, which replaces "cat_fight" for the
        // first.
        cat.goingActivity = fight.sceneName
        cat2.goingActivity = fight.sceneName
        // The controllers put each cat at its place, facing the other.
        val second = fight.SecondCatActor()
        second.start(cat2)
        // Both sides must yield a script; a null attach throws here.
        val secondHost = checkNotNull(second.attach(cat2))
        cat2.loadAndRun { cat2.runScript(secondHost) }
        val first = fight.FirstCatActor()
        first.start(cat)
        // Each cat runs its side as its own script: the fight thinks through the cats' scripts.
        val firstHost = checkNotNull(first.attach(cat))
        // cat2 already runs its side; the first cat takes up its side in turn, from its queue.
        scheduleCallback { cat.runActivityScript(fight.sceneName, firstHost) }
    }

    /**
     * 1 and 2 swap; any other value gives 1.
     */
    private fun opposite(direction: Int) = if (direction == 1) 2 else 1

    /** Clew with grandma: the cat sits on the bench and waits for her knitting to ask for it. */
    fun sitOnBench() {
        cat.isVisible = true
        sitting = true
        // sitting is set before the pose change, so onReset holds the cat on the bench.
        setPose(Pose.SIT)
    }
}
