package village

/** Directs the village's scenes across actors; it holds the arena until disposed. */
class VillageDirector(arena: VillageArena) {
    private var arena: VillageArena? = arena

    fun dispose() {
        // Drops the arena reference, so a disposed director no longer keeps the arena reachable.
        arena = null
    }
}
