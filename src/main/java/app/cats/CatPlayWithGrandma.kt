/*
 * Stages a catch game between grandma and a cat at the landscape's tree. Grandma's waiting task
 * holds her at the tree. Once both actors have the play's activity active and the cat has arrived,
 * her task hands her script to this object. The cat's task targets a spot beside the tree. After
 * that, both think methods share one counter and the flags rolled in onTick, so in each round both
 * sides pick the same branch: start, catch, end, fall or default.
 */
package app.cats

import animal.script.AnimalPose
import animal.script.GoTargetScript
import animal.script.TargetScriptAnimal
import app.cat.Cat
import app.cat.CatScene
import app.command.BarrierCommand
import app.command.PauseCommand
import app.command.SetAnimationFrameCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import content.ContentTarget
import n4.DirectionUtil
import kotlin.random.Random
import scene.ExitScene
import script.ScreenHost
import spine.actor.SpineActor
import village.ActorController
import village.ActorTarget
import village.IdleContent
import village.ScriptSpineActor
import walk.WalkTransitionBase

class CatPlayWithGrandma(private val grandma: Grandma, private val cat: Cat) : LandscapeBehavior(grandma, cat) {
    companion object {
        private const val treeIndex = 0
    }

    val playName = "cat_play_grandma"
    val interactionName: String get() = playName
    @JvmName("playNameOf") fun getPlayName() = playName
    /**
     * From 4 to 9, since nextInt excludes 10. Once counterHalf reaches it, both sides play /end,
     * unless a catch came first.
     */
    private val maxRounds = Random.nextInt(4, 10)
    private var fell = false
    private var caught = false

    private fun queueReset(script: ScriptSpineActor) {
        script.scheduleCallback { resetPose(script, it) }
    }

    private fun resetPose(script: ScriptSpineActor, event: ScreenHost) {
        script.spineActor.finishActivity()
        script.extractAi()
    }

    private fun animPrefixFor(actor: SpineActor): String {
        // Each actor's clips sit under a folder named after its partner: the actor named "cat"
        // gets "grandma/bow", so its catch clip is "grandma/bow/catch". getValue throws for any
        // other actor name.
        val values = mapOf("grandma" to "cat/bow", "cat" to "grandma/bow")
        return values.getValue(actor.requireName())
    }

    private fun findTreeSpot(): WalkTransitionBase {
        return pathBuilder.findSpot(WalkTransitionBase.Spot.TREE)
    }

    private fun computeTreeX(): Float {
        // The tree's x minus 100 is the cat's target x. It is also the base for placing the caught
        // cat before it runs off.
        return (measures.objectAt(treeIndex).bounds.position)[0] - 100f
    }

    fun GrandmaBody() = CatPlayWaitTask()

    fun CatBody() = CatTreeTask()

    /** Grandma's side of the play, as she runs it herself. */
    fun PlayAction() = GrandmaBody()

