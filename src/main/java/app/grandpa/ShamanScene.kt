/*
 * Runs a rain-dance scene for the grandpa. Setup picks a slot pair at random and moves him near
 * the target slot, either at once or by walking. It then queues the shaman start, idle and dance
 * animations with the drum item attached to his hand, and subscribes to "rain". If rain arrives
 * while a shaman animation is playing, the remaining queue is replaced by a finish, a joy jump and
 * the ending commands. onEnter loads a separate drum actor, onLoad registers for events and
 * detaches the item, and onFinish unsubscribes.
 */
package app.grandpa

import app.command.AnimationAction
import app.command.CompleteAction
import app.command.DelayAction
import app.command.WalkTo
import events.EventBus
import geom.Point
import spine.actor.SpineActor
import rs.lib.mp.gl.actor.setVisible

class ShamanScene : GrandpaBaseAction("grandpa_shaman"), EventBus.EventListener {
	/**
	 * Read from seasonId on every access, so isAllowed sees the current season.
	 */
	private val season get() = seasonId
	
	companion object {
	}
	
	/**
	 * onRain only reacts while one of these animations plays, and mapWalkAnim overrides the walk
	 * mapping for them.
	 */
	private val shamanAnims = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

	override fun isAllowed(): Boolean {
		// The scene is refused while the condition is active or in winter.
		return !environment.model.condition.isActive() && season != "winter"
	}

	/**
	 * This is the normal ending when no rain interrupts: finish animation, a two-unit delay, then
	 * the completion commands.
	 */
	override fun enqueueActions() {
		enqueueCommand(AnimationAction("schaman/finish"))
		enqueueCommand(DelayAction(2))
		enqueueCommand(CompleteAction())
		enqueueCommand(createEndAction())
		enqueueCommand(app.command.Complete())
	}
	
	override fun onEnter() {
		super.onEnter()

		val actor = SpineActor(landscapeView).apply {
			setVisible(false)
			setName("buben")
			setAssetName("grandpa")
			setSkinName("grandpa")
			setTextureNames(arrayOf("buben.skel"))
			setPendingAnimation("animation")
			setScale(1f)
		}

		// The actor joins the scene container only outside preview; in preview it is loaded but
		// never added.
		actor.loadAndRun { res ->
			if (!sceneFactory.isPreview) {
				sceneFactory.container.addChild(actor)
			}
		}
	}
	
	fun onRain(e: EventBus.Event) {
		if (e.name != "rain") return

		// Only the first entry of animationNames is checked. Rain during walking or idle, which
		// are not in the list, leaves the queue untouched.
		if (!shamanAnims.contains(spineActor.animationNames[0])) {
			// not a shaman anim
			return
		}

		// Clearing drops the dance commands still waiting, so the finish sequence queued below
		// runs next.
		commandQueue.clearQueue()

		enqueueCommand(AnimationAction("schaman/finish"))
		enqueueCommand(AnimationAction("joy/joy_jump"))
		enqueueCommand(DelayAction(2))
		enqueueCommand(CompleteAction())
		enqueueCommand(createEndAction())
		enqueueCommand(app.command.Complete())

		rig.relax(0.5f)
	}

	override fun onLoad() {
		eventBus.register(this)
		
		headTurn.removeItem("buben")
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

		// Each entry pairs a reference slot (key) with a target slot (value), giving either 2 to 0
		// or 3 to 1.
		val slotHasSchaman = mapOf(2 to 0, 3 to 1)
		val nearestSlotEntry = slotHasSchaman.entries.random()
		// This gives a fraction in [0.4, 0.6).
		val lerp = scriptRandom.nextFloat() * 0.2f + 0.4f

		// The offset is the difference between the two slot bones, scaled by lerp. Bones at
		// (100,0) and (0,0) with lerp 0.5 give an offset of (50,0).
		val slotDelta = navigation.getSlot(nearestSlotEntry.value).getBone().minus(navigation.getSlot(nearestSlotEntry.key).getBone()).scaledBy(lerp)

		// With flag 1 he is placed directly at the target slot plus offset. Otherwise he idles,
		// may stretch, and walks there.
		if (hasFlag(1)) {
			setPositionToOffset(nearestSlotEntry.value, slotDelta.copy())
		} else {
			playIdle()
			if (rig.canStretch() && !headTurn.hasActiveSide()) {
				enqueueCommand(StretchAction())
			}
			
			// Target slot 1 is reached through slot 3 first.
			if (nearestSlotEntry.value == 1) {
				enqueueCommand(WalkTo(3, WalkTo.Mode.MOVE))
			}

			val walkTo = WalkTo(nearestSlotEntry.value, WalkTo.Mode.MOVE_OFFSET)
			walkTo.setOffset(slotDelta.copy())
			enqueueCommand(walkTo)
		}

		enqueueCommand(AnimationAction("schaman/start"))
		enqueueCommand(AnimationAction("schaman/idle"))
		enqueueCommand(AnimationAction("schaman/dance"))

		// On a successful roll, one extra idle loop is added after the dance.
		if (scriptRandom.rollChance()) {
			enqueueCommand(AnimationAction("schaman/idle"))
		}

		// Head turning is paused and the item attached before super.setup() runs.
		headTurn.setPaused(true)
		headTurn.attachItemToHand2(
			1,
			0,
			"buben",
			null,
			0f, 1f,
			Point(0f, -25f),
		)

		super.setup()

		eventBus.subscribe("rain", this)
	}

	override fun mapWalkAnim(walkAnim: String, dir: Boolean): String? {
		// For shaman animations the result is "rotation/0" when dir is true and null otherwise.
		// All other names use the base mapping.
		if (shamanAnims.contains(walkAnim)) {
			if (dir) {
				return "rotation/0"
			}

			return null
		}

		return super.mapWalkAnim(walkAnim, dir)
	}

}
