/*
 * Runs grandpa's pull-ups on a tree branch as a single queued round. The round is some failed
 * starts, attaching to the branch, a run of pull-ups, a fail and an end, and then detaching. Each
 * PullUpAnim plays its animation on grandpa through AnimationAction and the same name on the
 * branch skeleton, keeping the two in step. onFinish detaches grandpa if he is still attached.
 */
package app.grandpa

import app.command.AnimationAction
import spine.actor.SpineActor
import v4.RandomUtil
import v4.WeightedRandom
import village.ActorController
import village.SceneContent
import script.ScreenHost

class GrandpaPullupsActivity : GrandpaBaseAction("grandpa_pullups") {
    /**
     * The worker is built on the first read of landscapeRef.
     */
    private val workerLazy = lazy {
        createWorker()
    }

    override val landscapeRef: SceneContent
        get() = workerLazy.value

    private inner class PullUpsWorker: ActorController() {
        override fun getHost(): ScreenHost = this@GrandpaPullupsActivity

        init {
            setSlotCount(8)
            setSpeed(-1f)
            setMode(1)
        }
    }

    init {
        setWalkSetName("activity_pullups")
        // One round on the branch: the queue is filled once, then the activity ends.
        setLoopCount(1)
    }

    private fun createWorker() = PullUpsWorker()

    /** The activity the pull-ups are (the actor's going activity). */
    private fun setWalkSetName(name: String) = setActivity(name)

    private fun startQueue() = startImmediately()

    override fun fillQueue() {
        // The loop runs pick()+1 times, so at least one "start_fail" always plays, and at most
        // four.
        val maybeFail = WeightedRandom(arrayOf(
            0.5f to 0,
            0.2f to 1,
            0.1f to 2,
            0.05f to 3))

        for (idx in 0..maybeFail.pick()) {
            enqueueCommand(PullUpAnim("pull_up/start_fail"))
        }

        // Attaching inside a callback keeps it in queue order, after the failed starts.
        enqueueCallback {
            findBranch().loadAndRun {
                findBranch().attachActor(grandpa, "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
            }
        }
        enqueueCommand(PullUpAnim("pull_up/start"))
        // The range is inclusive, so a roll of r gives r+1 default pull-ups; a roll of 2 gives
        // three.
        for (idx in 0L..RandomUtil.range(2L, 20L)) {
            enqueueCommand(PullUpAnim("pull_up/default"))
        }

        enqueueCommand(PullUpAnim("pull_up/fail"))

        enqueueCommand(PullUpAnim("pull_up/end"))
        enqueueCallback {
            findBranch().detachActor(grandpa)
        }

        startQueue()
    }

    private fun findBranch(): SpineActor {
        return sceneFactory.findBranchActor()
    }

    /**
     * Detaches only if the attachment remains, for example when the activity ends before the final
     * callback has run.
     */
    override fun onFinish() {
        if (findBranch().hasAttachment(grandpa)) {
            findBranch().detachActor(grandpa)
        }
    }

    inner class PullUpAnim(private val branchAnim: String) : AnimationAction(branchAnim) {
        override fun execute() {
            super.execute()
            findBranch().spineObject.setAnimation(branchAnim)
        }
    }

    companion object
}
