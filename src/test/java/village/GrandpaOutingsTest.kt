package village

import app.cat.FishingCatBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import time.TimeUtil

/** Grandpa's outings started by typed commands run from start to end. */
class GrandpaOutingsTest {

    /**
     * Starts [command] once grandpa has loaded (a command typed while his skeleton still loads
     * meets an unloaded skeleton).
     */
    private fun VillageRun.start(command: String): Boolean {
        // Not asserted here. A skeleton still loading shows up as the command failing.
        until(300) { arena.grandpa.spineObject.isLoaded() }
        frames(30)
        // Freed from what his idle life picked, so the scene starts at once.
        arena.grandpa.stopActivity()
        return command(command)
    }

    /** Asserts that [actor] played [names] in this order. */
    private fun assertPlayed(run: VillageRun, actor: String, vararg names: String) =
        assertTrue(run.played(actor).distinct().toString(), run.playedInOrder(actor, *names))

    /** Runs frames until grandpa's activity has started and then ended, at most [max] frames. */
    private fun VillageRun.untilGrandpaDone(max: Int): Boolean =
        until(300) { !arena.grandpa.isIdle() } && until(max) { arena.grandpa.isIdle() }

    /** The frames grandpa's activity lasts, from its start to its end (or [max]). */
    private fun VillageRun.grandpaFrames(max: Int): Int {
        until(300) { !arena.grandpa.isIdle() }
        var count = 0
        // A result equal to max means the activity never ended.
        while (count < max && !arena.grandpa.isIdle()) {
            frames(1)
            count++
        }
        return count
    }

    @Test
    fun kite() = VillageRun("season" to "summer").use { run ->
        assertTrue(run.start("kite"))
        assertTrue(run.untilGrandpaDone(12000))
        assertPlayed(run, "grandpa", "home_out/homeout_happy", "stand", "run/0", "stand")
    }

    @Test
    fun swim() = VillageRun("season" to "summer", "temperature" to "25").use { run ->
        // Typed into his idle life (nobody frees him).
        run.frames(300)
        assertTrue(run.command("swim"))
        assertTrue(run.untilGrandpaDone(15000))
        // Out of the house and to the pond (running or walking) before the jump (a run jump when he
        // was running as the scene was queued: JumpTask.isRunJump).
        val played = run.played("grandpa")
        val jump = played.indexOfFirst { it.startsWith("swimming/jump") }
        // With no jump, maxOf gives an empty prefix, so the check fails.
        assertTrue(played.toString(), played.subList(0, maxOf(jump, 0)).any { it == "run/0" || it == "walk/0" })
        assertPlayed(run, "grandpa", "swimming/float", "swimming/get_out_of_water", "swimming/shake_after_water")
    }

    @Test
    fun fishInSummer() = VillageRun("season" to "summer").use { run ->
        run.catLeavesGrandpaBe()
        assertTrue(run.start("fish"))
        assertTrue(run.untilGrandpaDone(9000))
        assertPlayed(run, "grandpa", "fishing_start", "fishing_finish", "walk/0")
        // Each nap starts with sleep_start: a nap that ended leaves him awake.
        val played = run.played("grandpa")
        // A nap is a run of fishing_sleep_idle, found where the entry before differs. At least two
        // naps are needed, and each must follow fishing_sleep_start.
        val naps = played.indices.filter { played[it] == "fishing_sleep_idle" && played[it - 1] != "fishing_sleep_idle" }
        assertTrue(played.toString(), naps.size > 1 && naps.all { played[it - 1] == "fishing_sleep_start" })
    }

    /**
     * The cat has just yawned at grandpa, so it leaves him be for a minute of real time (the whole
     * run): no steal or nap request of its cuts his fishing short.
     */
    private fun VillageRun.catLeavesGrandpaBe() = arena.grandpa.setCatYawnTime(TimeUtil.now())

    /** Whether the cat sits by grandpa's fishing (its idle round's pick while he fishes). */
    private fun VillageRun.catFishing(): Boolean =
        generateSequence(arena.cat.script as? ScriptSpineActor) { it.subScript as? ScriptSpineActor }
            .any { it is FishingCatBehavior }

    /**
     * The cat comes to sit by grandpa as he fishes and, at a nap of his, goes to his bucket (to
     * steal his catch, or to be caught asking); it turns to his catches while it sits on, and goes
     * once he has packed up or woken to it. It comes to him once a minute of real time at most: a
     * village where it yawned at him first, came late, or met no nap or catch of his, is tried again.
     */
    @Test
    fun catSitsByGrandpaFishing() {
        // Up to five fresh villages. The first whose cat sat and played to_bucket together with a
        // busted or success clip passes.
        val played = generateSequence { VillageRun("season" to "summer") }.take(5).mapNotNull { run ->
            run.use {
                assertTrue(run.start("fish"))
                // A sitting counts only if grandpa holds no earlier cat time (0).
                val sat = run.until(5400) { run.catFishing() } && run.arena.grandpa.getLastCatTime() == 0L
                assertTrue(run.untilGrandpaDone(9000))
                // Once grandpa is done, the cat must leave.
                assertTrue(run.until(300) { !run.catFishing() })
                // A village whose cat never sat gives null and is skipped.
                if (sat) run.played("cat") else null
            }
        }.firstOrNull { played -> "grandpa/fisher/to_bucket" in played &&
            ("grandpa/fisher/fishing_busted" in played || "grandpa/fisher/fishing_success" in played) }
        assertTrue(played != null)
    }

