/*
 * Drives SpineActor through a real Renderer and a village landscape view, rendering frames of 33
 * ms by default to check loading, completion of animations, activity rules, the idle countdown,
 * timeline events, attaching one actor to another's slot, and the frame phase of looping ranges.
 * Each actor is an anonymous subclass with its own frame ranges that records every onTimeSet
 * value, and it is put on the view's stage before use.
 */
package spine.actor

import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.event.Signal
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.spine.SpineTrackEntry
import script.ScreenHost
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo

class SpineActorTest {
    private val renderer = Renderer()
    private val view = LandscapeView(renderer, LandscapeInfo("village")).also {
        it.landscape = Landscape(it, "assets://landscape/village")
    }
    private val times = ArrayList<Float>()

    /** As the landscape creates it: on stage, named, built on the landscape view. */
    private fun actor(name: String, ranges: Map<String, Pair<Int, Int>> = emptyMap()): SpineActor {
        val actor = object : SpineActor(view) {
            override val frameRanges = ranges

            override fun onTimeSet(value: Float) {
                times.add(value)
            }
        }
        actor.name = name
        view.stage.addChild(actor)
        return actor
    }

    private fun frames(count: Int, dt: Long = 33) {
        repeat(count) { renderer.frame(dt) }
    }

    /**
     * Two frames, because the load lands only on the second, as the first test shows.
     */
    private fun loaded(name: String) = actor(name).also {
        it.loadAndRun(null)
        frames(2)
    }

    @Test
    fun loadAndRunCallsBackOnTheFrameAfterTheLoadLands() {
        val actor = actor("grandpa")
        val events = ArrayList<String>()
        actor.changeSignal.add { events.add("change") }
        // After one frame nothing has fired; the change signal and then the callback fire on the
        // second, and the loaded actor stays hidden. A later call returns null and runs its
        // callback at once.
        actor.loadAndRun { events.add("loaded=" + it.isLoaded) }
        frames(1)
        assertEquals(listOf<String>(), events)
        assertTrue(actor.spineObject.state.getCurrent(0) == null)
        frames(1)
        assertEquals(listOf("change", "loaded=true"), events)
        assertFalse(actor.isVisible)
        assertNull(actor.loadAndRun { events.add("again") })
        assertEquals("again", events.last())
    }

    @Test
    fun nonLoopingAnimationCompletesPastItsDuration() {
        val actor = loaded("grandma")
        actor.activate()
        val entry = actor.spineObject.setAnimation(0, "knit/start", false)
        val short = actor.spineObject.state.addAnimation(1, "head/turn", false, 0f)
        // At 33 ms a frame, 16 frames are 528 ms, past this 0.5 s track, while the first entry
        // still runs after 30 frames (990 ms) and ends at 31 (1023 ms), so it lasts one second.
        short.trackDuration = 0.5f
        var completions = 0
        entry.runOnComplete { completions++ }
        frames(16)
        assertTrue(short.isComplete)
        assertFalse(entry.isComplete)
        frames(14)
        assertFalse(entry.isComplete)
        frames(1)
        assertTrue(entry.isComplete)
        // Five more frames must not fire completion again, and the ended non-looping entry stays
        // current on track 0.
        frames(5)
        assertEquals(1, completions)
        assertSame(entry, actor.spineObject.state.getCurrent(0))
    }

    @Test
    fun activityRules() {
        val actor = loaded("grandpa")
        // The invalidate signal is private, so it is read by reflection to count its dispatches.
        @Suppress("UNCHECKED_CAST")
        val invalidate = SpineActor::class.java.getDeclaredField("invalidateSignal")
            .also { it.isAccessible = true }.get(actor) as Signal<SpineActor>
        var changes = 0
        invalidate.add { changes++ }

        actor.goingActivity = "bench"
        actor.enterGoingActivity()
        assertEquals("bench", actor.activity)
        assertNull(actor.goingActivity)
        // Setting an activity while one is set, or finishing when none is, throws
        // IllegalStateException; after resetActivity, which dispatches invalidate once, finishing
        // neither throws nor dispatches.
        assertThrows { actor.activity = "swing" }
        actor.finishActivity()
        assertFalse(actor.isActivityActive("bench"))
        assertThrows { actor.finishActivity() }

        changes = 0
        actor.resetActivity()
        assertEquals(1, changes)
        assertFalse(actor.hasActivity())
        actor.finishActivity()
        assertEquals(1, changes)
    }

