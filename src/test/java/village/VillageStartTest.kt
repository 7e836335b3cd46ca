/*
 * Starts villages through VillageRun with different season, wind and rain options and checks what
 * they load and play. Each test reads the animation lines recorded since the run began, or since
 * its last command, and checks ambient sounds through the arena. The snowman test sets a static
 * flag before its run and clears it again afterwards.
 */
package village

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VillageStartTest {
    @Test
    fun startedVillageStartsItsActorsAndReportsWhatItDoesNotHandle() {
        VillageRun("season" to "summer").use { run ->
            val arena = run.arena
            for (actor in listOf(arena.grandpa, arena.dog, arena.cat, arena.cow)) {
                // Waits up to 300 frames for each actor's script, with the actor's name as the
                // failure message.
                assertTrue(actor.name, run.until(300) { actor.script != null })
            }
            assertTrue(run.until(300) { run.played("grandpa").isNotEmpty() })
            // No command has been given yet, so played still covers everything printed since
            // startup.
            assertEquals(listOf("idle"), run.played("door_spn").take(1))

            // command clears the output first, so printed now holds only what this command
            // printed.
            assertFalse(run.command("nonsense"))
            assertTrue(run.printed.contains("not handled: nonsense"))
            assertFalse(run.command(""))
            assertTrue(run.printed.contains("not handled: "))
        }
    }

    /** A snowman forced on, none built lately, is loaded and stands on the lawn. */
    @Test
    fun forcedSnowmanStandsOnTheLawn() {
        // The flag is static, so it outlives the run; finally resets it so later tests start
        // unforced.
        VillageArena.setSnowmanForced(true)
        try {
            VillageRun("season" to "winter").use { run ->
                assertEquals(listOf("idle"), run.played("snowman_spn"))
            }
        } finally {
            VillageArena.setSnowmanForced(false)
        }
    }

    @Test
    fun windLeansTheTreeAndPlaysStormLeavesOrSnowByStrength() {
        VillageRun("season" to "autumn", "wind" to "15").use { run ->
            assertEquals(listOf("autumn_storm_leaf3"), run.played("tree_add_spn"))
            assertEquals(-1f, run.arena.treeSpine!!.state.getCurrent(1)!!.alpha)
        }
        VillageRun("season" to "winter", "wind" to "-10").use { run ->
            assertEquals(listOf("winter_storm_snow2"), run.played("tree_add_spn"))
        }
        // A wind of 2 starts no animation on the tree's add-on spine.
        VillageRun("season" to "autumn", "wind" to "2").use { run ->
            assertEquals(listOf<String>(), run.played("tree_add_spn"))
        }
    }

    @Test
    fun rainPlaysTheRainSoundUntilItStops() {
        VillageRun("season" to "summer", "rain" to "true").use { run ->
            assertTrue(run.arena.ambientSounds.isPlaying("rain"))
        }
        VillageRun("season" to "summer").use { run ->
            val weather = run.arena.landscape.view.model.weather
            // The flag is set before onChange is dispatched, so the arena reads the new
            // precipitation state.
            weather.precipitation.falling = true
            weather.onChange.dispatch(null)
            assertTrue(run.arena.ambientSounds.isPlaying("rain"))
            weather.precipitation.falling = false
            weather.onChange.dispatch(null)
            assertFalse(run.arena.ambientSounds.isPlaying("rain"))
        }
    }
}
