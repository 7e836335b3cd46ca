package cat

/** The cat's plain idle (VillageScript's "basic" cat): the standing cat's one idle clip. */
typealias CatWinterScript = app.cat.IdleActionScript
