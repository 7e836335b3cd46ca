/*
 * Picks idle behaviour for the dog at random. On half of its starts, doStart runs walk/start and
 * then a weighted choice between peeing and shaking off. On the other half it queues nothing.
 * setupRandomActivities queues one weighted activity script, and then, with chance idleChance,
 * asks the script to finish if its queue is empty.
 */
package dog

import activity.Fetch
import activity.Roll
import activity.Sniff
import roam.Explore
import v4.RandomUtil
import script.ScreenHost
import village.ActivityResult
import kotlin.random.Random

class RandomIdleDogScript : DogScript() {
    /**
     * The chance, checked in setupRandomActivities, of calling finishIfEmpty after an activity is
     * queued.
     */
    private var idleChance = 0.5f

    private fun startWalkSequence() {
        run("walk/start")
        RandomUtil.runWeighted(
                0.5f to { playPeeingIdle() },
                0.5f to { playShakeOffIdle() }
        )
    }

    private fun playPeeingIdle() {
        run("idle/peeing")
    }

    private fun playShakeOffIdle() {
        run("idle/shakes_off")
    }

    private fun startExplore() {
        // Each start method builds a new activity instance, so no state carries over from an
        // earlier run.
        activity(Explore())
    }

    private fun startFetch() {
        activity(Fetch())
    }

    private fun startRoll() {
        activity(Roll())
    }

    private fun startSniff() {
        activity(Sniff())
    }


    /** Runs one idle activity of the dog, then goes on. */
    private fun activity(script: ScreenHost) {
        enqueueScript(script)
    }

    /**
     * Every activity id is passed on with PASS, so this script handles none of them itself.
     */
    override fun handleActivity(activityId: String) = ActivityResult.PASS

    override fun setupRandomActivities() {
        // The weights 0.7, 0.5, 0.5 and 0.2 are passed to RandomUtil.runWeighted for explore,
        // fetch, roll and sniff.
        RandomUtil.runWeighted(
                0.7f to this::startExplore,
                0.5f to this::startFetch,
                0.5f to this::startRoll,
                0.2f to this::startSniff
        )
        if (Random.nextFloat() < idleChance) {
            finishIfEmpty()
        }
    }

    override fun doStart() {
        if (Random.nextFloat() < 0.5f) {
            startWalkSequence()
            finishIfEmpty()
        }
    }
}
