package app.grandpa

import human.AnimCommands as Activity
import app.command.RunScriptCommand as ScriptCommand
import app.cats.DogSausageInteraction
import app.cats.DogSausageScript
import app.cats.StickPlayScene
import engine.GameSpeed
import v4.WeightedRandom as ChooseRandom
import walk.WalkTransitionBase as Location
import app.command.Command
import app.grandma.Grandma
import dog.DogActor
import spine.actor.SpineActor
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor2dEvent
import village.ActivityResponse
import village.EnteredAction
import village.ScriptSpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GrandpaWanderActivity : GrandpaBaseAction("grandpaWander") {
    private var pausedForWander = false
    @get:JvmName("villageOf")
    private val village get() = getVillage()
    /** Made anew for each pick: a script runs once, and a pooled one picked a second time would never start. */
    private val activities: Array<Pair<Float, Activity>>
        get() = createActivities(this)
    private val dog: DogActor
        get() = village.dog

    /** Grandpa, whose idle life this is, and grandma. */
    private val character: GrandpaActor
        get() = grandpa

    private val otherCharacter: Grandma
        get() = village.grandma

    /** An activity handed over before the start (create), run first, and its callback. */
    private var firstActivity: ScriptSpineActor? = null
    private var firstCallback: ((ScriptSpineActor) -> Unit)? = null

    /**
     * Runs [script] as grandpa's activity, at its spot (landscapeRef) when it has one; [callback]
     * follows its end, then his wander goes on.
     */
    private fun runAnimation(script: ScriptSpineActor, callback: ((SpineActor) -> Unit)? = null) {
        goAndRun(script) { callback?.invoke(grandpa) }
    }

    /** Grandpa as the landscape actor whose exits the wander follows. */
    private val actor2d: LandscapeActor
        get() = grandpa

    /** Where grandpa is on the walk graph. */
    private val location: Int
        get() = getCurrentNode()

    /** Grandpa is in the house: the wander holds there until its next pick (20-30 s). */
    private fun pause(value: Boolean) {
        paused = value
        if (value) scheduleNextWander()
    }

    /** Runs [command] now; [then] follows its finish. */
    private fun runCommandThen(command: Command, then: () -> Unit) {
        command.onFinish { then() }
        runCommand(command)
    }

    /** Runs [script] now, in place of the wait for the next pick (GrandpaActor.runActivity). */
    fun handOver(script: ScriptSpineActor, callback: ((SpineActor) -> Unit)?) {
        pausedForWander = false
        // The wait for the next pick is dropped, so the activity starts at once.
        commandQueue.reset()
        commandQueue.start()
        runAnimation(script, callback)
    }

    /** Grandpa only waits for his next pick: no activity of his runs. */
    val isWaiting: Boolean
        get() = pausedForWander

    private fun rescheduleWander() {
        scheduleNextWander()
    }

    private fun chooseNextActivity() {
        // A busy or forced character skips every roll and just waits for the next wander slot.
        if (!character.state.isBusy && !character.isForced) {
            grandpa.resetState()
            // Each check rolls its own random number in a fixed order, so a later option runs only
            // when all earlier rolls failed; the real chance of each drops down the chain.
            if (Random.nextFloat() < 0.05f && !village.grandma.isVisible) {
                village.startSausage()
                return
            }
            // The snowball roll is also limited to winter and to when grandma is
            // not visible.
            if (Random.nextFloat() < 0.1f && !village.grandma.isVisible && seasonId == "winter") {
                village.startSnowball()
                return
            }
            if (Random.nextFloat() < 0.02f && character.isRaining) {
                runAnimation(character.rainScript)
                return
            }
            if (Random.nextFloat() < 0.02f && !otherCharacter.isPresent) {
                runAnimation(RainScript())
                return
            }
            if (Random.nextFloat() < 0.02f && !dog.isIdle()) {
                dog.setBone(dog.bone)
                return
            }
            if (Random.nextFloat() < 0.02f && tryStartSitWalk()) {
                return
            }
            if (Random.nextFloat() < 0.02f && tryStartRoadWalk()) {
                return
            }
            if (Random.nextFloat() < 0.02f && tryStartWanderWalk()) {
                return
            }
            val next = pickRandomActivity()
            // Null when no weighted activity is currently available; the wander is then simply
            // scheduled again.
            if (next == null) {
                scheduleNextWander()
                return
            }
            // The picked activity is given grandpa as its actor and started before the animation
            // runs it.
            next.actor = grandpa
            next.onStart()
            runAnimation(next)
            return
        }
        scheduleNextWander()
    }

    private fun pickRandomActivity(): Activity? {
        val all = activities
        val list = ArrayList<Pair<Float, Activity>>()
        for (item in all) {
            if (item.second.isAvailable()) {
                list.add(item)
            }
        }
        return ChooseRandom(list.toTypedArray()).pick()
    }

    private fun tryStartSitWalk(): Boolean {
        if (dog.locationType() != Location.Type.ROAD) {
            // Allowed on road always, by a tree 80% of the time and in the backyard 10% of the
            // time; anywhere else the walk is not tried.
            if (dog.locationType() != Location.Type.TREE || Random.nextFloat() >= 0.8f) {
                if (dog.locationType() != Location.Type.BACKYARD || Random.nextFloat() >= 0.1f) {
                    return false
                }
            }
        }
        val walk = StickPlayScene(
            character,
            dog
        )
        walk.randomizeVariant()
        character.setActiveCommand(walk)
        // The active command is set before the reachability check, so on failure it stays set
        // while false is returned.
        if (dog.canWalkTo(walk.target)) {
            character.goingActivity = walk.target
            walk.placeStick()
            // Whichever way the script ends, the callback clears the current activity and the
            // active command.
            runCommandThen(ScriptCommand(walk.InteractionScript())) {
                character.finishCurrent()
                character.setActiveCommand(null)
            }
            return true
        }
        return false
    }

    private fun tryStartWanderWalk(): Boolean {
        // Allowed on road or tree always, on a bench 80% of the time and in the backyard 10% of
        // the time.
        if (dog.locationType() != Location.Type.ROAD && dog.locationType() != Location.Type.TREE) {
            if (dog.locationType() != Location.Type.BENCH || Random.nextFloat() >= 0.8f) {
                if (dog.locationType() != Location.Type.BACKYARD || Random.nextFloat() >= 0.1f) {
                    return false
                }
            }
        }
        val walk = DogSausageInteraction(
            character,
            dog
        )
        walk.randomizeVariant()
        character.setActiveCommand(walk)
        if (dog.canWalkTo(walk.target)) {
            character.goingActivity = walk.target
            runCommandThen(ScriptCommand(walk.InteractionScript())) {
                character.finishCurrent()
                character.setActiveCommand(null)
            }
            return true
        }
        return false
    }

    private fun tryStartRoadWalk(): Boolean {
        if (dog.locationType() != Location.Type.ROAD) {
            return false
        }
        val walk = DogSausageScript(
            character,
            dog
        )
        walk.randomizeVariant()
        character.setActiveCommand(walk)
        if (dog.canWalkTo(walk.target)) {
            character.goingActivity = walk.target
            runCommandThen(ScriptCommand(walk.InteractionScript())) {
                character.finishCurrent()
                character.setActiveCommand(null)
            }
            return true
        }
        return false
    }


    private fun scheduleNextWander() {
        // Normal wait is 20 to 30 seconds; fast game speed fixes it at 1 second.
        var delay = 20000L..30000L
        if (GameSpeed.fast) {
            delay = 1000L..1000L
        }
        // Marks that the next runScript call ends this wait and picks an activity, not the entry
        // script.
        this.pausedForWander = true
        enqueueDelay(delay.random(Random))
    }

    override fun rejectActivity(activityId: String): ActivityResponse = ActivityResponse.REJECT

    override fun onReset() {
        // A pending wander wait takes priority over the presence check and the entry action.
        if (this.pausedForWander) {
            // Held for a scene of two that waits for his partner (SpineActor.held), he picks nothing: he waits on.
            if (character.held > 0) return scheduleNextWander()
            this.pausedForWander = false
            chooseNextActivity()
            // A pick that leaves nothing to run (an arena scene that waits for him, a script over
            // at once) leaves him waiting for the next one.
            if (commandQueue.isEmpty()) scheduleNextWander()
            return
        }
        if (!character.isPresent) {
            this.pause(true)
            return
        }
        val entered = EnteredAction()
        entered.setFlag(true)
        runCommand(ScriptCommand(entered))
    }

    fun onExited(e: Actor2dEvent) {
        rig.setLocation(location)
        // After exiting, the next wander is scheduled only while the game speed flag is off.
        if (!GameSpeed.value.get()) {
            rescheduleWander()
        }
    }

    fun resume() {
        chooseNextActivity()
    }

    override fun doFinish() {
        // Must remove the same handler doStart added so an ended activity no longer reacts to
        // exits.
        actor2d.onExit.remove(::onExited)
    }

    override fun doStart() {
        actor2d.onExit.add(::onExited)
        firstActivity?.let { script ->
            firstActivity = null
            handOver(script) { firstCallback?.invoke(script) }
        }
    }

    companion object {
        fun create(script: ScriptSpineActor, callback: ((ScriptSpineActor) -> Unit)? = null): GrandpaWanderActivity =
            GrandpaWanderActivity().also { it.firstActivity = script; it.firstCallback = callback }
    }
}

