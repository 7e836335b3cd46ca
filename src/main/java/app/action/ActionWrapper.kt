package app.action

import actors.DefaultScriptSpineActor

/** The script that plays a SceneContent, as PattyCakeScene names it. */
typealias ActionWrapper = DefaultScriptSpineActor
