package village

import app.cats.GrandpaDogActivity
import app.grandma.GrandmaBenchScript
import app.grandpa.ArtistScene
import dog.DefaultDogScript
import dog.RandomIdleDogScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import util.directionSign
import walk.WalkTransitionBase
import kotlin.math.abs

/** The typed commands that play a scene of two characters, each run from its start to its end. */
class ScenesOfTwoTest {
    /**
     * Any name not listed, a misspelt one included, resolves to the cow.
     */
    private fun VillageRun.actor(name: String) = when (name) {
        "grandpa" -> arena.grandpa
        "grandma" -> arena.grandma
        "dog" -> arena.dog
        "cat" -> arena.cat
        else -> arena.cow
    }

    /** Runs until [a] played [lastA], [b] played [lastB] and both are free again. */
    private fun VillageRun.playThrough(a: String, lastA: String, b: String, lastB: String): Boolean =
        until(40000) { lastA in played(a) && lastB in played(b) && actor(a).isIdle() && actor(b).isIdle() }

    /** Grandpa and grandma stand [apart] from each other on one line, each facing the other. */
    private fun VillageRun.facingEachOther(apart: Float): Boolean {
        // Direction 2 faces +x and 1 faces -x. With grandpa at 100 and grandma at 183, towardB is
        // 2: he must face 2 and she must not.
        val (a, b) = arena.grandpa to arena.grandma
        val towardB = if (b.worldX > a.worldX) 2 else 1
        // The distance and the z values are compared exactly, so the scene must place them on
        // exact coordinates.
        return abs(b.worldX - a.worldX) == apart && a.worldZ == b.worldZ && a.direction == towardB && b.direction != towardB
    }

    /** [actor] came out of the house door (home_out) on its way to [clip], after it last went in. */
    private fun VillageRun.cameOutOfTheHouseFor(actor: String, clip: String): Boolean {
        // If the clip never played, this is the whole list.
        val before = played(actor).takeWhile { it != clip }
        // With no home_in, indexOfLast gives -1, so nothing is dropped. For example, [home_in/a,
        // home_out/b, walk/0] drops one clip and still finds home_out.
        return before.drop(before.indexOfLast { it.startsWith("home_in/") } + 1).any { it.startsWith("home_out/") }
    }

    /**
     * The village after its first second, its actors loaded (as typed commands come), with grandpa
     * and grandma free: what their idle lives picked is dropped, so the scene starts at once (a
     * scene of two his first pick asked for, the sausage waiting for the dog, is let play first).
     */
    private fun village(vararg options: Pair<String, String>) = VillageRun("season" to "summer", *options).also {
        // This is the first second, at 30 frames per second.
        it.frames(30)
        // Grandpa holding nothing and the dog without an activity means the sausage scene his
        // first pick asked for has finished.
        assertTrue(it.until(6000) { it.arena.grandpa.held == 0 && !it.arena.dog.hasActivity() })
        // Stopping both idle lives keeps a picked round from taking them before the command's
        // scene.
        it.arena.grandpa.stopActivity()
        it.arena.grandma.stopActivity()
    }

    @Test
    fun photo() = village().use { run ->
        assertTrue(run.command("photo"))
        // Out of the house, side by side (each turned to the other, as in patty cake), shown.
        assertTrue(run.until(40000) { "photo/start" in run.played("grandpa") })
        // 83 is the same distance the patty cake scene uses.
        assertTrue(run.facingEachOther(83f) && run.arena.grandpa.isShown() && run.arena.grandma.isShown())
        assertTrue(run.playThrough("grandpa", "photo/end", "grandma", "photo/end"))
        assertTrue(run.playedInOrder("grandpa", "photo/start", "photo/default", "photo/end"))
        assertTrue(run.playedInOrder("grandma", "photo/start", "photo/default", "photo/end"))
    }

    @Test
    fun milk() = village().use { run ->
        assertTrue(run.command("milk"))
        // Both sides must be free, the cow included, before the second command; otherwise the cow
        // would still hold the finished milking.
        assertTrue(run.until(20000) { "home_in/home_in" in run.played("grandma") && run.arena.grandma.isIdle() && run.arena.cow.activity == null })
        assertTrue(run.playedInOrder("grandma", "home_out/home_out", "walk/0", "milk/start", "milk/default", "milk/end", "home_in/home_in"))
        assertTrue(run.playedInOrder("cow", "idle/graze"))
        // Milked once, the cow is free for the next milking (it kept the finished one and refused it).
        assertTrue(run.command("milk"))
        assertTrue(run.until(20000) { "home_in/home_in" in run.played("grandma") && run.arena.grandma.isIdle() })
    }

