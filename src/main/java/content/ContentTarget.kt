package content

import actors.DefaultScriptSpineActor

/** The script that plays a SceneContent, as CatPlayWithGrandma names it. */
typealias ContentTarget = DefaultScriptSpineActor
