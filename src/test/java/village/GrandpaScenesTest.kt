package village

import app.grandpa.BenchScene
import app.grandpa.GrandpaCoffee
import app.grandpa.FishingScene
import app.grandpa.GrandpaWinterScene
import app.grandpa.MowScene
import app.grandpa.WanderScene
import human.AnimCommands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Grandpa's scenes started by typed commands run from start to end. */
class GrandpaScenesTest {
    /**
     * Runs [command] in [season] until grandpa is idle again (his activity ended), at most [max]
     * frames, and checks that grandpa played [names] in this order.
     */
    private fun scene(command: String, season: String, max: Int, vararg names: String, check: (VillageRun) -> Unit = {}) {
        // use closes the run when the block ends, also when an assertion throws.
        VillageRun("season" to season).use { run ->
            // Grandpa's skeleton loads in the first frames (a command typed before that fails in
            // the load); he is out in his first scene then.
            run.frames(300)
            // Freed from what his idle life picked, so the scene starts at once.
            run.arena.grandpa.stopActivity()
            // A command the village refuses fails here, not later as a scene that never ended.
            assertTrue(run.command(command))
            // One frame runs before the idle wait, so isIdle is first read after the command had a
            // frame to take him.
            run.frames(1)
            // until gives false once max frames pass without grandpa idle.
            assertTrue("$command did not end", run.until(max) { run.arena.grandpa.isIdle() })
            // The message lists every clip grandpa played, so a wrong order shows what he did
            // instead.
            assertTrue("$command played ${run.played("grandpa")}", run.playedInOrder("grandpa", *names))
            check(run)
        }
    }

    /**
     * Types "axe" once the idle lives have begun, then [command] while grandpa chops wood (his way
     * back into the house queued) or, [axeDone], once he is back in the house; nobody frees him.
     * Runs frames until he plays [clip] of [command], then [check] reads the village.
     */
    private fun afterAxe(command: String, axeDone: Boolean, clip: String, check: (VillageRun) -> Unit) {
        VillageRun("season" to "summer").use { run ->
            run.frames(300)
            assertTrue(run.command("axe"))
            // Waits until he chops, so the next command lands while the chopping holds him.
            assertTrue(run.until(3000) { "woodcutter/choop_wood_start" in run.played("grandpa") })
            // With axeDone, the command waits until the chopping has ended and he is idle again.
            if (axeDone) assertTrue(run.until(3000) { run.arena.grandpa.isIdle() })
            // Unlike scene, nothing stops his activity first: the command has to take him by
            // itself.
            assertTrue(run.command(command))
            assertTrue("$command played ${run.played("grandpa")}", run.until(600) { clip in run.played("grandpa") })
            check(run)
        }
    }

    @Test
    fun guitar() {
        scene("guitar", "summer", 20000,
            "bench/bench_sit", "guitar/guitar_start", "guitar/guitar_finish", "bench/bench_sit", "walk/0")
        // His music loop plays while he plays.
        VillageRun("season" to "summer").use { run ->
            run.frames(300)
            run.arena.grandpa.stopActivity()
            assertTrue(run.command("guitar"))
            // Either of the two loop clips counts as playing.
            assertTrue(run.until(3000) { run.played("grandpa").any { it == "guitar/guitar" || it == "guitar/guitar2" } })
            run.frames(30)
            // Follows subScript down from his script to the first BenchScene; first() throws if
            // the chain holds none.
            val bench = generateSequence(run.arena.grandpa.script) { it.subScript }.filterIsInstance<BenchScene>().first()
            assertTrue(bench.soundManager.isPlaying("village_guitar_loop.ogg"))
        }
    }

