package human

import actors.DefaultScriptSpineActor

/** The script that plays a SceneContent, as pair scenes name it. */
typealias ActorScript = DefaultScriptSpineActor
