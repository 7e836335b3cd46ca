package stats

import kotlin.random.Random

/**
 * The random source of the fishing scenes and the idle choices that share it: the cat's fish
 * steals, the bench idles and the pig's squeals draw from [rng] (also reached as [instance]).
 */
object FishingStats {
    val rng: Random = Random.Default

    val instance: Random
        get() = rng
}