    @Test
    fun idleCountdownFiresOnlyWhenIdleElseRearms() {
        val actor = loaded("grandma")
        actor.createPendingTimer()
        // 920 frames are about 30.4 s, enough for the countdown to fire once with a value between
        // 20 and 30.
        frames(920)
        assertEquals(1, times.size)
        assertTrue(times[0] in 20f..30f)

        // While an activity or a script runs, nothing is recorded; a second value comes only after
        // the cancelled script has cleared actor.script.
        actor.activity = "knit"
        actor.createPendingTimer()
        frames(920)
        actor.resetActivity()
        val script = ScreenHost()
        actor.runScript(script)
        frames(920)
        assertEquals(1, times.size)
        script.cancel()
        assertNull(actor.script)
        frames(920)
        assertEquals(2, times.size)
    }

    @Test
    fun eventPastThePlaceholderSecondLengthensTheAnimationAndFiresOnce() {
        val actor = loaded("dog")
        actor.activate()
        actor.spineObject.stateData.addEvent("scene/digs/dino_scull", 45, "snd")
        val entry = actor.spineObject.setAnimation(0, "scene/digs/dino_scull", false)
        val events = ArrayList<String>()
        entry.setListener { _, type, _, name -> if (type == SpineTrackEntry.EVENT) events.add(name) }
        // An event at frame 45 lies past the one placeholder second, so the track grows to 1.5 s;
        // 45 frames are 1485 ms, still short of the event, and 60 are 1980 ms, past it.
        assertEquals(1.5f, entry.trackDuration)
        frames(45)
        assertEquals(listOf<String>(), events)
        frames(15)
        assertEquals(listOf("snd"), events)
    }

    @Test
    fun attachActorHidesTheChildUntilDetached() {
        val grandma = loaded("grandma")
        val cat = loaded("cat")
        cat.activate()
        // Attaching hides the child and puts its skeleton into the parent's "container" slot;
        // removeFromParentSlot undoes all of it.
        grandma.attachActor(cat)
        assertFalse(cat.isVisible)
        assertTrue(grandma.hasAttachment(cat))
        assertTrue(cat.hasParentActor)
        assertSame(cat.spineObject, grandma.spineObject.slotSkeletons["container"])
        cat.removeFromParentSlot()
        assertTrue(cat.isVisible)
        assertFalse(grandma.hasAttachment(cat))
        assertTrue(grandma.spineObject.slotSkeletons.isEmpty())
    }

    @Test
    fun framePhaseWrapsAcrossTheLoopPoint() {
        val actor = actor("cat", mapOf("yawn" to Pair(20, 40)))
        actor.loadAndRun(null)
        frames(2)
        // One placeholder second: 31 frames, so the range runs from frame 20 over the loop point to frame 9.
        val phases = listOf(25, 5, 15, 35).map {
            actor.setAnimationFrame("yawn", it)
            actor.getFramePhase()
        }
        // Frames 25, 5 and 35 give 2 and frame 15, outside 20 to 9, gives 1; an animation with no
        // range gives 0.
        assertEquals(listOf(2, 2, 1, 2), phases)
        actor.setAnimationFrame("stand", 5)
        assertEquals(0, actor.getFramePhase())
    }

    /**
     * Only IllegalStateException passes; any other exception propagates and fails the test.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            return
        }
        throw AssertionError("Expected IllegalStateException")
    }
}
