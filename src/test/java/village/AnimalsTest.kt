package village

import animal.script.TargetLocator
import app.cat.CatScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import walk.WalkTransitionBase.Place

class AnimalsTest {

    /**
     * A match anywhere within any printed line.
     */
    private fun VillageRun.printedLine(line: String) = printed.any { it.contains(line) }

    @Test
    fun dogWalksInFromOffScreenToItsFirstSpot() = VillageRun("season" to "summer").use { run ->
        val dog = run.arena.dog
        run.frames(5)
        assertTrue(run.command("dog"))
        // The world x range the viewport spans. The dog must start outside it and walk in.
        val left = dog.getViewportSideWorldX(1)
        val right = dog.getViewportSideWorldX(2)
        assertFalse(dog.worldX in left..right)
        assertTrue(run.until(3000) { dog.isVisible && dog.worldX in left..right })
        assertTrue(run.until(3000) { run.printedLine("finish script: goTarget for dog") })
        assertTrue(run.played("dog").contains("walk/0"))
        assertTrue(dog.script != null)
    }

    /** A waypoint of the dog's roaming lies on the straight way to its target, even one behind it and deeper. */
    @Test
    fun dogWaypointLeadsToItsTarget() = VillageRun("season" to "summer").use { run ->
        val dog = run.arena.dog
        // The end of its walk range behind the dog (it faces left in direction 1), at least 300 away.
        fun behind() = (dog.script as? ScriptSpineActor)?.getWalkRange()?.let { if (dog.direction == 1) it.endInclusive else it.start }
        // The waypoints need room between the dog and its target, so the target must be more than
        // 300 away.
        assertTrue(run.until(3000) { dog.isVisible && behind()?.let { Math.abs(it - dog.worldX) > 300 } == true })
        val script = dog.script as ScriptSpineActor
        val targetX = behind()!!
        val target = WalkTarget(targetX, dog.worldZ + 200f)
        // Asked 200 times. Null answers are dropped, but at least one waypoint must come.
        val waypoints = List(200) { TargetLocator(script).findNextTarget(target) }.filterNotNull()
        assertTrue(waypoints.isNotEmpty())
        for (waypoint in waypoints) {
            // part is the waypoint's fraction of the way in x, strictly between 0 and 1. z must
            // match the same fraction of the 200 depth, so part 0.25 gives worldZ + 50.
            val part = (waypoint.resolveX(script.getWalkRange(), dog.direction) - dog.worldX) / (targetX - dog.worldX)
            assertTrue("$part", part > 0f && part < 1f)
            assertEquals(dog.worldZ + 200f * part, waypoint.resolveZ(script), 0.01f)
        }
    }

    @Test
    fun boneEndsWithAFind() = VillageRun("season" to "summer").use { run ->
        assertTrue(run.command("bone"))
        assertTrue(run.until(600) { run.played("dog").any { it.startsWith("scene/digs/") } })
        val find = run.played("dog").first { it.startsWith("scene/digs/") }
        assertTrue(find, find == "scene/digs/chest" || find == "scene/digs/dino_scull" ||
            find == "scene/digs/makedonian_helm" || find.startsWith("scene/digs/bone_start"))
    }

    @Test
    fun catRoofRunsToItsEnd() = VillageRun("season" to "summer").use { run ->
        val cat = run.arena.cat
        assertTrue(run.command("cat_roof"))
        // First wait for the interaction to begin, then for it to end.
        assertTrue(run.until(300) { cat.isInInteraction("cat_roof") })
        assertTrue(run.until(5000) { !cat.isInInteraction("cat_roof") })
        assertTrue(run.playedInOrder("cat", "scene/on_roof/start_inter", "scene/on_roof/turn_sit_inter"))
    }

    @Test
    fun tractorDrivesAcrossAndEnds() = VillageRun("season" to "summer").use { run ->
        assertTrue(run.command("tractor"))
        assertTrue(run.until(3000) { run.printedLine("finish script: tractor for tractor") })
        assertEquals(listOf("drive/0"), run.played("tractor").take(1))
    }

    @Test
    fun dogLeavesTheRoadForTheTractorAndRoamsOn() = VillageRun("season" to "summer").use { run ->
        val dog = run.arena.dog
        // On the road away from its middle, where the level's path lies.
        assertTrue(run.until(30000) { dog.levelId == Place.ROAD && dog.script != null && Math.abs(dog.worldX) > 200 })
        assertTrue(run.command("tractor"))
        // It goes up where it stands, without a jump to the path.
        var last = dog.worldX
        // The largest x change in one frame until the dog reaches the tree level. Under 50 means
        // it did not jump there.
        var step = 0f
        assertTrue("${dog.activity} ${dog.goingActivity}", run.until(3000) {
            step = maxOf(step, Math.abs(dog.worldX - last)).also { last = dog.worldX }
            dog.levelId == Place.TREE
        })
        assertTrue("step $step", step < 50)
        val x = dog.worldX
        // Afterwards it moves on rather than staying stuck.
        assertTrue(run.until(3000) { dog.worldX != x })
    }

    @Test
    fun catFightEndsWithAWinnerOrADrawAndTheLoserLeaving() = VillageRun("season" to "summer").use { run ->
        val outcomes = listOf("scene/cats_fight/win_orange", "scene/cats_fight/win_black", "scene/cats_fight/win_draw")
        val cat = run.arena.cat
        run.frames(30)
        // The script in place before the command. A different script object marks the walk to the
        // fight.
        val round = cat.script
        assertTrue(run.command("cat_fight"))
        // Walking in, the cat is already on its way to the fight: a partner's scene (grandma's
        // knitting, from her idle life) does not take it away, so the fight always comes.
        assertTrue(run.until(20000) { cat.script != null && cat.script !== round })
        assertTrue(cat.isActivityActive("cat_fight"))
        assertTrue(run.until(20000) { run.played("cat").any { it in outcomes } })
        val outcome = run.played("cat").first { it in outcomes }
        assertTrue(run.playedInOrder("cat", "scene/cats_fight/start", "scene/cats_fight/loop", outcome))
        // After the outcome the loser runs off.
        assertTrue(run.until(1000) { run.playedInOrder("cat", outcome, "run/0") })
        // Both cats are free after it, and the cat's idle life picks again.
        assertTrue(run.until(3000) { run.arena.cat2.isIdle() && cat.activity == null && cat.script is CatScript })
    }

    /** After the cow scene the cow stays where it walked: its next round (or grandma's milking) grazes there. */
    @Test
    fun cowGrazesOnWhereTheSceneLeftIt() = VillageRun("season" to "summer").use { run ->
        val cow = run.arena.cow
        run.frames(30)
        assertTrue(run.command("cow"))
        // Wait for the scene to end, then for the next script. 30 frames later x must be
        // unchanged.
        assertTrue(run.until(20000) { cow.script == null })
        val x = cow.worldX
        assertTrue(run.until(20000) { cow.script != null })
        run.frames(30)
        assertEquals(x, cow.worldX)
    }

    @Test
    fun idleLivesStartEveryAnimal() = VillageRun("season" to "summer").use { run ->
        val animals = listOf("dog", "cat", "cow", "horse", "tractor")
        assertTrue(run.until(2000) { animals.all { run.played(it).isNotEmpty() } })
        assertTrue(run.played("dog").contains("walk/0"))
        assertTrue(run.played("tractor").contains("drive/0"))
    }
}
