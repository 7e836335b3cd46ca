package cat

/** The standing cat (VillageScript's "standing figure"). */
typealias CatAutumnScript = app.cat.CatStandScene
