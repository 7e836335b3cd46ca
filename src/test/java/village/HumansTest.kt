package village

import app.grandpa.GrandpaSingleAction
import app.grandpa.GrandpaWanderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Grandpa's and grandma's idle lives, whenIdle, and their testbed commands. */
class HumansTest {
    /** Frames of the start's fixed step in [seconds] of game time. */
    private fun frames(seconds: Int) = seconds * 1000 / 33 + 1

    /** Whether the script [id] of [actor] finished, in what was printed from line [from] on. */
    private fun VillageRun.finishedScript(id: String, actor: String, from: Int = 0) =
        printed.drop(from).any { it.endsWith("finish script: $id for $actor") }

    @Test
    fun grandpaWanderPicksAgainAfterItsWait() = VillageRun("season" to "summer").use { run ->
        val grandpa = run.arena.grandpa
        // The cow milked lately: grandma's rounds leave the cow alone.
        run.arena.grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
        // The arena starts his wander; a short action handed over makes the first round end soon.
        assertTrue(run.until(100) { grandpa.script is GrandpaWanderActivity })
        val wander = grandpa.script as GrandpaWanderActivity
        grandpa.runActivity(GrandpaSingleAction(0))
        assertTrue(run.until(frames(30)) { run.finishedScript("grandpa_single_action", "grandpa") })
        // In the house he waits 20 to 30 s, then picks again and runs the pick to its end.
        assertTrue(run.until(10) { wander.isWaiting })
        run.frames(frames(19))
        assertTrue(wander.isWaiting)
        assertTrue(run.until(frames(12)) { !wander.isWaiting })
        // The pick runs to its end (a scene of the arena may take his place meanwhile), and his
        // wander waits again for the next one.
        assertTrue(run.until(frames(600)) { (grandpa.script as? GrandpaWanderActivity)?.isWaiting == true })
    }

    @Test
    fun grandmaTimerStartsAMoodOnlyWhenSheIsFree() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        // Milked lately: her round is a mood, not the milking.
        grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
        grandma.activity = "busy"
        run.frames(frames(35))
        assertNull(grandma.script)
        assertTrue(run.played("grandma").none { it.startsWith("home_out") })
        grandma.resetActivity()
        assertTrue(run.until(frames(31)) { grandma.script != null })
        assertTrue(run.until(frames(10)) { run.played("grandma").isNotEmpty() })
    }

    @Test
    fun whenIdleRunsAtOnceWhenIdleAndAfterTheScriptOtherwise() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        var ranAtOnce = false
        grandma.whenIdle { ranAtOnce = true }
        assertTrue(ranAtOnce)
        grandma.runTest()
        assertTrue(run.until(100) { grandma.script != null })
        val script = checkNotNull(grandma.script)
        var scriptEndedFirst: Boolean? = null
        grandma.whenIdle { scriptEndedFirst = script.finished }
        assertNull(scriptEndedFirst)
        assertTrue(run.until(frames(20)) { scriptEndedFirst != null })
        assertEquals(true, scriptEndedFirst)
    }

    @Test
    fun testGrandpaRunsHisTestbedToTheEnd() = VillageRun("season" to "summer").use { run ->
        val grandpa = run.arena.grandpa
        assertTrue(run.until(100) { grandpa.script is GrandpaWanderActivity })
        // Free him at once (as the arena's scenes do), so the command starts without waiting.
        grandpa.stopActivity()
        assertTrue(run.command("test_grandpa"))
        assertTrue(run.until(frames(30)) { run.finishedScript("grandpa_testbed", "grandpa") })
        // He goes in at the end of it (which way in is picked at random).
        assertTrue(run.played("grandpa").last().startsWith("home_in"))
    }

    @Test
    fun testGrandmaRunsHerTestbedToTheEnd() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        assertTrue(run.command("test_grandma"))
        assertTrue(run.until(frames(20)) { run.finishedScript("grandma_testbed", "grandma") })
        assertTrue(run.playedInOrder("grandma", "home_out/home_out", "home_in/home_in"))
        assertFalse(grandma.isVisible)
    }
}
