package dog

/** The dog left to itself where it was placed (VillageScript): its default script. */
typealias DogSummerScript = DefaultDogScript
