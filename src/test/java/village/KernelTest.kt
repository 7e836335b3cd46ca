/*
 * Exercises the script and command kernel on a live village: most tests build a Scene whose
 * opening queues commands, start it on an actor, tick frames through VillageRun until it finishes,
 * and compare the order and finish counts that onFinish callbacks record. WaitTrackZero and
 * countFinishes are the helpers that waiting and counting rest on, and start clears the printed
 * log first so clip checks see only the scene under test. The tests cover queue order and
 * cancellation, waiting on animation track 0, the registry's creator fallback, barriers between
 * scripts that list each other, sub-scripts run by RunScriptCommand, activity resolution up the
 * parent chain, and Complete ending a scene early.
 */
package village

import app.command.AnimationAction
import app.command.BarrierCommand
import app.command.CallbackCommand
import app.command.Command
import app.command.CommandRegistry
import app.command.Complete
import app.command.DelayCommand
import app.command.MoveToCommand
import app.command.RunScriptCommand
import app.grandpa.GrandpaBaseAction
import geom.Point
import human.AnimCommands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import spine.actor.SpineActor

/**
 * The script and command kernel as scenes use it: scripts run on the village's actors, their
 * command queues ticked by the actors' frames.
 */
class KernelTest {

    /** A grandpa scene whose opening ([onSetup]) is [opening]. */
    private open class Scene(id: String = "kernel_test", private val opening: Scene.() -> Unit = {}) : GrandpaBaseAction(id) {
        // Counts onFinish calls; tests assert it is 1 to show a scene finishes exactly once, also
        // when cancelled or ended by Complete.
        var finishes = 0
        // The opening runs with the scene as receiver, so the lambdas passed to Scene call
        // addCommand, addNextCommand and add on it directly.
        override fun onSetup() = opening()
        override fun onFinish() {
            // The base action's own finishing runs before the count is raised.
            super.onFinish()
            finishes++
        }
    }

    /** Waits on track 0 after playing [clip] there ([loop]), or after clearing it (null). */
    private class WaitTrackZero(private val clip: String?, private val loop: Boolean = false) : Command() {
        /**
         * Runs once when the command starts; with a null clip the track is cleared, so the wait
         * that follows has nothing to hold it.
         */
        override fun execute() {
            if (clip == null) location.animationQueue.clearTrack(0) else location.animationQueue.play(0, clip, loop)
        }

        /**
         * Each frame's update defers to waitTrack, which keeps the command running while track 0
         * still plays; a looping clip keeps it until stop is called.
         */
        override fun update(dt: Float) = waitTrack(0, dt)
    }

    /** A village whose actors have loaded and started their own lives. */
    private fun village(): VillageRun = VillageRun("season" to "summer").also { it.frames(30) }

    /** Runs [script] on [actor] as its script (cancelling the one it runs). */
    private fun VillageRun.start(actor: SpineActor, script: ScriptSpineActor) {
        // Without this, played and playedInOrder would also see clips from the actors' own lives
        // or from an earlier scene in the same test.
        command("") // only clears what was printed
        actor.runScript(script)
    }

    /**
     * Keyed by the command itself, so a command finishing twice shows as 2 and fails the tests'
     * associateWith { 1 } comparison; apply returns the command so it can be chained inside
     * listOf.
     */
    private fun Command.countFinishes(into: MutableMap<Command, Int>) = apply {
        onFinish { into[it] = (into[it] ?: 0) + 1 }
    }

