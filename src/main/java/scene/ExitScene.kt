package scene

import animal.script.WalkScript

/** The scene's exit: the animal walks off the view (the walk script's off-screen exit). */
fun WalkScript.ExitScene(): WalkScript.ExitOffscreenScript = ExitOffscreenScript()
