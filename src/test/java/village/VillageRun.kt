package village

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The village as the start runs it ([startVillage], [Village.command]), with frames at the start's
 * fixed step, at noon of a fixed day. What the Spine stand-in prints (one line per animation set or
 * queued on an actor's track) is recorded, so a test reads the animations each actor played.
 */
class VillageRun(vararg options: Pair<String, String>) : AutoCloseable {
    /**
     * The real stdout is kept so that close can restore it.
     */
    private val stdout = System.out
    private val out = ByteArrayOutputStream()
    val village: Village
    val arena: VillageArena
        get() = village.arena

    init {
        // Output is redirected before startVillage, so prints made while loading are recorded too.
        System.setOut(PrintStream(out, true))
        village = startVillage(mapOf(*options))
        arena.landscape.view.context.moment.time = LocalDateTime.of(2026, 7, 1, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
    }

    fun frames(count: Int) = repeat(count) { village.frame() }

    /** Runs frames until [done] holds, at most [max] of them; whether it held. */
    fun until(max: Int, done: () -> Boolean): Boolean {
        // done is checked before each frame and once more after the last one. until(0) therefore
        // only checks.
        repeat(max) {
            if (done()) return true
            village.frame()
        }
        return done()
    }

    /** Starts [command] as a typed line does, and clears what was printed before. */
    fun command(command: String): Boolean {
        // The buffer is cleared first, so played and printed only see this command.
        out.reset()
        return village.command(command)
    }

    /** What was printed since the last command. */
    val printed: List<String>
        get() = out.toString().lines()

    /** The animations set or queued on [actor]'s [track] since the last command, in order. */
    fun played(actor: String, track: Int = 0): List<String> {
        val prefix = "$actor [$track] "
        // Queued animations print with "then ", which is stripped so that set and queued names
        // compare alike.
        return printed.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).removePrefix("then ") }
    }

    /** Whether [names] were played in this order (others may come between them). */
    fun playedInOrder(actor: String, vararg names: String): Boolean {
        // One shared iterator means each match consumes the clips up to it. A name listed twice
        // needs two occurrences.
        val iterator = played(actor).iterator()
        return names.all { name -> iterator.asSequence().any { it == name } }
    }

    override fun close() {
        // stdout is restored before the captured output is replayed, so the test log still shows
        // it.
        System.setOut(stdout)
        stdout.print(out.toString())
        arena.detach()
        arena.dispose()
    }
}