    inner class CatPlayWaitTask : ActorController() {
        init {
            setObjectIndex(treeIndex)
            setOffsetX(0f)
            // Chosen so that the tree's y plus this offset lands 1 past the tree spot's y. For
            // example, a spot y of 300 and a tree y of 280 give an offset of 21.
            setOffsetY(findTreeSpot().y - measures.objectAt(treeIndex).bounds.position[1] + 1f)
            // Placed there at once (mode 1): the cat at the tree leaves unless she is already in the game.
            setMode(1)
            setPersistent(true)
        }

        override fun createScript(): ScreenHost {
            return object : GrandmaMood("goCatPlay") {
                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    return false
                }

                override fun doThink() {
                    val canStart = requireGrandma().isActivityActive(this@CatPlayWithGrandma.playName) && cat.isActivityActive(this@CatPlayWithGrandma.playName)
                    if (canStart) {
                        // The cat is still on its way to the play. She holds her standing frame
                        // and thinks again after 100 ms, repeating this until the cat arrives.
                        if (cat.goingActivity == this@CatPlayWithGrandma.playName) {
                            this.enqueueCommand(SetAnimationFrameCommand(defaultAnim))
                            this.enqueueDelay(100L)
                            return
                        }

                        // She first turns to the cat. The hand-over callback is queued after that
                        // target, so the pair's thinks only begin once she is in place.
                        startTarget(ScreenHost.ScriptTarget(cat.targetScript))

                        scheduleCallback { startCatPlay(this@CatPlayWithGrandma, it) }

                    } else {
                        addAnimation("idle/45")
                        val task = IdleContent()
                        task.setLoop(true)
                        startTarget(ContentTarget(task))
                        this.enqueueCommand(PauseCommand())
                    }
                }

                /** Joins the pair: this script's queue is driven by [scene] until it finishes. */
                private fun startBehavior(scene: DualScriptBehavior) {
                    behavior = scene
                }

                private fun startCatPlay(outer: CatPlayWithGrandma, event: ScreenHost) {
                    startBehavior(outer)
                }

                override fun doStart() {
                    requireGrandma().enterGoingActivityIfAny()
                }
            }
        }
    }

    inner class CatTreeTask : TargetScriptAnimal(WalkTransitionBase.Spot.TREE) {
        init {
            setTargetX(computeTreeX())
            setTargetY(pathBuilder.findSpot(spot).y)
            setPriority(2)
            setPersistent(true)
            setKeepDirection(true)
        }

        override fun createScript(): CatScene {
            return object : CatScene() {
                override fun doThink() {
                    // The cat stays only while both actors have the play's activity active. If
                    // either drops it, the task completes and doFinish clears the cat's activity.
                    val playing = this@CatPlayWithGrandma.grandma.isActivityActive(this@CatPlayWithGrandma.playName) && requireCat().isActivityActive(this@CatPlayWithGrandma.playName)

                    if (!playing) {
                        complete()
                        return
                    }

                    // Grandma has taken up the play, so the cat waits here until the pair drives
                    // it. Otherwise it runs an ExitScene sub-script.
                    if (this@CatPlayWithGrandma.grandma.activity == this@CatPlayWithGrandma.playName) {
                        return
                    }

                    runSubScript(ExitScene())
                }

                override fun doFinish() {
                    requireCat().resetActivity()
                }

                override fun doStart() {
                    requireCat().enterGoingActivityIfAny()
                }
            }
        }
    }

    /**
     * Both sides advance one shared counter that starts at -1. The first two thinks give 0 and 1,
     * both with counterHalf 0, so each side plays /start. The next two give 2 and 3 (counterHalf
     * 1), and both read the single onTick roll made at 2.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandmaMood)

        val s1 = animPrefixFor(s.spineActor)
        this.advanceCounter(this.counter + 1)

        if (this.counterHalf == 0) {
            s.setAnimation(s1 + "/start")
            return
        }

        // The order matters: a catch wins over the round limit, and the round limit over a fall.
        // Only catch and end queue a reset, which finishes the actor's activity and calls
        // extractAi.
        if (this.caught) {
            s.enqueueCommand(BarrierCommand())
            s.addAnimation(s1 + "/catch")
            queueReset(s)
            return
        }

        if (this.counterHalf >= maxRounds) {
            s.enqueueCommand(BarrierCommand())
            s.addAnimation(s1 + "/end")
            queueReset(s)
            return
        }

        if (this.fell) {
            s.enqueueCommand(BarrierCommand())
            // Only grandma picks, 50/50, between a plain fall and a laughing one; the cat always
            // plays /fall.
            s.addAnimation(s1 + "/" + if (Random.nextFloat() < 0.5f) "fall" else "fall_laugh")
            return
        }

        s.enqueueCommand(BarrierCommand())
        s.addAnimation(s1 + "/default")
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScene)

        val s1 = animPrefixFor(s.spineActor)
        this.advanceCounter(this.counter + 1)

        if (this.counterHalf == 0) {
            s.setPose(AnimalPose.STAND)
            s.setAnimation(s1 + "/start")
            return
        }

        if (this.caught) {
            s.enqueueCommand(BarrierCommand())
            s.addAnimation(s1 + "/catch")
            // The callback moves the cat and starts its run-off once the catch clip is reached;
            // the pause and the reset are queued after it.
            s.scheduleCallback { runToCatAnim(s, it) }
            s.enqueueCommand(PauseCommand())
            queueReset(s)
            return
        }

        if (this.counterHalf >= maxRounds) {
            s.enqueueCommand(BarrierCommand())
            s.addAnimation(s1 + "/end")
            queueReset(s)
            return
        }

        if (this.fell) {
            s.enqueueCommand(BarrierCommand())
            s.addAnimation(s1 + "/fall")
            return
        }

        s.enqueueCommand(BarrierCommand())
        s.addAnimation(s1 + "/default")
    }

    private fun runToCatAnim(s: ScriptSpineActor, event: ScreenHost) {
        cat.animationNames[0] = ""
        cat.direction = DirectionUtil.flip(cat.direction)
        cat.setPose(AnimalPose.STAND)
        // Places the cat 150 from its tree spot, on the side it now faces. If the sign is 1, it
        // lands at the tree's x plus 50.
        cat.setWorldX(computeTreeX() + DirectionUtil.sign(cat.direction) * 150f)
        cat.spineObject.setAttachment("mouth_slot", "knite_1")

        val runOff = GoTargetScript(ActorTarget(cat))
        runOff.setAnimationName("run")
        s.runScript(runOff)
    }

    /**
     * Called from advanceCounter on even counter values, so once per pair of thinks. A 10% roll
     * sets caught, which is never cleared. Otherwise fell is re-rolled at 20%, so a fall lasts one
     * round unless it comes up again.
     */
    override fun onTick() {
        if (Random.nextFloat() < 0.1f) {
            caught = true
            return
        }

        fell = Random.nextFloat() < 0.2f
    }

    /**
     * Clears the mouth attachment that runToCatAnim puts on. This also runs when a play ends
     * without a catch.
     */
    override fun onFinish() {
        cat.spineObject.setAttachment("mouth_slot", "")
    }
}

/** Queues [script] to run in this script's place, as grandma's body names it. */
private fun ScriptSpineActor.startTarget(script: ScreenHost) = add(script)

/** Goes to [target]'s place: for the cat's script, grandma stays and turns to the cat. */
private fun ScriptSpineActor.startTarget(target: ScreenHost.Target) = add(ContentTarget(target.sceneContent(this)))

/** The grandma the mood plays. */
private fun GrandmaMood.requireGrandma(): Grandma = grandma

/** The clip whose first frame is the actor's standing pose ("walk/stay"). */
private val ScriptSpineActor.defaultAnim: String get() = spineActor.getDefaultAnimation() + "/stay"

/** Shows [name] on track 0 at once (without blending) and waits for it to end. */
private fun ScriptSpineActor.setAnimation(name: String) = addPlayAnimationBlendless(name)

/** Runs [script] now, as a sub-script. */
private fun ScriptSpineActor.runScript(script: ScreenHost) = run(script)