/** The rain dance grandpa may do when grandma is not out (2 %). */
private typealias RainScript = ShamanScene

/** Peeping out of the door, by day or with a candle (GrandpaSingleAction 4 and 5). */
private fun GrandpaVariantAction(variant: Int) = GrandpaSingleAction(4 + variant)

// Weighted pool of activities grandpa may pick while wandering
private fun createActivities(owner: GrandpaWanderActivity): Array<Pair<Float, Activity>> = arrayOf<Pair<Float, Activity>>(
    1.0f to GrandpaWinterFishing(0),
    1.0f to GrandpaWinterFishing(1),
    1.0f to GrandpaWinterFishing(2),
    1.0f to GrandpaPullupsActivity(),
    1.0f to ArtistScene(0),
    1.0f to ArtistScene(3),
    1.0f to ArtistScene(1),
    1.0f to ArtistScene(2),
    1.0f to GrandpaCoffee(),
    1.0f to GrandpaAppleTree(),
    1.0f to GrandpaWorkout(),
    1.0f to MowScene(),
    1.0f to WoodcutterScene(),
    1.0f to GrandpaSunbatheScene(),
    1.0f to WanderScene(),
    1.0f to GrandpaDiggingActivity(),
    0.5f to MushroomScene(),
    1.0f to GrandpaVariantAction(Random.nextInt(2)),
    1.0f to ShamanScene(),
    0.1f to GrandpaSingleAction(0),
    0.1f to GrandpaSingleAction(3),
    1.0f to GrandpaSwimmingScene(false),
    1.0f to GrandpaSwimmingScene(true),
    1.0f to FishingScene(),
    1.0f to GrandpaWinterScene(),
    1.0f to GrandpaSleddingScene(),
    1.0f to SkiScene(),
    1.0f to IceSkatingScene(),
    1.0f to GrandpaSnowmanActivity(),
).also {
    // Every pooled activity shares the owner's actor from creation on.
    var i = 0
    while (i < it.size) {
        it[i].second.actor = owner.actor
        i++
    }
}
