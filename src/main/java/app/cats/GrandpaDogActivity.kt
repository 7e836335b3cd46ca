package app.cats

import human.SceneScript as SceneStep
import spine.actor.AnimationSettings
import walk.WalkTransitionBase as LandscapeItem
import village.ActorController
import village.SceneContent
import village.ScriptSpineActor
import village.SpriteCreator
import walk.WalkTransitionBase
import animal.script.AnimalMode
import animal.script.GoTargetScript
import walk.WalkTransitionBase.Place as SpotKind
import util.directionSign
import util.oppositeDirection as flipDirection
import app.command.AnimationAction
import app.command.BarrierCommand
import app.command.ContinueCommand
import app.command.FinishCommand
import app.command.SetInputCommand
import app.command.SetModeCommand
import app.command.WalkOffset
import app.command.WalkTo
import dog.DogActor
import dog.DogScript
import dog.SetPoseCommand
import rs.lib.mp.spine.SpineTrackEntry
import app.command.WaitCommand as IdleCommand
import geom.Point
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseAction
import script.ScreenHost as Script
import kotlin.random.Random

abstract class GrandpaDogActivity(activityId: String, grandpa: GrandpaActor, dog: DogActor) : LandscapeBehavior(grandpa, dog) {
    private val activityId = activityId
    private val dog = dog
    private val grandpa = grandpa
    private val sausage = SpriteCreator.create(village.doorController)
    internal var variant: Int = 1
    private var playful: Boolean = false
    private var scale = 0f
    private var active = false
    private val spots get() = village.spots

    protected fun addStickPlayAsking(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.queueAnimation("grandpa/stick_play/asking")
    }

    private fun addSausageEating(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.enqueueCommand(AnimationAction("grandpa/eat/big_sausage_start"))
        actor.scheduleCallback {
            dog.setMouthTinted(false)
            dog.spineObject.setAttachment("mouth", "Dog_profile/sausage_1")
        }
        actor.enqueueCommand(AnimationAction("grandpa/eat/big_sausage_end").apply {
            onFinish {
                // Track time converted to frames at 30 fps; the sausage moves to the dog at frame 20
                val frame = (checkNotNull(actor.spineActor.getCurrentTrackEntries().get(0))
                    .getTrackTime() * 30).toInt()
                // Hides the sprite sausage while the end animation is before frame 20 at the 30
                // fps conversion; from frame 20 on the dog's mouth shows it instead. A track time
                // of 0.5 s gives frame 15, so the sausage stays visible.
                sausage.isVisible = frame < 20
                dog.setMouthTinted(frame >= 20)
            }
        })
    }

    protected fun addWalk(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.enqueueCommand(SetModeCommand("walk"))
        // The 120 unit offset takes its sign from the variant, so variants 1 and 2 walk to
        // opposite sides of the spot.
        actor.enqueueCommand(WalkOffset(getSpotIndex(), Point(directionSign(variant) * 120.0f, 0.0f)).apply {
            setMirrored(true)
            setRunning(true)
        })
        actor.scheduleCallback {
            // During the walk the dog is put one step behind the spot's depth.
            dog.worldZ = getSpotZ() - 1
        }
        actor.queueAnimation("human/pet/pet_1")
    }

    private fun addDogWin(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.playAnimation("grandpa/eat/dog_win")
        actor.scheduleCallback {
            dog.direction = flipDirection(dog.direction)
            // The dog's direction is flipped first, so the 180 unit jump goes in the new facing
            // and the off-viewport target is taken on that side.
            dog.worldX += directionSign(dog.direction) * 180.0f
            dog.selectAnimation("")
            // These go to the front of the queue, so they run before anything still queued behind
            // this callback; the continue command is queued front last, so it runs ahead of the
            // chain move.
            actor.enqueueFront(SausageChainMove(dog, Point(dog.getOffViewportWorldX(dog.direction), dog.worldZ)))
            actor.enqueueFront(ContinueCommand())
        }
    }

    protected fun addStickPlayPet(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.playAnimation("dog/stick_play/pet_1")
    }

