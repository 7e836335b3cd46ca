/*
 * Runs a swing on the village tree for grandpa and grandma. onStart shows the tree's swing
 * attachments, picks random finish variants and attaches grandma to the trunk slot, and onFinish
 * undoes these. Each round, enter (grandpa's script) and resume (grandma's script) advance the
 * counter and use counterHalf to queue a barrier plus the start, finish, default-to-mega or
 * default clip. On grandpa's side, SwingAnimTask also plays that clip on the tree. onTick sets
 * inReach and the sticky mega flag that enter and resume read. The two builders place each body at
 * the tree node with a script that waits for the partner or falls back to a blocking default
 * scene.
 */
package app.cats

import app.command.AnimationAction
import app.command.BarrierCommand
import app.command.WaitCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseAction
import kotlin.random.Random
import scene.SceneTask
import script.ScreenHost
import spine.actor.SpineActor
import village.ActorController
import village.DefaultSceneContent
import village.ScriptSpineActor
import walk.WalkTransitionBase

class SwingScene(
    val grandpa: GrandpaActor,
    val grandma: Grandma
) : LandscapeBehavior(grandpa,grandma) {

    /**
     * A counterHalf at or above 3 makes enter and resume queue the finish clip and end the
     * activity.
     */
    private val finishSwing = 3
    private val treeNode = 8
    /**
     * counterHalf value that triggers the default-to-mega clip; onTick checks that it stays below
     * finishSwing.
     */
    private val targetSwing = 1
    private var inReach = false
    /**
     * Only ever set to true in this class, so once reached every later default and finish clip is
     * the mega variant.
     */
    private var mega = false
    private var mode = WalkTransitionBase.Type.TREE
    /**
     * Given to setLimit by both builders; it keeps its value of 1 in this class.
     */
    var swingCount = 1
        private set

    val name = "swings"
    val interactionName: String get() = name
    /**
     * Random picks from onStart: grandpa's non-mega finish uses finishAnim, and grandma's mega
     * finish uses finishMegaAnim.
     */
    private var finishAnim = "swings/finish"
    private var finishMegaAnim = "swings/finish_mega"

    /**
     * Grandma's non-mega finish uses this fixed name rather than the randomised finishAnim.
     */
    private val getFinishAnim: String
        get() = if (mega) "swings/finish_mega" else "swings/finish"

    private val getDefaultAnim: String
        get() = if (mega) "swings/default_mega" else "swings/default"

    val tree: SpineActor
        get() = village.treeActor()

    override fun onStart() {
        tree.spineObject.setAttachment("swing","swing")
        tree.spineObject.setAttachment("swing2","swing1")
        val random = Random.Default
        finishAnim = if (random.nextBoolean()) "swings/finish2" else "swings/finish"
        finishMegaAnim = if (random.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"
        // onFinish detaches grandma only if she is still attached, because grandma's finish
        // callback already detaches her.
        tree.attachActorToSlot(grandma,"behind_trunk","behind_trunk")

    }

    override fun onFinish() {
        tree.spineObject.setAttachment("swing","")
        tree.spineObject.setAttachment("swing2","")
        if (tree.hasAttachment(grandma)) tree.detachActor(grandma)
    }


    /**
     * Case order matters: start at counterHalf 0 comes first, and finish takes precedence over
     * inReach. If counterHalf steps through 0, 1, 2 and 3, grandpa plays start, default_to_mega,
     * default_mega and then the finish clip.
     */
    override fun enter(s: ScriptSpineActor) {
        require(s is GrandpaBaseAction)
        advanceCounter(counter + 1)
        when {
            this.counterHalf == 0 -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueueCommand(SwingAnimTask("swings/start"))
            }

            this.counterHalf >= finishSwing -> {

                s.enqueueCommand(BarrierCommand())
                if (mega) {
                    s.enqueueCommand(SwingAnimTask("swings/finish_mega"))
                } else {
                    // Grandpa plays the randomly chosen finish while the override keeps the tree
                    // on swings/finish.
                    val finish = SwingAnimTask(finishAnim)
                    finish.setOverrideAnim("swings/finish")
                    s.enqueueCommand(finish)
                }
                // Callback that ends grandpa's activity and extracts his AI after the finish is
                // queued.
                s.scheduleCallback {
                    s.spineActor.finishActivity()
                    s.extractAi()
                }
            }

            inReach -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueueCommand(SwingAnimTask("swings/default_to_mega"))


            }

            else -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueueCommand(SwingAnimTask(getDefaultAnim))

            }
        }
    }

    /**
     * Mirrors enter case by case but plays clips on grandma alone; her finish callback also
     * detaches her from the trunk before ending the activity.
     */
    override fun resume(s: ScriptSpineActor) {
        require(s is GrandmaMood)
        advanceCounter(counter + 1)
        when {
            this.counterHalf == 0 -> {
                s.enqueueCommand(BarrierCommand())
                s.scheduleCallback {
                }
                s.playAnimation("swings/start")
            }

            this.counterHalf >= finishSwing -> {
                s.enqueueCommand(BarrierCommand())
                // With mega set she uses the random finishMegaAnim; otherwise the fixed
                // getFinishAnim.
                s.playAnimation(if (mega) finishMegaAnim else getFinishAnim)
                s.scheduleCallback {
                    tree.detachActor(grandma)
                    s.spineActor.finishActivity()
                    s.extractAi()
                }
            }

            inReach -> {
                s.enqueueCommand(BarrierCommand())
                s.playAnimation("swings/default_to_mega")


            }

            else -> {
                s.enqueueCommand(BarrierCommand())
                s.playAnimation(getDefaultAnim)

            }
        }
    }

    override fun onTick() {
        // Example: with targetSwing 1, counterHalf 1 sets inReach and mega. At counterHalf 2
        // inReach goes false again, but mega stays true.
        inReach = (targetSwing != -1) && (this.counterHalf == targetSwing)
        if (inReach) {
            check(targetSwing < finishSwing)
            mega = true
        }
    }


    /**
     * Grandma's controller is sorted below grandpa's through targetY -1 versus 1.
     */
    fun GrandpaBody() = SwingCatBuilder()

    /**
     * Grandma's controller, sorted against grandpa's through targetY.
     */
    fun GrandmaBody() = SwingStartBuilder()

    inner class SwingStartBuilder : ActorController() {
        init {
            setLimit(this@SwingScene.swingCount)
            // The place's node: the apple tree (8), where the swing hangs (as the pull-ups' setSlotCount(8)).
            setTargetNode(this@SwingScene.treeNode)
            setTargetY(-1f)
            setExclusive(true)
        }

        override fun createScript(): ScreenHost {
            return SwingGoBehavior()
        }

        internal inner class SwingGoBehavior : GrandmaMood("go") {
            /**
             * While both hold the swings activity, grandma idles with idle/0 as long as grandpa's
             * goingActivity is still swings. If either drops the activity, she plays a blocking
             * default scene and then waits.
             */
            override fun onTick() {
                if (spineActor.isActivityActive(this@SwingScene.name)
                    && this@SwingScene.grandpa.isActivityActive(this@SwingScene.name)
                ) {
                    if (this@SwingScene.grandpa.goingActivity == this@SwingScene.name) {
                        playAnimation("idle/0")
                    }
                } else {
                    this.playScene(SceneTask(DefaultSceneContent().also {
                        it.setBlocking(true)
                    }))
                    enqueueCommand(WaitCommand())
                }
            }

            override fun onStart() {
                spineActor.reset()
            }

            override fun isBaseAnimOverridden(baseAnim: String) = false
        }
    }

    inner class SwingCatBuilder : ActorController() {
        init {
            setTargetNode(this@SwingScene.treeNode)
            setTargetY(1f)
            setLimit(this@SwingScene.swingCount)
            setExclusive(true)
        }

        override fun createScript(): ScreenHost {
            return GrandpaSwingBehavior()
        }

        inner class GrandpaSwingBehavior : GrandpaBaseAction("grandpa_swings") {
            /** Joins the pair: this script's queue is driven by [scene] until it finishes. */
            private fun setLoadingTask(scene: DualScriptBehavior) {
                behavior = scene
            }

            /**
             * While grandma is still heading to the swing, grandpa scratches his head; once she
             * has arrived, a callback hands his script to this SwingScene. If either actor drops
             * the activity, he falls back to a blocking default scene like grandma.
             */
            override fun onTick() {
                if (spineActor.isActivityActive(this@SwingScene.name)
                    && this@SwingScene.grandma.isActivityActive(this@SwingScene.name)
                ) {
                    if (this@SwingScene.grandma.goingActivity == this@SwingScene.name) {
                        playAnimation("mini_scene/scratch_head")
                    } else {
                        scheduleCallback {
                            setLoadingTask(this@SwingScene)
                        }
                    }
                } else {
                    this.playScene(SceneTask(DefaultSceneContent().also {
                        it.setBlocking(true)
                    }))
                    enqueueCommand(WaitCommand())
                }
            }

            override fun onStart() {
                spineActor.reset()
            }

            override fun isBaseAnimOverridden(baseAnim: String) = false
        }
    }

    // Also plays the animation (or its override) on the tree's spine object
    inner class SwingAnimTask(animName: String) : AnimationAction(animName) {
        private val baseAnim = animName
        private var overrideAnim: String? = null

        fun setOverrideAnim(anim: String?) {
            overrideAnim = anim
        }

        /**
         * The tree plays overrideAnim when one is set, else the same name the task was built with.
         */
        override fun applyAnim() {
            super.applyAnim()
            tree.spineObject.setAnimation(overrideAnim ?: baseAnim)
        }
    }

}

/** Queues [script] to run in this script's place, as the body scripts name it. */
private fun ScriptSpineActor.playScene(script: ScreenHost) = add(script)