    /**
     * The cat sitting by grandpa's fishing goes when another outing cuts it short. A village whose
     * cat is busy elsewhere through his first three minutes is tried again.
     */
    @Test
    fun catLeavesFishingCutShort() {
        for (season in listOf("summer", "winter")) {
            val left = generateSequence {
                // Each season gets up to five villages, with winter at -5 and summer at 15.
                VillageRun("season" to season, "temperature" to if (season == "winter") "-5" else "15")
            }.take(5).firstNotNullOfOrNull { run ->
                run.use {
                    assertTrue(run.start("fish"))
                    // A cat that never came to sit gives null, and the next village is tried.
                    if (!run.until(5400) { run.catFishing() }) return@use null
                    // Another outing cuts the fishing short. The result is whether the cat left
                    // within 300.
                    assertTrue(run.command("kite"))
                    run.until(300) { !run.catFishing() }
                }
            }
            // Comparing with true also rejects null, which means no village had a cat that sat.
            assertTrue(season, left == true)
        }
    }

    @Test
    fun fishInWinter() = VillageRun("season" to "winter", "temperature" to "-5").use { run ->
        run.catLeavesGrandpaBe()
        assertTrue(run.start("fish"))
        assertTrue(run.untilGrandpaDone(9000))
        assertPlayed(run, "grandpa", "winter_fishing/start", "winter_fishing/drill_hole",
            "winter_fishing/finish")
    }

    /** He crosses the slope in seconds, at his walking pace, pushing with his poles all the way. */
    @Test
    fun ski() = VillageRun("season" to "winter", "temperature" to "-5").use { run ->
        assertTrue(run.start("ski"))
        val frames = run.grandpaFrames(6000)
        // Over 120 frames, and ended before the 6000 cap.
        assertTrue("$frames frames", frames in 120 until 6000)
        val played = run.played("grandpa")
        // Every clip played during the scene is a ski one.
        assertTrue(played.toString(), played.isNotEmpty() && played.all { it.startsWith("ski/") })
        // The skis' speeds end with the scene: his next walk (to the fishing) plays the walk clip.
        assertTrue(run.command("fish"))
        assertTrue(run.until(3000) { "winter_fishing/start" in run.played("grandpa") })
        assertPlayed(run, "grandpa", "walk/0", "winter_fishing/start")
    }

    @Test
    fun sleigh() = VillageRun("season" to "winter", "temperature" to "-5").use { run ->
        assertTrue(run.start("sleigh"))
        assertTrue(run.until(300) { !run.arena.grandpa.isIdle() })
        run.frames(30)
        // He pulls the sled (its clip goes on where a ride of his idle life left it playing).
        assertEquals("sled/walk", run.arena.grandpa.spineObject.state.getCurrent(0)?.animationName)
        val frames = run.grandpaFrames(6000)
        assertTrue("$frames frames", frames in 90 until 6000)
        // The pig waves once between idles.
        assertPlayed(run, "pig", "sled/idle", "sled/idle", "sled/idle", "sled/wave", "sled/idle")
    }

    @Test
    fun skating() = VillageRun("season" to "winter", "temperature" to "-5").use { run ->
        assertTrue(run.start("skating"))
        assertTrue(run.untilGrandpaDone(9000))
        assertPlayed(run, "grandpa", "skates/start", "skates/finish", "walk/0")
    }

    @Test
    fun tamburin() = VillageRun("season" to "summer").use { run ->
        assertTrue(run.start("tamburin"))
        assertTrue(run.untilGrandpaDone(6000))
        assertPlayed(run, "grandpa", "schaman/start", "schaman/dance", "schaman/finish")
    }

    @Test
    fun mushroom() = VillageRun("season" to "summer").use { run ->
        assertTrue(run.start("mushroom"))
        assertTrue(run.untilGrandpaDone(9000))
        val played = run.played("grandpa")
        assertTrue(played.toString(), played.any { it.startsWith("pluck_the_mushroom/") })
    }

    @Test
    fun pigChase() = VillageRun("season" to "summer").use { run ->
        assertTrue(run.start("pig_chase"))
        val grandpa = run.arena.grandpa
        val pig = run.arena.pig
        assertTrue(run.until(300) { !grandpa.isIdle() })
        run.frames(3)
        // The pig runs ahead of grandpa (200 units ahead at his step), the way he runs.
        val ahead = (pig.worldX - grandpa.worldX) * (if (grandpa.direction == 2) 1 else -1)
        // Over 100 ahead, and never beyond the 200 it is set at.
        assertTrue("pig ahead by $ahead", ahead > 100f && ahead <= 200f)
        assertTrue(run.until(40000) { grandpa.isIdle() })
        assertPlayed(run, "grandpa", "run/0")
        assertPlayed(run, "pig", "run")
        // The chase's gait ends with it: his next walk (around the house) is a walk, at his walk
        // speed (walk/0; still in the chase's run, it played run/0 at 10 m/s).
        assertTrue(run.command("turns"))
        run.frames(300)
        assertPlayed(run, "grandpa", "walk/0")
    }

    @Test
    fun duck() = VillageRun("season" to "summer", "temperature" to "25").use { run ->
        assertTrue(run.start("duck"))
        // He swims his laps (up to eight), comes ashore and walks home in minutes.
        assertTrue(run.untilGrandpaDone(18000))
        // A run jump when he was running as the scene was queued (JumpTask.isRunJump).
        val played = run.played("grandpa")
        // Either jump counts, depending on whether he was running.
        assertTrue(played.toString(), "duck/jump_water" in played || "duck/jump_after_run" in played)
        assertPlayed(run, "grandpa", "duck/swimming", "duck/rotation", "duck/get_out_of_water")
    }
}
