package human

import actors.DefaultScriptSpineActor
import village.SceneContent

/**
 * The script that plays a scene body (an ActorController) on a human: the kernel's script that
 * takes the actor to the body's spot and runs the script the body makes (ScriptSpineActor.goAndRun).
 */
typealias SceneScript = DefaultScriptSpineActor

/**
 * The arena's name for it: HeadTurnHuman(body) is the script that plays [body], while the class
 * HeadTurnHuman is the human actor that runs it.
 */
fun HeadTurnHuman(body: SceneContent): SceneScript = SceneScript(body)
