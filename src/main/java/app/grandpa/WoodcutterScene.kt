/*
 * Plays a wood-chopping scene. Setup queues a start animation, one of three chop variants, an
 * optional idle and sweat, the finish, a collect step that puts firewood in the hand, delays, a
 * walk to slot 2 and the ending. Rain removes every pending animation command, so the scene skips
 * straight to collecting and leaving. Animations run through ColorSpineScript, which recolours the
 * head slots whenever a track entry is created. The landscape controller is built lazily, and
 * pseudo-depth is cleared on load and set by the collect step.
 */
package app.grandpa

import human.AnimCommands
import app.command.AnimationAction
import app.command.Command
import app.command.CompleteAction
import app.command.DelayAction
import app.command.Complete as FinishAction
import app.command.WalkTo
import color.ColorTransform
import events.EventBus
import geom.Point
import rs.lib.mp.gl.actor.setVisible
import rs.lib.mp.spine.SpineTrackEntry
import script.ScreenHost
import spine.actor.AnimationSettings
import spine.actor.SpineActor
import village.SceneContent
import village.ScriptSpineActor
import kotlin.math.sqrt
import kotlin.random.Random

class WoodcutterScene constructor (): GrandpaBaseAction("grandpa_woodcutter"), EventBus.EventListener {
	
	companion object {
	}

	override fun enqueueActions() {
	}

	override fun onEnter() {
		super.onEnter()
		addFirewood()
	}

	fun onRain(e: EventBus.Event) {
		if (e.name != "rain") return

		// ChopSoundAction extends AnimationAction, so every queued animation is removed, including
		// the finish. CollectAction, which extends Command directly, is kept.
		commandQueue.removeIf {
			isChopAction(it)
		}
	}

	private fun isChopAction(it: Command)
	: Boolean {
		return it is AnimationAction || it is ChopSoundAction
	}

	override fun onLoad() {
		eventBus.register(this)

		headTurn.removeItem("firewood")
		// Pseudo-depth starts as NaN and gets a finite value only when CollectAction executes.
		grandpa.setPseudoZ(Float.NaN)
	}

	override fun onEvent(event: Any?) {
		onRain(event as EventBus.Event)
	}

	override fun onFinish() {
		super.onFinish()
		// Rain stops reaching the scene once it is done.
		eventBus.unsubscribe(this)
	}

	override fun setup() {

		eventBus.subscribe("rain", this)
		enqueueCommand(AnimationAction("woodcutter/choop_wood_start"));

		val failChopSound = "chop_fail.ogg"

		// Uses the default Random rather than scriptRandom. Results 0 and 1 are the two fail
		// variants at 1 in 5 each, and 2 to 4 give the normal chop at 3 in 5.
		when (Random.nextInt(0, 5)) {
			0 -> {
				enqueueCommand(ChopSoundAction("woodcutter/choop_wood_fail", failChopSound))
			}
			1 -> {
				enqueueCommand(ChopSoundAction("woodcutter/choop_wood_fail_2", failChopSound))
			}
			else -> {
				enqueueCommand(ChopSoundAction("woodcutter/choop_wood", "chop.ogg"))

				var doIdle = false
				// At stage 1 the idle always follows a successful chop, at stage 2 one time in
				// three, and never at other stages.
				if (rig.stage() == 1) {
					doIdle = true
				} else if (rig.stage() == 2) {
					doIdle = scriptRandom.nextFloat() < 0.33f
				}

				if (doIdle) {
					enqueueCommand(AnimationAction("woodcutter/choop_wood_idle"))
				}
			}
		}

		// the more tired, the less likely to sweat
		val sweatChance = sqrt(1f - rig.fatigue()) * 0.5f
		// Fatigue 0 gives 0.5, fatigue 0.75 gives sqrt(0.25) × 0.5 = 0.25, and fatigue 1 gives 0.
		if (scriptRandom.nextFloat() < sweatChance) {
			enqueueCommand(AnimationAction("woodcutter/choop_sweat"))
		}

		enqueueCommand(AnimationAction("woodcutter/choop_wood_finish"))

		enqueueCommand(CollectAction())

		enqueueCommand(AnimCommands.Delay(2))
		enqueueCommand(DelayAction(2))

		// The walk to slot 2 comes after both delays, once the firewood is in hand.
		enqueueCommand(WalkTo(2, WalkTo.Mode.MOVE))
		enqueueCommand(CompleteAction())

		enqueueCommand(createEndAction())
		enqueueCommand(FinishAction())

	}