    /**
     * Both come out of the house and walk up to each other, clap through the rounds and end on the
     * confused finale; then grandpa walks home.
     */
    @Test
    fun pattyCake() = village().use { run ->
        assertTrue(run.command("patty_cake"))
        // They clap facing each other, 83 apart.
        assertTrue(run.until(40000) { "patty_cake/start" in run.played("grandpa") })
        assertTrue(run.facingEachOther(83f))
        // The scene ends on a confused clip, not an end clip, so "default" is the last fixed clip
        // to wait for.
        assertTrue(run.playThrough("grandpa", "patty_cake/default", "grandma", "patty_cake/default"))
        for (actor in listOf("grandpa", "grandma")) {
            assertTrue(run.played(actor).toString(), run.cameOutOfTheHouseFor(actor, "patty_cake/start"))
            assertTrue(run.playedInOrder(actor, "walk/0", "patty_cake/start", "patty_cake/default"))
            assertTrue(run.played(actor).dropWhile { it != "patty_cake/default" }.any { it.startsWith("patty_cake/confused") })
        }
        // This budget is short because grandpa's walk home follows right after the finale.
        assertTrue(run.until(3000) { run.played("grandpa").dropWhile { it != "patty_cake/default" }.any { it.startsWith("home_in/") } })
    }

    /** The opening and the first stage of throws, each side its own part, then both are free again. */
    @Test
    fun snowball() = village().use { run ->
        assertTrue(run.command("snowball"))
        // The two sides end on different clips: tease for him and defeat for her.
        assertTrue(run.playThrough("grandpa", "play_snowballs/tease", "grandma", "play_snowballs/defeat"))
        assertTrue(run.playedInOrder("grandpa", "play_snowballs/invite", "play_snowballs/throw", "play_snowballs/defeat",
            "play_snowballs/miss2", "play_snowballs/miss", "play_snowballs/tease"))
        assertTrue(run.playedInOrder("grandma", "play_snowballs/throw", "play_snowballs/tease2", "play_snowballs/throw",
            "play_snowballs/miss", "play_snowballs/throw", "play_snowballs/throw", "play_snowballs/defeat"))
        // The run off the stage ends with the fight: he walks home (walk/0 and its stop, not running
        // on to slide past the door as he stops), and she walks on too.
        assertTrue(run.played("grandpa").toString(), run.playedInOrder("grandpa", "run/0", "walk/0", "walk/stop"))
        assertTrue(run.arena.grandma.baseAnimation == "walk")
    }

    @Test
    fun swings() = village().use { run ->
        assertTrue(run.command("swings"))
        // He swings her at the apple tree (node 8), where the swing hangs, shown.
        assertTrue(run.until(20000) { "swings/start" in run.played("grandpa") })
        // Position v[0] is compared to worldX and v[1] to worldZ. Both are compared exactly.
        val tree = run.arena.getPathNetwork().getNode(8).position
        val grandpa = run.arena.grandpa
        assertTrue("${grandpa.worldX}, ${grandpa.worldZ}", grandpa.worldX == tree.v[0] && grandpa.worldZ == tree.v[1] && grandpa.isShown())
        // On the swing the tree draws her through its slot: she is hidden meanwhile, not drawn twice.
        assertTrue(run.until(20000) { "swings/default_mega" in run.played("grandma") })
        // While she has a parent actor she is not visible herself, so she is drawn only once.
        assertTrue(run.arena.grandma.hasParentActor && !run.arena.grandma.isVisible)
        assertTrue(run.playThrough("grandpa", "swings/finish_mega", "grandma", "swings/default_mega"))
        assertTrue(run.playedInOrder("grandpa", "swings/start", "swings/default_to_mega", "swings/default_mega", "swings/finish_mega"))
        assertTrue(run.playedInOrder("grandma", "swings/start", "swings/default_to_mega", "swings/default_mega"))
        // Neither keeps the scene as its activity once it is over.
        assertTrue(run.arena.grandpa.activity == null && run.arena.grandma.activity == null)
    }

    /** "2": grandma comes out of the house and walks to the swing, then the swing scene. */
    @Test
    fun swingsAfterWalk() = village().use { run ->
        assertTrue(run.command("2"))
        assertTrue(run.playThrough("grandpa", "swings/finish_mega", "grandma", "swings/default_mega"))
        assertTrue(run.playedInOrder("grandma", "home_out/home_out", "walk/0", "swings/start", "swings/default_mega"))
    }

