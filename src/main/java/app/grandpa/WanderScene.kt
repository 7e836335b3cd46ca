/*
 * Makes the grandpa wander. Setup chooses one of two point lists, then either walks to a random
 * point in it or idles and may stretch. Each enqueueActions call queues a delay, two to four
 * random mini-scene animations and optional sweating, until 90 seconds have elapsed; then it
 * queues the ending. Mini-scene animations play at speedScale, which update recomputes from
 * rig.tiredness every tick. Rain swaps the queue for opening and closing an umbrella and then
 * ending, unless the ending is already under way.
 */
package app.grandpa

import events.EventBus
import kotlin.random.Random as Rng
import village.ScriptSpineActor

class WanderScene : GrandpaBaseAction("grandpa_wander"), EventBus.EventListener {

	companion object {
		/** The "tree" command's wander that starts with [script]: GrandpaWanderActivity.create. */
		fun create(script: ScriptSpineActor, callback: ((ScriptSpineActor) -> Unit)? = null) = GrandpaWanderActivity.create(script, callback)
	}

	/**
	 * Set in setup. enqueueActions reads it, so calling it before setup throws.
	 */
	private lateinit var points: Array<Int>
	/**
	 * The fixed seed makes the mini-scene picks repeat in the same order for every instance.
	 */
	private val rng = Rng(2)
	private var speedScale = 1f

	private val randomAnims = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/pluck_a_flower", "mini_scene/thinkig_like_steve", "mini_scene/sweat")
	
	override fun update (t: Long) {
		// goes from 0.7 down to 0.5 as energy rises
		speedScale = 0.7f + (0.5f - 0.7f) * rig.tiredness()
		super.update(t)
	}

	override fun enqueueActions() {

		// Once past 90 seconds, only the closing sequence is queued and the loop stops refilling.
		if (elapsedSeconds > 90) {
			enqueueCommand(app.command.DelayAction(2))
			enqueueCommand(app.command.CompleteAction())
			enqueueCommand(createEndAction())
			enqueueCommand(app.command.Complete())
			return
		}

		enqueueCommand(app.command.DelayAction(points))

		// nextFloat above 0.7 gives about a 30% chance, and only while tired.
		if (rig.isTired() && scriptRandom.nextFloat() > 0.7f) {
			enqueueCommand(app.command.AnimationAction("mini_scene/sweat"))
		}

		// The upper bound is exclusive, so this yields 2, 3 or 4.
		val numRandomAnim = scriptRandom.nextInt(2, 5)
		for (i in 0 until numRandomAnim) {
			// Indices come from the seeded rng rather than scriptRandom.
			enqueueCommand(app.command.AnimationAction(randomAnims[rng.nextInt(7)]))
		}

		if (rig.isTired() && scriptRandom.nextFloat() > 0.7f) {
			enqueueCommand(app.command.AnimationAction("mini_scene/sweat"))
		}

	}

	override fun getAnimScale(trackIndex: Int, anim: String): Float {
		
		// Only the mini-scene animations are slowed by speedScale; everything else keeps the base
		// scale.
		if (! randomAnims.contains(anim)) {
			return super.getAnimScale(trackIndex, anim)
		}

		return speedScale
	}

	fun onRain (e: EventBus.Event) {
		if (e.name != "rain") return

		// Rain is ignored while the current command is a GrandpaBehavior or Complete, so a
		// finishing scene is not restarted.
		if (listOf(GrandpaActor.GrandpaBehavior::class, app.command.Complete::class).contains(commandQueue.currentClass)) {
			return
		}

		commandQueue.clearQueue()
		enqueueCommand(UmbrellaOpenAction())
		enqueueCommand(app.command.DelayAction(2))
		enqueueCommand(UmbrellaCloseAction())
		enqueueCommand(app.command.CompleteAction())
		enqueueCommand(createEndAction())
		enqueueCommand(app.command.Complete())
	}

	override fun onEnter () {
		super.onEnter()

		playUmbrellaAnimation()
	}

	override fun onLoad() {
		super.onLoad()

		eventBus.register(this)
	}

	override fun onEvent(event: Any) {
		onRain(event as EventBus.Event)
	}

	override fun setup() {

		spineActor.setTimeScale(0.65f)

		// A successful roll selects the six-point list; otherwise the four-point list is used.
		points = if (scriptRandom.rollChance()) {
			arrayOf(8, 9, 34, 2, 3, 18)
		} else {
			arrayOf(1, 23, 0, 5)
		}

		if (hasFlag(1)) {
			walkToPoint(points.random())
		} else {

			playIdle()
			if (rig.canStretch() && !headTurn.hasActiveSide()) {
				enqueueCommand(StretchAction())
			}
		}

		super.setup()

		// The rain subscription is made only after base setup has run.
		eventBus.subscribe("rain", this)
	}

	override fun mapWalkAnim(walkAnim: String, dir: Boolean): String? {
		// "rotation/0" is returned only when dir is true; other cases fall through to the base
		// mapping.
		if (randomAnims.contains(walkAnim) && dir) {
			return "rotation/0"
		}

		return super.mapWalkAnim(walkAnim, dir)
	}

}