	/**
	 * The ChopBody is created on the first landscapeRef access and reused afterwards.
	 */
	private val lazyChopBody = lazy { createChopBody() }

	override val landscapeRef: SceneContent get() {
		return lazyChopBody.value
	}

	private fun createChopBody (): ChopBody {
		return ChopBody()
	}

	override fun mapWalkAnim(walkAnim: String, dir: Boolean): String? {

		// Both names map to "rotation/0" whatever dir is.
		if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
			return "rotation/0"
		}

		return super.mapWalkAnim(walkAnim, dir)
	}

	inner class CollectAction constructor (): Command() {
	
		override val name = "collect"

		override fun execute() {

			animationQueue.queueAnimation(0, "woodcutter/choop_wood_collect", false)
			// Pseudo-depth becomes the second component of slot 35's bone plus 1.
			grandpa.setPseudoZ(navigation.getSlot(35).getBone().toArray()[1] + 1f)

		}

		override fun update(dt: Float) {

			// The firewood is attached to the hand from inside the block given to asyncWait.
			asyncWait(0, dt) {
				headTurn.attachItemToHand2(
					0,
					2,
					"firewood",
					null,
					0f, 1f,
					Point(0f),
					Point(-10f, -91f),
					0.5f,
				)
			}

		}

	}

	inner class ChopSoundAction constructor (private val animName: String, private val soundName: String): AnimationAction(animName) {
		override fun execute () {
			val trackEntry = animationQueue.queueAnimation(0, animName, false)

			// Each spine event named "snd" plays soundName and fades out that handle. If
			// queueAnimation returns null, no listener is set and no sound plays.
			trackEntry?.listener = { _, eventType, _, eventName ->
				if (eventType == SpineTrackEntry.EVENT && eventName == "snd") {
					val soundHandle = soundManager.playSound(soundName)
					soundManager.fadeOut(soundHandle)

				}
			}
		}
	}

	inner class ColorSpineScript(script: ScriptSpineActor) : village.AnimTrackPlayer(script) {
		
		override fun createTrackEntry (track: Int, settings: AnimationSettings): SpineTrackEntry {
			val entry = super.createTrackEntry(track, settings)
			var color = 1f
			// Brightness is 1 only for the base animation's "/0" entry; every other animation gets
			// -1. The value goes to every name from slotNames.
			if (settings.name != this@WoodcutterScene.spineActor.baseAnimation + "/0") {
				color = -1f
			}
			
			for (slotName in GrandpaBaseAction.slotNames()) {
				this@WoodcutterScene.spineObject.setSlotColorTransform(slotName, ColorTransform.fromBrightness(color))
			}

			return entry
		}

	}

	/**
	 * One instance is created with the scene, and getAnimationQueue returns that same instance on
	 * every call.
	 */
	private val colorScript = ColorSpineScript(this)

	override fun getAnimationQueue(): ColorSpineScript {
		return this.colorScript
	}

	private inner class ChopBody constructor (): village.ActorController() {
		
		init {
			
			// The controller uses depth 35, speed -1, priority 1 and starts automatically.
			// getOwner points back to the enclosing scene.
			setDepth(35)
			setSpeed(-1f)
			setPriority(1)
			setAutoStart(true)

		}

		override fun getOwner(): ScreenHost {
			return this@WoodcutterScene;
		}

	}

	/**
	 * Builds the same hidden firewood actor as TestbedScene.onEnter and adds it only outside
	 * preview.
	 */
	private fun addFirewood() {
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

}

/** The head parts recoloured with the clip: the grandpa's head slots. */
private fun GrandpaBaseAction.Companion.slotNames(): Array<String> = headPartNames