    private fun addSosiskaEat(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.playAnimation("dog/eat/sosiska")
        actor.scheduleCallback {
            sausage.setWorldPositionXZ(
                grandpa.worldPositionXZ.add(
                    Point(directionSign(variant) * SAUSAGE_OFFSET.point[0], SAUSAGE_OFFSET.point[1])
                )
            )
            sausage.isVisible = true
        }
        actor.enqueueCommand(SetInputCommand(false))
    }

    private fun addSosiskisEat(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.enqueueCommand(SetInputCommand(false))
        actor.playAnimation("dog/eat/sosiskis")
    }

    protected fun addSosiskisSequence(actor: ScriptSpineActor) {
        addSosiskisEat(actor)
    }

    protected fun addPause(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        actor.enqueueDelay(1000L)
    }

    protected fun addEatSequence(actor: ScriptSpineActor) {
        if (playful) {
            addPause(actor)
        }
        addSosiskaEat(actor)
        addStickPlayPet(actor)
    }

    protected fun addIntroSequence(actor: ScriptSpineActor) {
        if (playful) {
            addStickPlayAsking(actor)
        }
        addSausageEating(actor)
        addWalk(actor)
    }

    protected fun addMainSequence(actor: ScriptSpineActor) {
        // The dog is drawn one step in front of the spot's depth while it wins the sausage, then
        // put back to the spot's depth after, so it layers over grandpa only for that scene.
        actor.scheduleCallback {
            dog.worldZ = getSpotZ() + 1
        }
        addDogWin(actor)
        actor.scheduleCallback {
            dog.worldZ = getSpotZ()
        }
    }

    protected fun addDogReturn(actor: DogScript) {
        // Bit 1 of the flags turns off the return walk; the whistle check below tests the same
        // bit.
        if ((actor.getFlagsValue() and 1u) == 0u) {
            actor.enqueueDelay(1000L)
            actor.setPose(AnimalMode.STAND)
            actor.enqueueCommand(SetModeCommand("walk"))
            actor.playSequence(GoTargetScript(DogWalkTrack()))
        }
    }

    protected fun addWhistle(actor: ScriptSpineActor) {
        actor.enqueueCommand(SetInputCommand(false))
        if ((actor.getFlagsValue() and 1u) == 0u) {
            actor.enqueueCommand(WhistleAnimation("dog/whistle"))
        }
    }

    protected fun addFinish(actor: ScriptSpineActor) {
        actor.enqueueCommand(BarrierCommand())
        // Input is turned off here only when the subject is named "grandpa".
        if (actor.subject.name == "grandpa") {
            actor.enqueueCommand(SetInputCommand(false))
        }
        // Unlike the queued commands around it, this reset runs as soon as the finish steps are
        // added, not when the barrier clears.
        actor.spineActor.reset()
        actor.enqueueCommand(FinishCommand())
    }

    override fun finish() {
        super.finish()
        // The sausage sprite lives outside both actors, so it has to be hidden here or it stays on
        // screen after the activity ends.
        sausage.isVisible = false
    }

    fun getActivityId() = activityId

    fun getDog() = dog

    fun getScale() = scale

    fun getGrandpa() = grandpa

    fun getVariant() = variant

    fun getLandscapeItem(): LandscapeItem = landscape.getLandscapeItem(getSpotType())

    fun getSpotType(): SpotKind = dog.currentSpotKind

    /**
     * Each landscape kind has one spot index per variant; variant 2 picks the first number and any
     * other variant the second. Kinds not listed fall back to spot 0.
     */
    protected fun getSpotIndex(): Int = when (getSpotType()) {
        LandscapeItem.Kind.BENCH -> if (variant == 2) {
            45
        } else {
            25
        }
        LandscapeItem.Kind.BACKYARD -> if (variant == 2) {
            11
        } else {
            30
        }
        LandscapeItem.Kind.TREE -> if (variant == 2) {
            8
        } else {
            49
        }
        LandscapeItem.Kind.ROAD -> if (variant == 2) {
            23
        } else {
            1
        }
        else -> 0
    }

    fun getSpotX() = spots.getSpot(getSpotIndex()).position.point[0]

    @get:JvmName("spotXValue")
    val spotX: Float get() = getSpotX()

    fun getSpotZ(): Float {
        return landscape.getLandscapeItem(getSpotType()).z
    }

    protected val isActive get() = active