    @Test
    fun book() {
        scene("book", "summer", 40000,
            "bench/bench_sit", "reading/book_start", "reading/book_idle", "reading/leaf_through", "reading/book_finish", "bench/bench_sit", "walk/0")
        // From the house he goes to the scene's spot (its landscapeRef): his seat on the bench, where he reads, shown.
        afterAxe("book", true, "reading/book_start") { run ->
            val grandpa = run.arena.grandpa
            // Node 34's v[0] is the x and its v[1] the z they are checked against.
            val bench = run.arena.getPathNetwork().getNode(34).position
            assertEquals("x", bench.v[0] + run.arena.getBench().getSeatOffset(grandpa), grandpa.worldX, 1f)
            // The seat lies 65 units past the node in z; both checks allow 1 unit.
            assertEquals("z", bench.v[1] + 65f, grandpa.worldZ, 1f)
            assertTrue("hidden", grandpa.isVisible)
        }
        // His fear (a reading round in 16 has it) leaves him on the bench: readings until one has it.
        VillageRun("season" to "summer").use { run ->
            val grandpa = run.arena.grandpa
            run.frames(300)
            // any stops at the first round that played the fear, after 40 rounds at most.
            assertTrue((1..40).any {
                // Each round is typed with him freed, as in scene.
                grandpa.stopActivity()
                assertTrue(run.command("book"))
                assertTrue(run.until(40000) { "reading/book_finish" in run.played("grandpa") })
                "reading/reaction_fear" in run.played("grandpa")
            })
            // Only z is read here, after the round that had the fear.
            assertEquals("z", run.arena.getPathNetwork().getNode(34).position.v[1] + 65f, grandpa.worldZ, 1f)
        }
    }

    @Test
    fun bench() = scene("bench", "summer", 20000,
        "bench/bench_sit", "bench/bench_sleep_start", "bench/bench_sleep_finish")

    @Test
    fun balalayka() = scene("balalayka", "summer", 20000,
        "bench/bench_sit", "balalayika/balalayka_start", "balalayika/balalayka", "balalayika/balalayka_finish", "bench/bench_sit", "walk/0")

    @Test
    fun cup() {
        scene("cup", "summer", 20000,
            "bench/bench_sit", "coffee/idle_sniff", "bench/bench_sit", "walk/0") { run ->
            assertTrue(run.played("cup_of_coffee").isNotEmpty())
        }
        // The chopping's way into the house, stopped before it ran, leaves him shown.
        afterAxe("cup", false, "coffee/idle_sniff") { run -> assertTrue("hidden", run.arena.grandpa.isVisible) }
        // Picked by his wander (at random), coffee is started (onStart) before it runs, as the wander
        // starts its pick: he sits down once and gets up once.
        VillageRun("season" to "summer").use { run ->
            run.frames(300)
            val grandpa = run.arena.grandpa
            // Only lines printed after this count, not those of the first 300 frames.
            val from = run.printed.size
            // onStart is called here, before runActivity, the way a wander starts its pick.
            grandpa.runActivity(GrandpaCoffee().also { it.actor = grandpa; it.onStart() })
            // He must turn busy within 300 frames; the long wait for idle runs only once he did.
            assertTrue(run.until(300) { !grandpa.isIdle() } && run.until(20000) { grandpa.isIdle() })
            val clips = run.printed.drop(from).filter { it.startsWith("grandpa [0] ") }
            // Exactly two bench_sit, sitting down and getting up; the message shows his first four
            // clips.
            assertEquals(clips.take(4).toString(), 2, clips.count { it.endsWith(" bench/bench_sit") })
        }
    }

    /** He walks to the well with the empty bucket and back with the full one. */
    @Test
    fun bucket() = scene("bucket", "summer", 20000,
        "well/home_out", "well/walk_empty_bucket", "well/take_water", "well/walk_full_bucket", "well/home_in_45") { run ->
        assertTrue(run.playedInOrder("well_spn", "animation"))
    }

    @Test
    fun sunbathe() = scene("sunbathe", "summer", 20000, "sunbathe/start", "sunbathe/end") { run ->
        assertTrue(run.played("grandpa").count { it == "sunbathe/end" } == 1)
    }

    @Test
    fun artist() = scene("artist", "summer", 20000,
        "artist/home_out", "artist/walk", "artist/start", "artist/summer_tree/paint_1", "artist/summer_tree/paint_6",
        "artist/summer_tree/finish", "artist/summer_tree/walk2", "artist/summer_tree/home_in")

    @Test
    fun snowman() = scene("snowman", "winter", 20000,
        "snowman/part_1", "snowman/part_2", "snowman/part_3", "walk/0") { run ->
        assertTrue(run.playedInOrder("snowman_spn", "part_1", "part_2", "part_3"))
        // The build time is stored: the snowman stays for a week.
        assertTrue(run.arena.landscape.storage.getTimestamp("snowman_build_timestamp") > 0L)
    }

    @Test
    fun tree() = scene("tree", "summer", 20000,
        "mini_scene/kick_the_apple_tree", "apple/collection")