    @Test
    fun commandsRunInQueueOrderAndEachFinishesOnce() {
        village().use { run ->
            val order = ArrayList<String>()
            val finishes = HashMap<Command, Int>()
            // Only these four are counted; the two addNextCommand callbacks are not, so finishes
            // holds exactly four keys.
            val commands = listOf<Command>(
                CallbackCommand { order += "first" },
                DelayCommand(300),
                AnimationAction("stretch"),
                CallbackCommand { order += "last" },
            ).onEach { it.countFinishes(finishes) }
            // Worked order: the queue is first, delay, stretch, last; next1 goes before first, and
            // next2 goes after next1, giving next1, next2, first, last.
            val scene = Scene {
                commands.forEach { addCommand(it) }
                // Put before the pending ones, in call order.
                addNextCommand(CallbackCommand { order += "next1" })
                addNextCommand(CallbackCommand { order += "next2" })
            }
            run.start(run.arena.grandpa, scene)
            // 300 frames leave room for the 300 ms delay plus the stretch clip.
            assertTrue(run.until(300) { scene.finished })
            assertEquals(listOf("next1", "next2", "first", "last"), order)
            assertEquals(commands.associateWith { 1 }, finishes)
            assertEquals(1, scene.finishes)
            assertTrue(run.playedInOrder("grandpa", "stretch"))
            // An empty queue after finishing shows no command was left pending.
            assertTrue(scene.commandQueue.isEmpty())

            // A script cancelled mid-command finishes the running and the queued commands, once each.
            val cut = listOf<Command>(DelayCommand(5000), CallbackCommand { order += "never" })
                .onEach { it.countFinishes(finishes) }
            // The 5000 ms delay is still running after five frames, so cancel lands mid-command
            // with the callback still queued.
            val cancelled = Scene { cut.forEach { addCommand(it) } }
            run.start(run.arena.grandpa, cancelled)
            run.frames(5)
            cancelled.cancel()
            run.frames(5)
            // Filtered because finishes still holds the four commands of the first scene.
            assertEquals(cut.associateWith { 1 }, finishes.filterKeys { it in cut })
            // The queued callback is finished without ever executing, so its count is 1 while
            // "never" stays out of order.
            assertFalse("never" in order)
        }
    }

    @Test
    fun waitOnTrackZeroEndsWithTheTrackOrAtOnceWhenEmptyOrStopped() {
        village().use { run ->
            val done = HashMap<String, Int>()
            // frame counts loop iterations; named records the frame at which each command
            // finished, so durations compare in frames.
            var frame = 0
            fun Command.named(name: String) = apply { onFinish { done[name] = frame } }
            val clip = WaitTrackZero("stretch").named("clip")
            val empty = WaitTrackZero(null).named("empty")
            val stopped = WaitTrackZero("stay", loop = true).named("stopped")
            val scene = Scene {
                addCommand(clip)
                addCommand(empty)
                addCommand(stopped)
                addCommand(CallbackCommand { }.named("after"))
            }
            run.start(run.arena.grandpa, scene)
            var stoppedAt = -1
            // Capped at 150 frames because the looping clip would otherwise hold the last command
            // forever.
            while (frame < 150 && "stopped" !in done) {
                // Stopped a third into its (one-second) clip.
                if (stoppedAt < 0 && "empty" in done && frame >= done.getValue("empty") + 10) {
                    stopped.stop()
                    stoppedAt = frame
                }
                frame++
                run.frames(1)
            }
            // The one-second clip holds the command about 30 frames; the empty track none.
            assertTrue("${done["clip"]}", done.getValue("clip") in 25..40)
            // A cleared track ends the wait at once, so empty follows clip within two frames.
            assertTrue(done.getValue("empty") - done.getValue("clip") <= 2)
            assertTrue("$stoppedAt ${done["stopped"]}", done.getValue("stopped") - stoppedAt in 0..2)
            // Once stopped ends, the queue moves on to the callback within a few frames.
            assertTrue(run.until(5) { "after" in done })
        }
    }

    @Test
    fun registryTriesCreatorsInOrderAndReportsTheRequestedType() {
        // The first half needs no village: creators are called directly by create.
        val registry = CommandRegistry()
        val tried = ArrayList<String>()
        // Two creators for the same type are tried in registration order; the first casts args[0]
        // to Long, which throws for anything else.
        registry.register(DelayCommand::class) { args -> tried += "delay"; DelayCommand(args[0] as Long) }
        registry.register(DelayCommand::class) { tried += "callback"; CallbackCommand { } }
        registry.register(Complete::class) { throw IllegalArgumentException() }

        // Worked: 5L passes the cast, so the first creator answers and records "delay" once.
        val byArgs = registry.create(DelayCommand::class, 5L)
        assertTrue(byArgs is DelayCommand)
        // The first creator does not take a string: the second one makes it, as a DelayCommand.
        val byFallback = registry.create(DelayCommand::class, "five")
        assertTrue(byFallback is CallbackCommand)
        assertEquals(DelayCommand::class, byFallback!!.type)
        // "delay" appears twice: the string call tried the first creator, whose cast failed,
        // before "callback" made the command.
        assertEquals(listOf("delay", "delay", "callback"), tried)
        // Complete's only creator throws and BarrierCommand has none; both calls must end in
        // NoSuchElementException.
        assertThrows { registry.create(Complete::class) }
        assertThrows { registry.create(BarrierCommand::class) }

        // The queue reports the type asked for while the command runs.
        village().use { run ->
            var seen: Any? = null
            val made = CommandRegistry().apply {
                // The callback reads currentType while it runs; the queue reports the requested
                // DelayCommand, not CallbackCommand.
                register(DelayCommand::class) { CallbackCommand { seen = it.commandQueue.currentType() } }
            }.create(DelayCommand::class)!!
            val scene = Scene { addCommand(made) }
            run.start(run.arena.grandpa, scene)
            assertTrue(run.until(30) { scene.finished })
            assertEquals(DelayCommand::class, seen)
        }
    }