    @Test
    fun grandmaCatPlay() = village().use { run ->
        // The cow milked lately: grandma's own rounds leave the cow alone meanwhile.
        run.arena.grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
        assertTrue(run.command("grandma_cat_play"))
        // Each start clip plays to its end (a placeholder second, 30 frames) before the game's next clip.
        val startedAt = HashMap<String, Int>()
        val lasted = HashMap<String, Int>()
        var frame = 0
        // done runs once per frame, so frame counts frames since the command.
        assertTrue(run.until(40000) {
            for ((actor, start) in listOf("grandma" to "cat/bow/start", "cat" to "grandma/bow/start")) {
                val after = run.played(actor).dropWhile { it != start }
                if (after.isNotEmpty()) startedAt.putIfAbsent(actor, frame)
                // A second entry means the next clip came. getValue cannot fail here, because
                // startedAt was set on this call or an earlier one.
                if (after.size > 1) lasted.putIfAbsent(actor, frame - startedAt.getValue(actor))
            }
            frame++
            lasted.size == 2
        })
        // 29 leaves one frame of slack for a 30-frame clip sampled once per frame.
        assertTrue("$lasted", lasted.values.all { it >= 29 })
        assertTrue(run.playedInOrder("grandma", "cat/bow/start"))
        assertTrue(run.playedInOrder("cat", "grandma/bow/start"))
        // She plays at the tree spot (the tree object, on the tree's level), shown.
        val grandma = run.arena.grandma
        // Her z is the spot's y plus 1.
        val treeLevel = run.arena.pathBuilder.findSpot(WalkTransitionBase.Spot.TREE)
        assertTrue("${grandma.worldX}, ${grandma.worldZ}",
            grandma.worldX == run.arena.tree.worldX && grandma.worldZ == treeLevel.y + 1f && grandma.isShown())
    }

    /**
     * Her own rounds start the bow game half the time when the cat is at the tree (where the cat's
     * idle life puts it only at random: put there while she is free); the game ends, she is free and
     * her next round comes. Her idle life is left running (a round cut short by stopActivity arms no
     * next one).
     */
    @Test
    fun grandmaCatPlayInHerRounds() = VillageRun("season" to "summer").use { run ->
        val grandma = run.arena.grandma
        grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
        // The game starts only half the time, so the budget is large. The cat is put back at the
        // tree on every frame she is free.
        assertTrue(run.until(200000) {
            if (grandma.isIdle()) run.arena.cat.setLocation(WalkTransitionBase.Place.TREE)
            grandma.activity == "cat_play_grandma"
        })
        assertTrue(run.until(40000) { grandma.isIdle() })
        // The script returning shows that her idle life arms the next round.
        assertTrue(run.until(1000) { grandma.script != null })
    }

    /** Grandma poses on the bench while grandpa paints her; once he has gone, she reacts to the portrait. */
    @Test
    fun mona() = village().use { run ->
        assertTrue(run.command("mona"))
        assertTrue(run.until(20000) { "artist/monalisa/finish" in run.played("grandpa") && "monalisa/reaction" in run.played("grandma") })
        assertTrue(run.playedInOrder("grandpa", "artist/monalisa/start", "artist/monalisa/finish"))
        assertTrue(run.playedInOrder("grandma", "bench/start", "monalisa/start", "monalisa/reaction"))
        // Placed on the bench, she is there: her bench scene finds her spawned.
        assertTrue(run.printed.none { "not spawned" in it })
        // After her reaction she stands up and walks home, before any next round of hers comes out.
        assertTrue(run.until(20000) { "home_in/home_in" in run.played("grandma") })
        // These are the clips after her reaction, up to her next trip out of the house.
        val after = run.played("grandma").dropWhile { it != "monalisa/reaction" }.filter { it != "monalisa/reaction" }.takeWhile { !it.startsWith("home_out") }
        assertEquals("bench/end", after.firstOrNull())
        assertTrue(after.containsAll(listOf("walk/0", "home_in/home_in")))
        // Set out to paint her while she was in the house, he paints the tree: her bench's later
        // answer is no portrait to pose for (she posed, and sat on posing for good).
        village().use { run ->
            val grandpa = run.arena.grandpa
            // The actor is set before onStart, and the scene is run directly rather than through a
            // command.
            grandpa.runActivity(ArtistScene(1).also { it.actor = grandpa; it.onStart() })
            run.arena.grandma.playScript(GrandmaBenchScript(0))
            assertTrue(run.until(20000) { "artist/summer_tree/finish" in run.played("grandpa") })
            // bench/idle without monalisa/start means she sat without posing.
            assertTrue(run.played("grandma").toString(), "bench/idle" in run.played("grandma") && "monalisa/start" !in run.played("grandma"))
        }
    }

