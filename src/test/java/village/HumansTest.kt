package village

import app.cat.CatScript
import app.cat.YawnCatBehavior
import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaMilkBowlServeScript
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

    /** At the start both are in the house, hidden at the door; grandma stays there until her first round. */
    @Test
    fun grandpaAndGrandmaStartInTheHouse() = VillageRun("season" to "summer").use { run ->
        val door = run.arena.getPathNetwork().getNode(2).position
        // Hidden both ways and exactly on door node 2, with no tolerance.
        val inTheHouse = { human: spine.actor.SpineActor ->
            !human.isVisible && !human.isShown() && human.worldX == door.v[0] && human.worldZ == door.v[1] }
        // Read before any frame has run.
        assertTrue(inTheHouse(run.arena.grandpa) && inTheHouse(run.arena.grandma))
        // frames(10) = 10000 / 33 + 1 = 304 frames; the +1 covers what integer division drops.
        run.frames(frames(10))
        assertTrue(inTheHouse(run.arena.grandma))
    }

    @Test
    fun grandpaWanderRunsItsPickToItsEndAndWaitsForTheNext() = VillageRun("season" to "summer").use { run ->
        val grandpa = run.arena.grandpa
        // The cow milked lately: grandma's rounds leave the cow alone.
        run.arena.grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
        // The wander takes him within 100 frames.
        assertTrue(run.until(100) { grandpa.script is GrandpaWanderActivity })
        // Every 20 to 30 s he picks an activity (run as the wander's sub-script), runs it to its
        // end, then waits for the next pick (a scene of the arena that takes his wander's place is
        // followed by a new wander).
        var picked: script.ScreenHost? = null
        assertTrue(run.until(frames(1800)) {
            val wander = grandpa.script as? GrandpaWanderActivity
            // Keeps the first pick seen; later picks never replace it.
            if (picked == null) picked = wander?.subScript
            // That pick has finished and the wander waits again; a null reads as false.
            picked?.finished == true && wander?.isWaiting == true
        })
    }

    /**
     * Villages 0, 2 and 4 are summer, 1 and 3 winter.
     */
    @Test
    fun grandpaWanderPicksAgainWhateverItsPickDid() = repeat(5) { i ->
        // His picks are random, so five villages are watched for ten picks each: among them are picks
        // that leave the wander nothing to run (the arena's sausage or snowball scene waits for him, a
        // snowman already stands) and picks of an activity picked before.
        VillageRun("season" to if (i % 2 == 0) "summer" else "winter").use { run ->
            val grandpa = run.arena.grandpa
            assertTrue(run.until(100) { grandpa.script is GrandpaWanderActivity })
            val picks = HashSet<script.ScreenHost>()
            assertTrue(run.until(frames(3600)) {
                val wander = grandpa.script as? GrandpaWanderActivity
                // The wander never ends, and each pick it runs starts (a script that ran never starts again).
                assertTrue(wander != null && wander.subScript?.finished != true)
                wander?.subScript?.let { picks.add(it) }
                // Ten distinct picks, as the set keeps one entry per equal script.
                picks.size == 10
            })
        }
    }

    /**
     * Sausage typed as his wait for the next pick nears its end, while the dog still has its test
     * routine to run: he is held for the scene, so his wander picks nothing until the scene takes him.
     */
    @Test
    fun grandpaHeldForASceneOfTwoPicksNothing() = VillageRun("season" to "summer").use { run ->
        val grandpa = run.arena.grandpa
        val waiting = { (grandpa.script as? GrandpaWanderActivity)?.isWaiting == true }
        // A wait of his for the next pick (20 to 30 s) begins (not one held for a scene of two a pick asked for).
        assertTrue(run.until(frames(60)) { !waiting() } && run.until(frames(600)) { waiting() && grandpa.held == 0 })
        // frames(20) - 2 = 607 - 2 = 605 frames: two frames before the shortest wait of 20 s can
        // end.
        run.frames(frames(20) - 2)
        // The dog's test routine is typed before the sausage, both while he still waits.
        assertTrue(waiting() && run.command("test_dog") && run.command("sausage"))
        // Ends on whichever comes first: he gets an activity or his wait ends.
        assertTrue(run.until(frames(300)) { grandpa.hasActivity() || !waiting() })
        assertTrue(grandpa.isActivityActive("dog_eats_sausage"))
    }

    /**
     * The bench typed while he is held for the sausage (the dog on its way between two spots): he
     * naps to the end, though the dog is free meanwhile; then the sausage takes him.
     */
    @Test
    fun aCommandTypedWhileHeldForASceneOfTwoRunsFirst() = VillageRun("season" to "summer").use { run ->
        val grandpa = run.arena.grandpa
        run.frames(30)
        grandpa.stopActivity()
        // The sausage is typed only once the dog is busy, so grandpa is held and the scene not yet
        // started.
        assertTrue(run.until(frames(60)) { !run.arena.dog.isIdle() })
        // held above zero: he is held for the sausage.
        assertTrue(run.command("sausage") && grandpa.held > 0)
        assertTrue(run.command("bench"))
        assertTrue(run.until(frames(600)) { "dog/eat/sosiska" in run.played("grandpa") })
        // The nap ends before the sausage's eating clip.
        assertTrue(run.played("grandpa").toString(), run.playedInOrder("grandpa", "bench/bench_sleep_finish", "dog/eat/sosiska"))
    }

    @Test
    fun grandmaTimerStartsAMoodOnlyWhenSheIsFree() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        // Milked lately: her round is a mood, not the milking.
        grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
        // This value marks her busy until resetActivity.
        grandma.activity = "busy"
        // 35 s busy: no script is given and she never leaves the house.
        run.frames(frames(35))
        assertNull(grandma.script)
        assertTrue(run.played("grandma").none { it.startsWith("home_out") })
        grandma.resetActivity()
        // After the reset a script comes within 31 s.
        assertTrue(run.until(frames(31)) { grandma.script != null })
        assertTrue(run.until(frames(10)) { run.played("grandma").isNotEmpty() })
    }

    /** The cat's milk bowl, as a round of hers takes it out (one in eight): at the house door, at its depth. */
    @Test
    fun grandmaTakesTheMilkBowlOutAtTheDoor() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        run.frames(30)
        grandma.stopActivity()
        grandma.playScript(GrandmaMilkBowlServeScript("take_out"))
        assertTrue(run.until(frames(10)) { "bowl_milk/take_out" in run.played("grandma") })
        // One unit past door node 2's z, exactly.
        assertEquals(run.arena.getPathNetwork().getNode(2).position.v[1] + 1f, grandma.worldZ)
    }

    @Test
    fun whenIdleRunsAtOnceWhenIdleAndAfterTheScriptOtherwise() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        // An actor not loaded yet is loaded first (whenIdle loads it), so she is given the time to.
        grandma.loadAndRun(null)
        assertTrue(run.until(300) { grandma.spineObject.isLoaded() && grandma.isIdle() })
        var ranAtOnce = false
        grandma.whenIdle { ranAtOnce = true }
        // Ran inside whenIdle itself, as she was idle.
        assertTrue(ranAtOnce)
        grandma.runTest()
        assertTrue(run.until(100) { grandma.script != null })
        val script = checkNotNull(grandma.script)
        var scriptEndedFirst: Boolean? = null
        grandma.whenIdle { scriptEndedFirst = script.finished }
        // Not run while her test script plays.
        assertNull(scriptEndedFirst)
        assertTrue(run.until(frames(20)) { scriptEndedFirst != null })
        // When it ran, the script had already finished.
        assertEquals(true, scriptEndedFirst)
    }

    @Test
    fun testGrandpaRunsHisTestbedToTheEnd() = VillageRun("season" to "summer").use { run ->
        val grandpa = run.arena.grandpa
        assertTrue(run.until(100) { grandpa.script is GrandpaWanderActivity })
        // Free him at once (as the arena's scenes do), so the command starts without waiting (a
        // scene of two his first pick asked for, the sausage waiting for the dog, is let start first).
        assertTrue(run.until(3000) { grandpa.held == 0 })
        grandpa.stopActivity()
        assertTrue(run.command("test_grandpa"))
        assertTrue(run.until(frames(30)) { run.finishedScript("grandpa_testbed", "grandpa") })
        // He goes in at the end of it (which way in is picked at random).
        assertTrue(run.played("grandpa").last().startsWith("home_in"))
    }

    /**
     * The cat's petting takes her bench scene only once she sits idle there, not while she is still
     * in the house on her way out to the bench (where her bench would find her "not spawned").
     */
    @Test
    fun grandmaBenchTakesTheCatsPettingOnceSeated() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        run.frames(30)
        grandma.stopActivity()
        grandma.playScript(GrandmaBenchScript(0))
        // One of the cat's idle rounds: it yawns and asks for a petting every few seconds.
        run.arena.cat.playScript(CatScript { it.runChild(YawnCatBehavior()) })
        // (Grandpa's wander may pick the portrait, which takes her bench first.)
        val partner = { run.played("grandma").firstOrNull { it == "cat/pet/call" || it == "monalisa/start" } }
        assertTrue(run.until(frames(60)) { partner() != null })
        // until returned true, so partner() is not null here.
        assertTrue(run.playedInOrder("grandma", "bench/start", "bench/idle", partner()!!))
        // No printed line reports her not spawned.
        assertTrue(run.printed.none { "not spawned" in it })
    }

    @Test
    fun testGrandmaRunsHerTestbedToTheEnd() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        assertTrue(run.command("test_grandma"))
        // Out of the house she is shown, as her bench asks (it reports her "not spawned" otherwise).
        assertTrue(run.until(frames(20)) { grandma.isShown() })
        assertTrue(run.until(frames(20)) { run.finishedScript("grandma_testbed", "grandma") })
        assertTrue(run.playedInOrder("grandma", "home_out/home_out", "home_in/home_in"))
        // At the end she is back in the house, hidden both ways.
        assertFalse(grandma.isVisible || grandma.isShown())
    }
}