    @Test
    fun pullups() {
        scene("pullups", "summer", 20000,
            "pull_up/start_fail", "pull_up/start", "pull_up/default", "pull_up/fail", "pull_up/end") { run ->
            // The branch moves in step with him.
            assertTrue(run.playedInOrder("tree_spn", "pull_up/start", "pull_up/default", "pull_up/fail", "pull_up/end"))
        }
        // At the apple tree (node 8), shown, wherever he was.
        afterAxe("pullups", false, "pull_up/start") { run ->
            val tree = run.arena.getPathNetwork().getNode(8).position
            val grandpa = run.arena.grandpa
            // Exact equality: he is placed on node 8, not walked near it.
            assertTrue("${grandpa.worldX}, ${grandpa.worldZ}", grandpa.worldX == tree.v[0] && grandpa.worldZ == tree.v[1] && grandpa.isShown())
        }
    }

    @Test
    fun yoga() = scene("yoga", "summer", 20000,
        "fitness/lotos_position_start", "fitness/lotos_position_finish", "walk/0")

    @Test
    fun workout() = scene("workout", "summer", 20000, "walk/0") { run ->
        val played = run.played("grandpa")
        // names already required walk/0, so lastIndexOf is not -1 here.
        assertTrue(played.subList(0, played.lastIndexOf("walk/0")).any { it.startsWith("fitness/") })
    }

    @Test
    fun thinking() = scene("thinking", "summer", 20000, "mini_scene/thinkig_like_steve", "walk/0")

    /** Typed without flag 1, he walks to the stump from the house: out of the door first (home_out, the door opening), shown. */
    @Test
    fun axe() = scene("axe", "summer", 20000,
        "woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect", "walk/0") { run ->
        assertTrue(run.played("grandpa").toString(), run.played("grandpa").first().startsWith("home_out/"))
        // The door's first clip opens it as he comes out.
        assertTrue(run.played("door_spn").toString(), run.played("door_spn").first().startsWith("open_home_out"))
    }

    @Test
    fun spade() {
        // Freed from a dig of his idle life, he may turn up its treasure at once.
        scene("spade", "summer", 20000) { run ->
            assertTrue(run.played("grandpa").toString(), run.playedInOrder("grandpa", "diging/dig", "walk/0") ||
                run.playedInOrder("grandpa", "diging/dig_treasure", "walk/0"))
        }
        // Typed while he is in the house: placed at his spot, he digs there shown.
        afterAxe("spade", true, "diging/dig") { run -> assertTrue("hidden", run.arena.grandpa.isVisible) }
    }

    /** Each pass ends at its distance, so he mows line after line until the scene's own 180 s. */
    @Test
    fun scythe() {
        // More than four mow passes: each ended at its distance and the next one began.
        scene("scythe", "summer", 20000, "mow/mow", "mow/mow_finish2", "walk/0") { run ->
            assertTrue(run.played("grandpa").toString(), run.played("grandpa").count { it == "mow/mow" } > 4)
        }
        pickedComesOut("summer", MowScene())
    }

    /** Picked by his wander (no flag 1, started as the wander starts its pick), he first comes out of the house. */
    private fun pickedComesOut(season: String, pick: AnimCommands) = VillageRun("season" to season).use { run ->
        run.frames(300)
        val grandpa = run.arena.grandpa
        grandpa.stopActivity()
        val from = run.printed.size
        // Set up as a wander pick: actor set and onStart called before it runs.
        grandpa.runActivity(pick.also { it.actor = grandpa; it.onStart() })
        // Recomputed at each call, so every read sees what was printed since from.
        val clips = { run.printed.drop(from).filter { it.startsWith("grandpa [0] ") } }
        assertTrue(run.until(300) { clips().isNotEmpty() })
        // His very first clip after the pick is a home_out one.
        assertTrue(clips().toString(), clips().first().contains(" home_out/"))
    }

    /** The picks that set off from the house (playIdle, placeAtEntrance, the winter outing) come out of its door. */
    @Test
    fun wanderPicksComeOutOfTheHouse() {
        pickedComesOut("summer", WanderScene())
        pickedComesOut("summer", FishingScene())
        // The winter outing is run in a winter village.
        pickedComesOut("winter", GrandpaWinterScene())
    }
}
