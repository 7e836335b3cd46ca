package human

import actors.DefaultScriptSpineActor

/** The script that plays a SceneContent, as human scenes name it. */
typealias SceneScript = DefaultScriptSpineActor