    fun randomizeVariant() {
        // Both the variant and the playful flag are drawn with even odds, on their own, each time
        // this runs.
        variant = if (Random.nextBoolean()) {
            1
        } else {
            2
        }
        // The playful flag adds the stick asking to the intro and a one second pause before
        // eating.
        playful = Random.nextFloat() < 0.5f
    }

    protected fun setActive(value: Boolean) {
        active = value
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    /** The arena's names: prepare rolls the variant, the bodies are grandpa's and the dog's parts. */
    fun prepare() = randomizeVariant()

    fun GrandpaBody() = GoToSpotTask()

    fun DogBody() = SausageEatTask()

    /** Grandpa's facing at the spot; the dog faces the other way. */
    fun getDirection(): Int = variant

    fun getDogPlace(): SpotKind = getSpotType()

    /** The activity both take part in, as the wander activity names it. */
    val target: String get() = activityId

    /** Grandpa's part, run by the wander activity. */
    fun InteractionScript() = GoToSpotTask().GoToSpotState()

    /** Depth the dog is drawn around while it sits by grandpa; set when the dog's side binds. */
    protected var baseWorldZ = 0f
        private set

    protected val dogActor: DogActor get() = dog

    private var success = false

    fun isSucceeded() = success

    protected fun setSucceeded(value: Boolean) {
        success = value
    }

    /** Grandpa's first turn: the play is on from here until a side finishes it. */
    protected fun onStartPlay(s: ScriptSpineActor) {
        setActive(true)
    }

    /** The dog's first turn: its depth is taken as the base it is drawn around, and it walks up to its place, [scale] from the spot on the variant's side, facing grandpa. */
    protected fun bindDog(s: ScriptSpineActor) {
        baseWorldZ = dog.worldZ
        s.enqueueCommand(WalkOffset(getSpotIndex(), Point(directionSign(variant) * scale, baseWorldZ - spots.getSpot(getSpotIndex()).position.point[1])).apply {
            setMirrored(true)
        })
    }

    /** Ends one side: a last barrier, then its finish; the play stays on for the partner's end. */
    protected fun finish(s: ScriptSpineActor) {
        addFinish(s)
    }

    /**
     * A child script of the dog's main script that lasts while the dog takes part in a
     * grandpa-and-dog activity (the arena's DogSausageScript and DogEatScript): onUpdate runs each
     * frame, onAttach once at start; with resetOnFinish the dog's activity is reset when it ends.
     */
    open class DogPart : DogScript() {
        private var resetActivityOnFinish = false

        fun getCat(): DogPart = this

        fun resetOnFinish() {
            resetActivityOnFinish = true
        }

        open fun onAttach() {
        }

        override fun onStart() {
            super.onStart()
            onAttach()
        }

        override fun doFinish() {
            super.doFinish()
            if (resetActivityOnFinish) {
                spineActor.resetActivity()
            }
        }
    }

    companion object {
        private val SAUSAGE_OFFSET = Point(75.0f, 15.0f)
    }

    inner class DogWalkTrack : WalkTransitionBase(
        village.spots.getSpot(getSpotIndex()).position.point[0] + directionSign(variant) * scale,
        getSpotType()
    ) {
        init {
            // Faces away from the variant's side, so the dog walks back out the way it came.
            direction = flipDirection(variant)
            isFlipped = true
            isInteractive = true
            setTargetY(getSpotZ() - 1.0f)
        }
    }

    inner class WhistleAnimation(animName: String) : AnimationAction(animName) {
        init {
            onEvent {
                if (it == "snd") {
                    actor.soundManager.play("village/whistle_double.ogg", volume = 1.5f)
                }
            }
        }
    }

    private class SausageChainMove(dog: DogActor, dst: Point) : WalkTo(0, WalkTo.Mode.MOVE_OFFSET) {
        private var track: SpineTrackEntry? = null
        private val dog = dog

        init {
            // The target is turned into an offset from bone 0, because the walk runs in
            // MOVE_OFFSET mode.
            val origin: Point = dog.skeletonBones.getBoneTransform(0).position
            setTarget(dst.sub(origin))
        }

        override fun onStart() {
            dog.setAnimationName("run")
            // The sausage chain loops on track 3, above the run animation, until the finish step
            // replaces it there with the non-looping off animation.
            track = actor.trackPlayer().set(3, AnimationSettings("run/tracks/sausage_chain", true))
            super.onStart()
        }

        override fun onFinish() {
            super.onFinish()
            dog.spineObject.getState().setAnimation(3, "run/tracks/sausage_chain_off", false)
        }
    }

    inner class GoToSpotTask : ActorController() {
        init {
            targetIndex = getSpotIndex()
            // The z offset is the gap between the landscape item's depth and the spot's own second
            // coordinate.
            zOffset = getLandscapeItem().z - village.spots.getSpot(targetIndex).position.point[1]
            direction = variant
            isFlipped = true
        }

        override fun createAction(): GoToSpotState {
            return GoToSpotState()
        }

        inner class GoToSpotState : GrandpaBaseAction("go") {
            override fun doStart() {
                // Both actors have to be busy with this activity. If the dog's base animation
                // already equals the activity id, grandpa only scratches his head; otherwise he
                // walks to the scene's spot and joins.
                if (grandpaActor().isBusyWithScript(getActivityId())
                    && getDog().isBusyWithScript(getActivityId())
                ) {
                    if (getDog().baseAnimation == getActivityId()) {
                        playAnimation("mini_scene/scratch_head")

                    } else {
                        playSequence(
                            Script.Target(Point(getSpotX(), getSpotZ()))
                        )
                        scheduleCallback {
                            joinActivity(this@GrandpaDogActivity)
                        }
                    }
                } else {
                    playSequence(
                        SceneStep(SceneContent().apply {
                            isFlipped = true
                        })
                    )
                    enqueueCommand(ContinueCommand())
                }
            }

            /** Joins the pair, facing the dog's side: this script's queue is driven by [scene] until it finishes. */
            private fun joinActivity(scene: DualScriptBehavior) {
                setDirection2(getDirection())
                behavior = scene
            }

            override fun onStop() {
                grandpaActor().stopActivity()
            }

            override fun shouldSkipBaseAnim(baseAnim: String): Boolean {
                return false
            }
        }
    }

    inner class SausageEatTask : ActorController() {
        override fun createAction(): Script {
            return DogIdleState()
        }

        private inner class DogIdleState : DogScript() {
            override fun onStop() {
                // With bit 1 set, the dog sits at once and gets a walk track attached before it
                // stops. Otherwise sitting is queued and the stop runs after it.
                if ((getFlagsValue() and 1u) != 0u) {
                    dogActor().setMode(AnimalMode.SIT)
                    DogWalkTrack().attach(dogActor())
                    dogActor().stopActivity()
                } else {
                    enqueueCommand(SetPoseCommand(AnimalMode.SIT))
                    scheduleCallback {
                        dogActor().stopActivity()
                    }
                }
            }

            override fun onCancel() {
                dogActor().clearActivityState()
            }

            override fun doStart() {
                // This ends the activity unless both actors are busy with it. It also returns
                // without idling when grandpa's target name is the activity id.
                if (grandpa.isBusyWithScript(getActivityId()) && dogActor().isBusyWithScript(
                        getActivityId()
                    )
                ) {
                    if (grandpa.getTargetName() == getActivityId()) {
                        return
                    }
                    addCommand(IdleCommand())
                    return
                }
                finish()
            }

            /**
             * Each refill (the pair let it go, its queue ran dry): once the two are no longer both
             * in the activity, the dog's part is over and it leaves the activity.
             */
            override fun doThink() {
                if (!(grandpa.isBusyWithScript(getActivityId()) && dogActor().isBusyWithScript(getActivityId()))) {
                    dogActor().clearActivityState()
                    finish()
                }
            }
        }
    }
}

/** The actor a script plays, as the finish step names it. */
private val ScriptSpineActor.subject get() = spineActor

/** The script a command runs in, as the whistle and chain steps name it. */
private val app.command.Command.actor: ScriptSpineActor get() = location


/** Queues [script] to run in this script's place. */
private fun ScriptSpineActor.playSequence(script: Script) = add(script)

/** Goes to [target]'s place: the script plays it as a scene content (walks there and stops). */
private fun ScriptSpineActor.playSequence(target: Script.Target) = add(SceneStep(target.sceneContent(this)))
