package village

import java.time.LocalDate
import java.util.concurrent.LinkedBlockingQueue
import landscape.LandscapeView
import rs.core.p
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.model.landscape.LandscapeInfo

/** The frame length: 30 frames a second. */
private const val FRAME_MS = 33L

/** The end of input, as the reader hands it on. */
private const val END = "\u0000"

/**
 * Starts the village as the host app would, and runs it in real time. Each line typed on standard
 * input is handed to the arena as a command on the frame thread; the end of input ends the program.
 *
 * Optional arguments give what the host app supplies: `season=winter`, `temperature=-5`,
 * `wind=4` (m/s, negative to the left), `rain` (or `rain=true`). Without them the season is that of
 * the current month and the weather mild and dry.
 */
fun main(args: Array<String>) {
    // An argument without '=' counts as true, so "rain" becomes rain -> true. When a key appears
    // twice, the last one wins.
    val village = startVillage(args.associate { it.substringBefore('=') to it.substringAfter('=', "true") })

    val lines = LinkedBlockingQueue<String>()
    Thread {
        // readLine returns null at the end of input, which ends the sequence.
        generateSequence(::readLine).forEach { lines.put(it.trim()) }
        // The thread is a daemon, so a reader blocked on input does not keep the program running.
        lines.put(END)
    }.apply { isDaemon = true }.start()

    var next = System.currentTimeMillis()
    while (true) {
        // poll does not wait, so frames keep running while nothing is typed. At most one line is
        // handled per frame.
        val line = lines.poll()
        if (line == END) break
        if (line != null) village.command(line)
        village.frame()
        // The schedule advances from the planned time, not from now, so a slow frame is made up by
        // sleeping less. When behind, it sleeps 0.
        next += FRAME_MS
        Thread.sleep(maxOf(0L, next - System.currentTimeMillis()))
    }
    // The arena is detached first and disposed after.
    village.arena.detach()
    village.arena.dispose()
}

/** A village started as the host app starts it: the renderer that runs its frames, and its arena. */
class Village(val renderer: Renderer, val arena: VillageArena) {
    /** Hands [line] to the arena; a command that it does not handle is reported. */
    fun command(line: String): Boolean = arena.handleCommand(line).also { if (!it) p("not handled: $line") }

    /** Runs one frame. */
    fun frame() = renderer.frame(FRAME_MS)
}

/**
 * Creates the landscape view, the village landscape and its arena, loads it (running frames until
 * the load ends) and attaches it, which starts the actors. [options] are the start's arguments.
 */
fun startVillage(options: Map<String, String>): Village {
    val renderer = Renderer()
    val view = LandscapeView(renderer, LandscapeInfo("village"))
    val context = view.context
    // Each option has a fallback: the season of the current month, 15 C, 1 m/s of wind, and no
    // rain. toFloat throws on a value that is not a number.
    context.season.seasonId = options["season"] ?: seasonOf(LocalDate.now().monthValue)
    context.weather.temperature.value = options["temperature"]?.toFloat() ?: 15f
    context.wind = options["wind"]?.toFloat() ?: 1f
    context.weather.precipitation.falling = options["rain"]?.toBoolean() ?: false

    val landscape = VillageLandscape(view, "assets://village")
    val arena = landscape.arena
    arena.init(landscape)
    val load = arena.load()
    // This blocks until the load task finishes, running one frame on each pass.
    while (!load.isFinished) {
        renderer.frame(FRAME_MS)
    }
    arena.attach()
    // As the host does, the weather is handed to the arena once it listens.
    context.weather.onChange.dispatch(null)
    p("village: ${context.season.seasonId}, ${context.weather.temperature.value} C, wind ${context.wind} m/s" +
        if (context.weather.precipitation.falling) ", rain" else "")
    return Village(renderer, arena)
}

/** The season of [month] (1 to 12) in the northern half of the world. */
private fun seasonOf(month: Int): String = when (month) {
    12, 1, 2 -> "winter"
    3, 4, 5 -> "spring"
    6, 7, 8 -> "summer"
    else -> "autumn"
}