    /**
     * Only NoSuchElementException counts: any other exception escapes and fails the test, and a
     * normal return fails the assertion.
     */
    private fun assertThrows(block: () -> Unit) {
        val thrown = try {
            block(); false
        } catch (e: NoSuchElementException) {
            true
        }
        assertTrue("NoSuchElementException expected", thrown)
    }

    @Test
    fun barrierHoldsUntilEveryPartnerArrivesThenReleasesThemTogether() {
        village().use { run ->
            var frame = 0
            val arrived = HashMap<String, Int>()
            val released = HashMap<String, Int>()
            // The injected AI queues its four commands on its first call only; the thought flag
            // stops later calls from queuing them again.
            fun side(name: String, delayMs: Long) = object : AnimCommands(name) {}.also { script ->
                var thought = false
                script.injectAi { s ->
                    if (thought) return@injectAi
                    thought = true
                    s.addCommand(DelayCommand(delayMs))
                    s.addCommand(CallbackCommand { arrived[name] = frame })
                    s.addCommand(BarrierCommand())
                    s.addCommand(CallbackCommand { released[name] = frame })
                }
            }
            val a = side("a", 100)
            val b = side("b", 1500)
            // Listing each other as listeners makes a and b partners at the barrier.
            a.listeners.add(b)
            b.listeners.add(a)
            // A partner without injected AI never holds the barrier.
            a.listeners.add(object : AnimCommands("idle") {})
            run.start(run.arena.grandpa, a)
            run.start(run.arena.cat, b)
            // Capped at 150 frames so a barrier that never releases ends the loop instead of
            // hanging.
            while (frame < 150 && released.size < 2) {
                frame++
                run.frames(1)
            }
            assertEquals(setOf("a", "b"), released.keys)
            // "a" waits at the barrier for "b", about 1.4 s.
            assertTrue(arrived.getValue("b") - arrived.getValue("a") > 30)
            // Neither side passes the barrier before the later partner arrives.
            assertTrue(released.getValue("a") >= arrived.getValue("b"))
            // Both are released within one frame of each other.
            assertTrue(released.getValue("a") - released.getValue("b") in -1..1)
            assertFalse(a.finished || b.finished)
        }
    }

    @Test
    fun runScriptCommandFinishesWithItsSubScript() {
        village().use { run ->
            val finishes = HashMap<Command, Int>()
            val sub = Scene("kernel_sub") {
                addCommand(AnimationAction("stretch"))
                addCommand(DelayCommand(500))
            }
            var subFinishedFirst = false
            val runSub = RunScriptCommand(sub).countFinishes(finishes)
            val scene = Scene {
                addCommand(runSub)
                // Runs only after runSub ends, so it captures whether sub had finished by then.
                addCommand(CallbackCommand { subFinishedFirst = sub.finished })
                addCommand(AnimationAction("joy/joy_jump"))
            }
            run.start(run.arena.grandpa, scene)
            // Within ten frames sub plays with the scene as its parent, and the command stays not
            // done while sub plays.
            assertTrue(run.until(10) { sub.isPlaying })
            assertSame(scene, sub.parent)
            assertFalse(runSub.isDone)
            assertTrue(run.until(300) { scene.finished })
            assertTrue(subFinishedFirst)
            assertEquals(1, finishes[runSub])
            assertEquals(1, sub.finishes)
            assertTrue(run.playedInOrder("grandpa", "stretch", "joy/joy_jump"))

            // Cancelling the owner cancels the sub-script and ends the command once.
            val longSub = Scene("kernel_sub") { addCommand(DelayCommand(60_000)) }
            val runLong = RunScriptCommand(longSub).countFinishes(finishes)
            val owner = Scene { addCommand(runLong) }
            run.start(run.arena.grandpa, owner)
            assertTrue(run.until(10) { longSub.isPlaying })
            // Takes effect at once: with no frames ticked, longSub is already finished and
            // cancelled, and runLong finished once.
            owner.cancel()
            assertTrue(longSub.finished && longSub.isCancelled)
            assertEquals(1, finishes[runLong])
        }
    }

