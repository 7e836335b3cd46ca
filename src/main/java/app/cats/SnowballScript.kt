/*
 * Runs a snowball fight between grandpa and grandma on a randomly chosen surface. The step
 * handlers take turns on the shared counter. Their first round places each actor and plays an
 * opening. Each later round plays one pair from the current sequence, grandpa's clip first and
 * grandma's second. onTick walks snowballIndex through stage 0 and then one closing stage chosen
 * by reversed. When that stage runs out, the sequence is cleared and both handlers send their
 * actors off stage. The inner controllers build each actor's template and placement from the same
 * surface and variant.
 */
package app.cats

import human.ActorScript
import walk.WalkTransitionBase
import village.ActorController
import village.BasicSceneContent
import village.SceneContent
import village.ScriptSpineActor
import kotlin.random.Random
import n4.DirectionUtil as Directions
import app.command.BarrierCommand
import app.command.SetAnimationFrameCommand
import app.command.SetModeCommand
import app.command.SetPositionCommand
import app.command.WaitCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import v4.WeightedRandom
import geom.Point
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseAction
import script.ScreenHost

class SnowballScript(
  private val grandpa: GrandpaActor,
  val grandma: Grandma
) : LandscapeBehavior(grandpa, grandma) {
  val name = "snowball"
  val interactionName: String get() = name
  /**
   * Set to 1 or 2 by randomize; calcOffset and both controllers' facing read it.
   */
  var variant = 2
    private set
  private var surface = WalkTransitionBase.Surface.ROAD
  /**
   * Fixed per instance: picks the closing stage and which actor turns round on leaving.
   */
  private val reversed = Random.nextFloat() < 0.5
  /**
   * Maps a stage to (grandpa clip, grandma clip) pairs played in the same round: five pairs in
   * stage 0, five in stage 1, four in stage 2.
   */
  private val sequences = mapOf(
    0 to arrayOf(
      "play_snowballs/throw" to "play_snowballs/throw",
      "play_snowballs/defeat" to "play_snowballs/miss",
      "play_snowballs/miss2" to "play_snowballs/throw",
      "play_snowballs/miss" to "play_snowballs/throw",
      "play_snowballs/tease" to "play_snowballs/defeat",
    ),
    2 to arrayOf(
      "play_snowballs/throw" to "play_snowballs/throw",
      "play_snowballs/tease" to "play_snowballs/miss_fatality",
      "play_snowballs/throw2" to "play_snowballs/tease2",
      "play_snowballs/final2" to "play_snowballs/final2",
    ),
    1 to arrayOf(
      "play_snowballs/tease2" to "play_snowballs/throw",
      "play_snowballs/miss_fatality" to "play_snowballs/sad",
      "play_snowballs/throw" to "play_snowballs/throw",
      "play_snowballs/miss2" to "play_snowballs/throw",
      "play_snowballs/final" to "play_snowballs/final",
    )
  )
  private var stage: Int = 0
    set(value) {
      // The property initializer does not run this setter, so currentSequence starts from its own
      // initializer.
      if (field == value) {
        return
      }
      field = value
      currentSequence = sequences[value]
    }
  /**
   * Null once the closing stage is used up, and both step handlers take that as the signal to
   * leave.
   */
  private var currentSequence: Array<Pair<String, String>>? = sequences[stage]
  private var snowballIndex = 0

  init {
    setActive(false)
  }

  /** Inactive: one side ending does not end the fight while the other still runs. */
  private fun setActive(value: Boolean) {
    allowFinish = value
  }

  fun prepare() = randomize()

  fun randomize() {
    // The controllers' init blocks read variant and surface when they are built, so a later call
    // does not move actors already placed.
    variant = if (Random.nextBoolean()) 1 else 2
    surface = WeightedRandom(
      arrayOf(
        Pair(.5f, WalkTransitionBase.Surface.ROAD),
        Pair(.4f, WalkTransitionBase.Surface.TREE),
      )
    ).pick()
  }
  private fun calcOffset(variant: Int = this.variant): Int {
    // Example: on ROAD, variant 1 gives 1 and variant 2 gives 23; a surface other than TREE or
    // ROAD gives 0.
    return when (surface) {
      WalkTransitionBase.Surface.TREE -> if (variant == 2) 8 else 49
      WalkTransitionBase.Surface.ROAD -> if (variant == 2) 23 else 1
      else -> 0
    }
  }

  // Grandpa acts on odd counter values, grandma on even ones
  override fun onGrandpaStep(s: ScriptSpineActor) {
    require(s is GrandpaBaseAction)
    if (counter % 2 == 0) return
    advanceCounter(counter + 1)
    val g = s.actor as GrandpaActor
    if (counterHalf == 0) {
      // Only the x of the offset point is used; grandpa keeps his z.
      val position = s.village.sceneFactory.pointFor(calcOffset()).point
      val scaledDestX = position.toArray()[0]
      val destPoint = Point(scaledDestX, g.worldZ)
      // If he is not placed at once, he turns and walks there silently behind a barrier. He then
      // plays the invite and turns back when the queue reaches the callback.
      if (s.isBusy(1)) {
        g.setWorldPositionXZ(destPoint)
      } else {
        s.enqueueCommand(s.FlipCommand(Directions.flip(g.direction)))
        s.enqueueCommand(BarrierCommand())
        s.enqueueCommand(SetPositionCommand(destPoint).apply {
          setSilence(true)
          setErase(true)
        })
        s.runAnim("play_snowballs/invite")
        s.scheduleCallback {
          g.direction = Directions.flip(g.direction)
        }
      }
      s.enqueueCommand(SetAnimationFrameCommand(s.targetFrame))
      return
    }
    // Copied to a local because a var property cannot be smart-cast after the null check.
    val sequence = currentSequence
    if (sequence == null) {
      sendGrandpaAway()
      return
    }
    s.enqueueCommand(BarrierCommand())
    s.runAnim(sequence[snowballIndex].first)
  }

  private fun sendGrandpaAway() {
    val g = grandpaScriptActor
    val ga = g.actor as GrandpaActor
    // Reversed: grandpa only runs 200 units toward his facing side and reacts while grandma
    // leaves. Otherwise he turns and leaves, and she runs off the way she already faces.
    if (reversed) {
      g.enqueueCommand(SetModeCommand("run"))
      g.enqueueCommand(
        SetPositionCommand(
          Point(
            Directions.sign(ga.direction) * 200f, ga.worldZ
          )
        )
      )
      g.enqueueCommand(SetModeCommand("walk"))
      g.playAnim("reaction/nevermind")
    } else {
      // Run off the stage in the opposite direction
      ga.direction = Directions.flip(ga.direction)
      // The flip above is immediate, but this 55-unit step runs when the queue reaches it, using
      // the new facing.
      g.scheduleCallback {
        ga.worldX = ga.worldX + Directions.sign(ga.direction) * 55f
      }
      g.enqueueCommand(SetModeCommand("run"))
      g.enqueueCommand(
        SetPositionCommand(
          Point(
            ga.getOffViewportWorldX(ga.direction) + Directions.sign(ga.direction) * 800f, g.actor.worldZ
          )
        )
      )
      g.enqueueCommand(SetModeCommand("walk"))
      // An open wait that grandma's non-reversed exit stops, freeing the final callback queued
      // behind it.
      g.enqueueCommand(WaitCommand())
    }
    // Grandma's queue is released only if her actor has stopped; then grandpa's activity ends and
    // extractAi runs.
    g.scheduleCallback {
      if (grandmaScriptActor.spineActor.isStopped) {
        grandmaScriptActor.release()
      }
      g.spineActor.finishActivity()
      g.extractAi()
    }
  }

  override fun onPartnerStep(s: ScriptSpineActor) {
    require(s is GrandmaMood)
    if (counter % 2 != 0) return
    advanceCounter(counter + 1)
    if (counterHalf == 0) {
      if (!s.isBusy(1)) {
        s.enqueueCommand(BarrierCommand())
        s.runAnim("play_snowballs/throw")
        s.runAnim("play_snowballs/tease2")
      }
      else {
        s.enqueueDelay(100L)
      }
      return
    }
    val sequence = currentSequence
    if (sequence == null) {
      runOffGrandma()
      return
    }
    s.enqueueCommand(BarrierCommand())
    // It uses the same index as grandpa's clip, so both halves of a pair play in one round.
    s.runAnim(sequence[snowballIndex].second)
  }

  private fun runOffGrandma() {
    val g = grandmaScriptActor
    val ga = g.actor as Grandma
    if (reversed) {
      // Flipped at once, so her target lies 800 units past the viewport edge on the side she now
      // faces.
      ga.direction = Directions.flip(ga.direction)
      g.enqueueCommand(SetModeCommand("run"))
      g.enqueueCommand(
        SetPositionCommand(
          Point(
            ga.getOffViewportWorldX(ga.direction) + Directions.sign(ga.direction) * 800f, g.actor.worldZ
          )
        )
      )
      g.enqueueCommand(SetModeCommand("walk"))
      g.scheduleCallback {
        g.spineActor.finishActivity()
      }
      g.enqueueCommand(WaitCommand())
    } else {
      g.enqueueCommand(SetModeCommand("run"))
      g.enqueueCommand(
        SetPositionCommand(
          Point(
            ga.getOffViewportWorldX(ga.direction), ga.worldZ
          )
        )
      )
      g.enqueueCommand(SetModeCommand("walk"))
      g.scheduleCallback {
        g.spineActor.finishActivity()
        // Her part is over: grandpa's off-stage wait (reached or still queued) lets him end his.
        grandpaScriptActor.commandQueue.find(WaitCommand::class)?.stop()
      }
      g.enqueueCommand(WaitCommand())
    }
  }

  override fun onTick() {
    // Example: stage 0 has five pairs, so the fifth increment reaches 5, switches to stage 1 or 2
    // and resets to 0. When a closing stage runs out, the sequence is cleared, and a later tick
    // makes checkNotNull throw IllegalStateException.
    if (counterHalf <= 1) return
    snowballIndex++
    if (snowballIndex == checkNotNull(currentSequence).size) {
      if (stage == 0) {
        stage = if (reversed) 1 else 2
        snowballIndex = 0
      } else {
        currentSequence = null
      }
    }
  }

  fun GrandpaBody() = GrandpaSnowball()

  fun GrandmaBody() = GrandmaSnowball()

  inner class GrandpaSnowball : ActorController() {
    override fun getActorTemplate(): ScreenHost = object : GrandpaBaseAction("grandpa-snowball") {

      override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        if (baseAnim.startsWith("play_snowballs")) return false
        return super.isBaseAnimAllowed(baseAnim)
      }

      /** Joins the pair: this script's queue is driven by [scene] until it finishes. */
      private fun joinPair(scene: DualScriptBehavior) {
        behavior = scene
      }

      override fun onPostActivate() {
        val script = this@SnowballScript
        // If both are in the activity and grandma is still heading to it, he scratches his head
        // without joining. Otherwise he joins when his queue reaches the callback. Outside the
        // activity, he gets a scene that waits for animation, then an open wait.
        if (hostActor.hasActivity(script.name) && script.grandma.hasActivity(script.name)) {
          if (script.grandma.goingActivity == script.name) {
            playAnim("mini_scene/scratch_head")
            return
          }
          scheduleCallback {
            joinPair(script)
          }
          return
        }
        val scene: SceneContent = BasicSceneContent()
        scene.isWaitForAnimation = true
        addScript(ActorScript(scene))
        enqueueCommand(WaitCommand())
      }

      override fun onReset() {
        hostActor.resetAnimations()
      }
    }

    init {
      // Position passes counterOffset as calcOffset's variant. Height is the tile bottom minus the
      // y of the groupIndex point, plus 1.
      setDirection(variant)
      position = calcOffset(counterOffset)
      half = Directions.sign(variant) * 350f
      height = getTile().bottom - landscape.sceneFactory.pointFor(groupIndex).point.toArray()[1] + 1
      setVisible(true)
    }
  }

  inner class GrandmaSnowball : ActorController() {
    override fun getActorTemplate(): ScreenHost = object : GrandmaMood("grandma-snowball") {
      val grandpaActor: GrandpaActor
        get() = village.grandpa

      override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) return false
        return super.isBaseAnimAllowed(baseAnim)
      }

      override fun onPostActivate() {
        val scriptName = this@SnowballScript.name
        // She never joins the pair herself; she plays idle/0 only while grandpa is still heading
        // to the activity.
        if (hostActor.hasActivity(scriptName) && grandpaActor.hasActivity(scriptName)) {
          if (grandpaActor.goingActivity == scriptName) {
            playAnim("idle/0")
          }
          return
        }
        val scene: SceneContent = BasicSceneContent()
        scene.isWaitForAnimation = true
        addScript(ActorScript(scene))
        enqueueCommand(WaitCommand())
      }

      override fun onReset() {
        hostActor.resetAnimations()
      }
    }

    init {
      setDirection(Directions.flip(variant))
      position = calcOffset(counterOffset)
      // She faces opposite grandpa, with a zero half against his 350 scaled by the sign of
      // variant.
      half = 0f
      height = getTile().bottom - landscape.sceneFactory.pointFor(groupIndex).point.toArray()[1] + 1
      setVisible(true)
    }
  }

  /**
   * The exit methods treat scriptA as grandpa's queue and scriptB as grandma's.
   */
  private val grandpaScriptActor: ScriptSpineActor get() = scriptA

  private val grandmaScriptActor: ScriptSpineActor get() = scriptB

  /**
   * The tile for the rolled surface; both controllers take their height from its bottom.
   */
  fun getTile(): WalkTransitionBase {
    return landscape.transitions.forSurface(surface)
  }

}

/** Flag bit [mask] set: the actor starts already in place. */
private fun ScriptSpineActor.isBusy(mask: Int) = hasFlag(mask)

/** The arena the script plays in. */
private val ScriptSpineActor.village get() = arena

private val ScriptSpineActor.hostActor get() = spineActor

/** Whether the actor takes part in [activityId] (going there or in it). */
private fun spine.actor.SpineActor.hasActivity(activityId: String) = isActivityActive(activityId)

/** The clip whose first frame grandpa holds after the invite: his standing pose ("walk/stay"). */
private val ScriptSpineActor.targetFrame: String get() = spineActor.getDefaultAnimation() + "/stay"

/** Lets the script's queue go on past the barrier, pause or open wait it holds in. */
private fun ScriptSpineActor.release() = commandQueue.interrupt()
