package human

import app.command.RunScriptCommand
import village.SceneContent

/** Takes the human to [content]'s place and plays it there, as a command in the script's queue. */
fun WalkToCommand(content: SceneContent): RunScriptCommand = RunScriptCommand(SceneScript(content))