    @Test
    fun clew() = village().use { run ->
        run.arena.cat.stopActivity()
        assertTrue(run.command("clew"))
        // She knits on her own seat of the bench, not on grandpa's.
        assertTrue(run.until(40000) { "bench/knitting/default" in run.played("grandma") })
        val bench = run.arena.getPathNetwork().getNode(34).position
        // This allows 1 unit of tolerance around the seat offset from node 34.
        assertEquals(bench.v[0] + run.arena.getBench().getSeatOffset(run.arena.grandma), run.arena.grandma.worldX, 1f)
        // The cat must be free as well, so the scene released both.
        assertTrue(run.until(40000) { "bench/end" in run.played("grandma") && run.arena.grandma.isIdle() && run.arena.cat.activity == null })
        assertTrue(run.playedInOrder("grandma", "bench/start", "bench/knitting/start", "bench/knitting/default", "bench/end"))
        // After the knitting she walks home from the bench and goes in.
        assertTrue(run.playedInOrder("grandma", "bench/end", "walk/0", "home_in/home_in"))
        assertTrue(run.playedInOrder("cat", "sit/default"))
    }

    /** Grandpa and the dog are both out of the scene's interaction again. */
    private fun VillageRun.dogSceneOver(): Boolean = !arena.grandpa.hasActivity() && !arena.dog.hasActivity()

    /** As the dog's [clip] starts, grandpa stands at the scene's spot and the dog 120 from him, the two facing each other. */
    private fun VillageRun.meetAtTheSpot(clip: String): Boolean {
        val grandpa = arena.grandpa
        val dog = arena.dog
        // This checks the clip currently on track 0, not the played history.
        if (!until(40000) { dog.animationNames[0] == clip }) return false
        val apart = dog.worldX - grandpa.worldX
        // If lookTarget is not a GrandpaDogActivity, the cast throws and fails the test instead of
        // returning false. With grandpa at 500 and the dog at 620, apart is 120: his sign must be
        // +1 and the dog's -1.
        return abs(grandpa.worldX - (grandpa.lookTarget as GrandpaDogActivity).spotX) < 1f && abs(abs(apart) - 120f) < 1f &&
            directionSign(grandpa.direction) * apart > 0f && directionSign(dog.direction) * apart < 0f
    }

    /** The tractor comes as the scene starts (the dog's first step not begun yet): the dog stays in the scene, on the road, and is free after it. */
    @Test
    fun sausage() = village().use { run ->
        assertTrue(run.command("sausage"))
        // The tractor must come only after the dog has joined the scene.
        assertTrue(run.until(20000) { run.arena.dog.hasActivity() })
        assertTrue(run.command("tractor"))
        assertTrue(run.meetAtTheSpot("human/pet/pet_1"))
        assertTrue(run.until(20000) { "grandpa/eat/dog_win" in run.played("dog") && run.dogSceneOver() })
        // The dog never switched to motion, so it stayed in the scene on the road.
        assertTrue("motion" !in run.played("dog"))
        assertTrue(run.playedInOrder("grandpa", "dog/eat/sosiska", "dog/stick_play/pet_1", "dog/eat/sosiskis"))
        assertTrue(run.playedInOrder("dog", "grandpa/eat/big_sausage_start", "grandpa/eat/big_sausage_end", "human/pet/pet_1", "grandpa/eat/dog_win"))
    }

    @Test
    fun sugar() = village().use { run ->
        assertTrue(run.command("sugar"))
        assertTrue(run.meetAtTheSpot("grandpa/sugar/start"))
        assertTrue(run.until(20000) { "grandpa/sugar/wait" in run.played("dog") && run.dogSceneOver() })
        assertTrue(run.playedInOrder("grandpa", "dog/sugar/start", "dog/sugar/wait"))
        assertTrue(run.playedInOrder("dog", "grandpa/sugar/start", "grandpa/sugar/wait"))
    }

    @Test
    fun dogPlay() = village().use { run ->
        assertTrue(run.command("dog_play"))
        assertTrue(run.meetAtTheSpot("human/pet/pet_1"))
        assertTrue(run.until(20000) { "human/pet/pet_1" in run.played("dog") && run.dogSceneOver() })
        assertTrue(run.playedInOrder("grandpa", "dog/whistle", "dog/stick_play/pet_1"))
        assertTrue(run.playedInOrder("dog", "grandpa/stick_play/asking", "human/pet/pet_1"))
    }

    /** The dog's test routine plays its idles in view (free between two spots of its roaming, the dog is off screen), then its idle life goes on: it roams again. */
    @Test
    fun testDog() = village().use { run ->
        val dog = run.arena.dog
        var unseen = false
        assertTrue(run.command("test_dog"))
        assertTrue(run.until(20000) {
            // This is set if the dog ever runs its idles off screen.
            if ((dog.script as? DefaultDogScript)?.subScript is RandomIdleDogScript && !dog.isOnScreen) unseen = true
            run.played("dog").isNotEmpty() && run.arena.dog.isIdle()
        })
        assertFalse(unseen)
        val x = run.arena.dog.worldX
        // Its idle life is back if the dog moves within 3000 frames.
        assertTrue(run.until(3000) { run.arena.dog.worldX != x })
    }
}
