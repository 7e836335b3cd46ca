/*
 * Runs a shared knitting activity between a grandma and a cat, one round at a time. onTick picks
 * the state, and enter (the GrandmaMood script) and resume (the CatScene script) each bump the
 * counter, queue a barrier and then either a clip or extractAi on FINISH. KnitterActor is a bench
 * controller whose KnitterBehavior sits its cat at the seat slot. It keeps the cat in the activity
 * while both sides have it active. Otherwise it walks the cat off the bench.
 */
package app.cats

import animal.script.AnimalAction
import animal.script.TargetScriptAnimal
import app.cat.Cat
import app.cat.CatScene
import app.command.BarrierCommand
import app.command.MoveCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import geom.Point
import kotlin.random.Random
import seats.SeatLayout
import n4.DirectionUtil
import spine.actor.SpineActor
import v4.RandomUtil
import village.CharacterId as CharacterType
import village.ScriptSpineActor
import walk.WalkTransitionBase

class KnittingActivity(
    grandma: Grandma,
    cat: Cat,
) : LandscapeBehavior(grandma, cat) {

    /**
     * Rewritten on every onTick; enter, resume and KnitterBehavior.onTick all read whatever value
     * was set last.
     */
    var state = KnittingState.LOOP
        private set
    /**
     * onTick chooses FINISH only once counterHalf exceeds this, so first when counterHalf reaches
     * 11.
     */
    private val max_loops = 10

    enum class KnittingState {
        LOOP,
        FINISH,
        PLAY_HARD,
        PLAY_EASY,
    }

    companion object {
        /**
         * Offset from grandma's seat: x sits 110 to her left, and y plus 65 gives a target Y of
         * 65.
         */
        private val knitOffset = Point(-110f, 0f)
    }

    inner class KnitterActor : TargetScriptAnimal(WalkTransitionBase.Type.BENCH) {
        init {
            setPriority(34)
            // Example: a grandma seat at x 400 gives a target X of 290; getValue throws if the
            // layout has no GRANDMA entry.
            setTargetX(SeatLayout.seatPositions().getValue(CharacterType.GRANDMA) + knitOffset.toArray()[0])
            setTargetY(knitOffset.toArray()[1] + 65f)
            setLimit(2)
            setExclusive(true)
            setAnchored(true)
        }

        override fun createScript(): CatScene {
            return KnitterBehavior(this@KnittingActivity, this)
        }

        inner class KnitterBehavior(
            private val knitting: KnittingActivity,
            private val knitter: KnitterActor,
        ) : CatScene() {
            override fun onStart() {
                // Depth comes from the occupied slot: a slot at y 200 gives the cat a pseudoZ of
                // 199.
                cat.pseudoZ = knitting.measures.slotFor(knitter.slotId()).position().toArray()[1] - 1f
                if (hasFlag(1)) {
                    cat.stopRecursive(AnimalAction.SIT)
                } else {
                    startAction(AnimalAction.SIT)
                }
                scheduleCallback {
                    cat.reset()
                }
            }

            override fun onFinish() {
                // Clears the pseudoZ set in onStart.
                cat.pseudoZ = Float.NaN
            }

            private val owner: Grandma
                get() = knitting.owner

            override fun onTick() {
                val base = animationBase(cat)
                // The cat stays only while owner and cat both have the activity active and state
                // is not FINISH. In that case it returns early if the owner's activity already
                // matches, else starts KnitterPlay. Otherwise it moves 100 units along its facing
                // sign to the bench transition's ground Y.
                if (owner.isActivityActive(knitting.animName) &&
                    cat.isActivityActive(knitting.animName) &&
                    knitting.state != KnittingState.FINISH
                ) {
                    check(cat.activity == knitting.animName)
                    if (owner.activity == knitting.animName) {
                        return
                    }
                    startTask(KnitterPlay(base))
                    return
                }
                // Not knitting together: step off the bench and finish
                enqueueCommand(
                    MoveCommand(
                        Point(
                            cat.worldX + DirectionUtil.sign(cat.direction) * 100f,
                            spatialIndex.transitionFor(WalkTransitionBase.Type.BENCH).groundY(),
                        ),
                    ),
                )
                finishIfEmpty()
            }

            inner class KnitterPlay(private val base: String) : CatScene() {
                override fun onTick() {
                    // Replays the default clip under base on every tick while this task runs.
                    playAnimation("${base}/default")
                }
            }
        }
    }

    /**
     * Grandma's half of a round; on LOOP she plays the fixed bench knitting clip rather than one
     * under her base path.
     */
    override fun enter(s: ScriptSpineActor) {
        require(s is GrandmaMood)
        val base = animationBase(s.spineActor)
        advanceCounter(counter + 1)
        s.enqueueCommand(BarrierCommand())
        when (state) {
            KnittingState.FINISH -> {
                s.extractAi()
            }
            KnittingState.LOOP -> {
                s.playAnimation("bench/knitting/default")
            }
            KnittingState.PLAY_EASY -> {
                s.playAnimationSequence("${base}/play_easy")
            }
            KnittingState.PLAY_HARD -> {
                s.playAnimationSequence("${base}/clew_playing")
            }
        }
    }

    /**
     * Same as enter but for the cat script, with LOOP playing the default clip under the cat's
     * base path.
     */
    override fun resume(s: ScriptSpineActor) {
        require(s is CatScene)
        val base = animationBase(s.spineActor)
        advanceCounter(counter + 1)
        s.enqueueCommand(BarrierCommand())
        when (state) {
            KnittingState.FINISH -> {
                s.extractAi()
            }

            KnittingState.LOOP -> {
                s.playAnimation("${base}/default")
            }

            KnittingState.PLAY_EASY -> {
                s.playAnimationSequence("${base}/play_easy")
            }

            KnittingState.PLAY_HARD -> {
                s.playAnimationSequence("${base}/clew_playing")
            }
        }
    }

    override fun onTick() {
        if (counterHalf > max_loops) {
            state = KnittingState.FINISH
            return
        }
        state = KnittingState.LOOP
        // 30% chance per tick; RandomUtil.pick then chooses between the two play states.
        if (Random.nextFloat() < 0.3f) {
            state = RandomUtil.pick(arrayOf(KnittingState.PLAY_HARD, KnittingState.PLAY_EASY))
        }
    }

    /**
     * Clip folder is chosen by the actor's name; any name other than "grandma" or "cat" makes
     * getValue throw.
     */
    private fun animationBase(actor: SpineActor): String {
        return mapOf<String, String>(
            "grandma" to "cat/knitting",
            "cat" to "grandma/knitting",
        ).getValue(actor.requireName())
    }

    private val owner: Grandma = grandma
    /**
     * Activity key that owner and cat must both have active for KnitterBehavior to keep the cat
     * knitting.
     */
    val animName = "activity_knit"
}

/** Queues the play clip [name], played once on track 0 before the next round. */
private fun ScriptSpineActor.playAnimationSequence(name: String) = playAnimation(name)
