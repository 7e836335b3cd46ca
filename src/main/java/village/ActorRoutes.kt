package village

/** The named node routes the village's actors walk. */
class ActorRoutes(private val arena: VillageArena)
