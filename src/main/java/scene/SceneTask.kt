package scene

import actors.DefaultScriptSpineActor

/** The script that plays a SceneContent, as pair scenes name it. */
typealias SceneTask = DefaultScriptSpineActor
