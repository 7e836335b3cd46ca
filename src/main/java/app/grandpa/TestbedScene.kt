/*
 * Runs a debug scene with flag 1 set. On enter it loads the firewood spine actor and adds it
 * outside preview. Setup stops movement and queues only a two-second wait followed by the end
 * action.
 */
package app.grandpa

import mood.Mood
import spine.actor.SpineActor
import rs.lib.mp.gl.actor.setVisible

class TestbedScene(mood: Mood) : GrandpaBaseAction("grandpa_testbed") {

	companion object {
	}

	private var stage = 1

	/**
	 * Flag 1 and debug mode are set at construction, before setup runs.
	 */
	init {
		setFlags(1)
		setDebug(true)
	}

	override fun enqueueActions() {
	}

	override fun onEnter() {
		super.onEnter()

		val actor = SpineActor(landscapeView).apply {
			setVisible(false)
			setName("firewood")
			setAssetName("grandpa")
			setSkinName("grandpa")
			setTextureNames(arrayOf("firewood.skel"))
			setPendingAnimation("animation")
			setScale(1f)
		}

		actor.loadAndRun { res ->
			if (!sceneFactory.isPreview) {
				sceneFactory.container.addChild(actor)
			}
		}
	}

	/**
	 * The end action is queued after the wait, so the scene closes two seconds after setup.
	 */
	fun queueWait() {

		waitSeconds(2)
		enqueueCommand(createEndAction())
	}

	override fun onTick (t: Long) {
		super.onTick(t)
	}
	override fun setup() {

		stopMovement()
		queueWait()
	}

}