    @Test
    fun resolveActivityAsksTheOutermostParentFirst() {
        village().use { run ->
            val asked = ArrayList<String>()
            // A var read by the root's answer lambda, so the second query changes the root's
            // answer without rebuilding the chain.
            var rootAnswer = ActivityResult.PASS
            fun level(id: String, answer: () -> ActivityResult, next: ScriptSpineActor?) =
                object : Scene(id, { if (next != null) add(next); addCommand(DelayCommand(60_000)) }) {
                    override fun checkActivity(activityId: String): ActivityResult {
                        asked += id
                        return answer()
                    }
                }
            val leaf = level("leaf", { ActivityResult.ACCEPT }, null)
            val middle = level("middle", { ActivityResult.PASS }, leaf)
            val root = level("root", { rootAnswer }, middle)
            run.start(run.arena.grandpa, root)
            assertTrue(run.until(10) { leaf.isPlaying })
            assertSame(middle, leaf.parent)

            // Worked: root PASS, middle PASS, leaf ACCEPT; the query starts at the outermost
            // parent and walks down, asking root, middle, leaf.
            assertEquals(ActivityResult.ACCEPT, leaf.resolveActivity("kite"))
            assertEquals(listOf("root", "middle", "leaf"), asked)
            asked.clear()
            rootAnswer = ActivityResult.REJECT
            // A REJECT from the root ends the query there; middle and leaf are never asked.
            assertEquals(ActivityResult.REJECT, leaf.resolveActivity("kite"))
            assertEquals(listOf("root"), asked)
        }
    }

    /** A sub-script measures the steps left of its own walk (its queue, not the root's, holds it). */
    @Test
    fun subScriptMeasuresTheStepsToItsOwnWalkTarget() {
        village().use { run ->
            val sub = Scene("kernel_sub") {
                // The target is 300 units along x, leftward when x is positive and rightward
                // otherwise, so the walk always has length.
                addCommand(MoveToCommand(Point(actor.worldX + if (actor.worldX > 0f) -300f else 300f, actor.worldZ)))
            }
            val steps = ArrayList<Float>()
            run.start(run.arena.grandpa, Scene { addCommand(RunScriptCommand(sub)) })
            // approachTime is sampled every frame while sub plays; a maximum above 10 shows it
            // measured its own walk.
            assertTrue(run.until(600) { if (sub.isPlaying) steps += sub.approachTime; sub.finished })
            assertTrue("$steps", steps.max() > 10f)
        }
    }

    @Test
    fun grandpaSceneWithOneAnimationRunsToCompleteAndFinishes() {
        village().use { run ->
            val finishes = HashMap<Command, Int>()
            val complete = Complete().countFinishes(finishes)
            val commands = listOf(AnimationAction("stretch").countFinishes(finishes), complete,
                // Never played: Complete ends the script first.
                AnimationAction("joy/joy_jump").countFinishes(finishes))
            val scene = Scene { commands.forEach { addCommand(it) } }
            val grandpa = run.arena.grandpa
            run.start(grandpa, scene)
            assertSame(scene, grandpa.script)
            assertTrue(run.until(100) { scene.finished })
            // joy_jump is counted once though never played: ending the scene finishes the rest of
            // its queue too.
            assertEquals(commands.associateWith { 1 }, finishes)
            assertEquals(1, scene.finishes)
            assertFalse(scene.isCancelled)
            assertTrue(run.playedInOrder("grandpa", "stretch"))
            assertFalse(run.played("grandpa").contains("joy/joy_jump"))
            // After the scene ends, grandpa's script is something other than the scene.
            assertTrue(grandpa.script !== scene)
            run.frames(30) // the village goes on after the scene
        }
    }
}
