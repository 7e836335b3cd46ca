package dog

/** The dog's idle task (VillageScript): its random idles. */
typealias DogAutumnScript = RandomIdleDogScript
