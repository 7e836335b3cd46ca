package walk

/** The walk levels as the two-actor scenes name them: their spots by place ([LevelSet.findSpot]). */
typealias PathBuilder = LevelSet
