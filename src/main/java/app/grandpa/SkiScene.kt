/*
 * A winter skiing scene in which grandpa crosses the screen along a navigation track. onStart sets
 * up inertial motion, builds the track from a fixed node list, dresses him, and calls
 * moveAlongTrack to place him at one edge and queue a route to the far node. Ski clips chain
 * through playNextSkiAnimation, playSkiAnimation and onSkiAnimationDone. Each chosen clip sets a
 * horizontal velocity in updateSkiSpeed and step speeds in computeSkiSpeed. A "beware_road" event
 * sets roadWarning, which switches him to a slow walk. Only the disappearance of the "tractor"
 * clears it again.
 */
package app.grandpa

import app.command.Complete
import app.command.DelayAction
import app.command.IdleAction
import app.command.WalkTo
import events.EventBus
import geom.Point
import navigation.Navigation
import spine.actor.SpineActor
import rs.core.log
import util.Directions
import rs.lib.mp.gl.actor.setVisible

class SkiScene : GrandpaBaseAction("grandpa_ski"), EventBus.EventListener {
  private val position: Point @JvmName("positionPoint") get() = getPosition()
  private val isDebug get() = debugMode
  /**
   * Applies the warm tint only when the current skin is in GrandpaActor.SKINS.
   */
  private fun applyCostume() = grandpa.applyWarmTint(GrandpaActor.SKINS.contains(grandpa.skin))
  /**
   * While true, "ski/walk" steps run at half speed and minSpeed steers with a 20-unit shift.
   */
  private var roadWarning: Boolean = false

  /**
   * With "run_through", he always starts from the left edge, uses only push2 and wears no costume.
   */
  @set:JvmName("modeValue") var mode: String? = null

  private var currentAnimation = "ski/push2"

  private val skiAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

  /**
   * Only "ski/walk" overrides this. The value comes from the gap between grandpa's Y and his
   * projection onto the track. Example without a warning: a gap of 10 gives 1, then -2 in frames
   * 10–21, 0 in frames 32–43 and -1 otherwise. With a warning the same gap gives (10 − 20) × -0.1
   * = 1.
   */
  override val minSpeed: Float
      get() {
          val trackEntry = this.spineObject.getState().getCurrent(0) ?: return 0f
          val name = trackEntry.getAnimationName()
          val t = trackEntry.getTrackTime()
          return when (name) {
              "ski/walk" -> {
                  val target = this.navigation.project(this.position)
                  var speed = 0f
                  if (this.roadWarning) {
                      speed = (this.position.coords()[1] - target.coords()[1] - 20) * -0.1f
                  }
                  else {
                      speed = (this.position.coords()[1] - target.coords()[1]) * 0.1f
                      // frame ranges at 30 fps
                      speed = when {
                          (IntRange(10, 21).first / 30.0f..IntRange(10, 21).last / 30.0f).contains(t) -> -1f - speed

                          (IntRange(32, 43).first / 30.0f..IntRange(32, 43).last / 30.0f).contains(t) -> 1f - speed

                          else -> -speed
                      }
                  }
                  speed
              }

              else -> super.minSpeed
          }
      }

  override fun isAvailable(): Boolean {
      return super.isAvailable() && this.atlasName == "winter"
  }

  /**
   * Rebuilds the default track and restarts from the right edge if grandpa's X is positive,
   * otherwise from the left.
   */
  override fun onReset() {
      val sceneFactory = this.sceneFactory
      sceneFactory.navigationBuilder().build(sceneFactory.defaultNodes()).also {
          setNavigation(it)
          if (actor().getWorldX() > 0f) {
              moveAlongTrack(landscapeView.manifest().dimensions.width())
          } else {
              moveAlongTrack(0f)
          }
      }

      enqueue(IdleAction())
  }

  override fun onResume() {
      super.onResume()
      playNextSkiAnimation()
      updateSkiSpeed()
  }

  /**
   * Example: "ski/push2" facing the positive side gives 1 × 0.8 × 0.5 × 12 = 4.8. The third
   * velocity component is cleared.
   */
  private fun updateSkiSpeed() {
      val scale = Directions.toSign(direction2) * 0.8f * 0.5f
      val absSpeed = when(currentAnimation) {
          "ski/push2" -> 12f
          "ski/walk2" -> 8f
          "ski/walk" -> 5f
          else -> 0f
      }

      motionState.velocity().components()[2] = 0f
      motionState.velocity().components()[0] = scale * absSpeed
  }

  /**
   * Step speed by frame window at 30 fps; for example, frames 10–21 are 0.33–0.70 s of track time.
   * Clips not listed here give NaN.
   */
  private fun computeSkiSpeed(name: String, progress: Float): Float {
      val trackEntry = checkNotNull(this.spineObject.getState().getCurrent(0))
      val time = trackEntry.getTrackTime()
      var speed = 0f
      // frame ranges at 30 fps
      when(name) {
          "ski/walk" -> {
              speed = when {
                  (IntRange(10, 21).first / 30.0f..IntRange(10, 21).last / 30.0f).contains(time) -> if (roadWarning) 2.5f else 5f

                  (IntRange(32, 46).first / 30.0f..IntRange(32, 46).last / 30.0f).contains(time) -> if (roadWarning) 2.5f else 5f

                  else -> 0f
              }
          }
          "ski/walk2" -> {
              speed = when {
                  (IntRange(4, 14).first / 30.0f..IntRange(4, 14).last / 30.0f).contains(time) -> 8f

                  (IntRange(33, 44).first / 30.0f..IntRange(33, 44).last / 30.0f).contains(time) -> 8f

                  else -> 0f
              }
          }
          "ski/push2" -> {
              speed = when {
                  (IntRange(4, 13).first / 30.0f..IntRange(4, 13).last / 30.0f).contains(time) -> 12f

                  (IntRange(48, 60).first / 30.0f..IntRange(48, 60).last / 30.0f).contains(time) -> 12f

                  else -> 0f
              }
          }
          else -> speed = Float.NaN
      }

      return speed
  }

  /**
   * Each of the five passes projects the current world position onto the track to set Z, then sets
   * screen X from dp converted to the container's local space.
   */
  private fun moveAlongTrack(x: Float) {
      var dstX = x
      // A target past half the landscape width means the right edge. From there he is shifted +45,
      // faces direction 1 and routes to the first node. Otherwise he is shifted -45 and routes to
      // the last node.
      val sign = if (dstX > landscapeView.manifest().dimensions.width() * 0.5f) 1 else -1
      val dp = Point(dstX, 0f)
      for (i in 0 until 5) {
          val position = Point(this.actor().getWorldX(), this.actor().getWorldZ())
          val target = this.navigation.project(position)
          this.actor().setWorldZ(target.coords()[1])
          val p = this.container.globalToLocal(dp)
          this.actor().setScreenX(p.coords()[0])
      }

      if (sign > 0) {
          this.actor().setWorldX(this.actor().getWorldX() + 45f)
          this.setDirection2(1)
          this.enqueue(RouteToNodeSkiAction(this.navigation.firstNode(), Point(-50f, 0f)))
      }
      else {
          this.actor().setWorldX(this.actor().getWorldX() - 45f)
          this.setDirection2(2)
          this.enqueue(RouteToNodeSkiAction(this.navigation.lastNode(), Point(50f, 0f)))
      }

      updateSkiSpeed()
  }

  private fun playNextSkiAnimation() {
      // Run-through uses push2 with a count of 0 or 1. Either count gives a single play.
      if (mode == "run_through") {
          currentAnimation = "ski/push2"
          playSkiAnimation(currentAnimation, this.scriptRandom.nextInt(2))
          return
      }

      currentAnimation = this.skiAnimations[this.scriptRandom.nextInt(skiAnimations.size)]
      playSkiAnimation(
          currentAnimation,
          this.scriptRandom.nextInRange(2, 5)
      )
  }

  /**
   * Queues count − 1 plays, passing false as the fourth argument only for the first. One last play
   * follows, and its completion chains to the next clip. Example: count 3 gives false, true, true.
   */
  private fun playSkiAnimation(name: String, count: Int) {
      this.currentAnimation = name

      var i = 0
      val n = count - 1

      while (i < n) {
          this.animationQueue.play(
              0,
              name,
              false,
              i > 0
          )
          ++i
      }

      val trackEntry = this.animationQueue.play(
          0,
          name,
          false,
          true
      )
      // If no track entry comes back, no completion callback is set and the chain stops.
      trackEntry?.runOnComplete { onSkiAnimationDone() }
  }

  private fun onSkiAnimationDone() {
      // Once the scene stops running, the chain ends.
      if (this.isRunning) {
          playNextSkiAnimation()
      }
  }

  fun setMode(mode: String?) {
      this.mode = mode
  }

  override fun onFinish() {
      eventBus.unsubscribe(this)
  }

  override fun onEvent(e: Any) {
     handleSkiEvent(e as EventBus.Event)
  }

  fun handleSkiEvent(e: EventBus.Event) {
      if (this.isDebug) {
          log("===${this.actor().getName()}.onEvent(${e.type()})")
      }

      when (e.type()) {
          "beware_road" -> {
              roadWarning = true
              // Removes the listener from the current track-0 entry before queueing four walk
              // loops. The last of those plays sets a new completion callback.
              this.spineActor.getTrackEntries()[0]?.removeListener()
              playSkiAnimation("ski/walk", 4)
          }
          "disappear" -> {
              // Throws if the event has no source; only the tractor's disappearance clears the
              // warning.
              val actor = checkNotNull(e.source())
              if (actor.actor().getName() == "tractor") {
                  roadWarning = false
              }
          }
      }
  }

  override fun onStart() {
      // Inertial motion with damping 0.5 and braking off, so the velocity set by updateSkiSpeed
      // carries between steps.
      motionState.setInertiaMode(SpineActor.InertiaMode.INERTIA)
      motionState.setDamping(0.5f)
      setNavigation(sceneFactory.navigationBuilder().build(listOf(24, 47, 23, 5, 0, 1, 48, 21, 22)))
      motionState.setBraking(false)
      spineActor.setProgressFunction { name, progress ->
          computeSkiSpeed(name, progress)
      }
      grandpa.setCostume(if (mode == "run_through") null else "sport2")
      this.applyCostume()
      if (mode == "run_through") {
          moveAlongTrack(0f)
          // Run-through queues Complete right after the route.
          this.enqueue(Complete())
      } else {
          when(this.scriptRandom.nextInt(2)) {
              0 -> moveAlongTrack(0f)
              1 -> moveAlongTrack(landscapeView.manifest().dimensions.width())
          }
      }

      eventBus.subscribe("beware_road", this)
      eventBus.subscribe("disappear", this)
  }

  /**
   * Before walking, makes the actor visible and sets the walk's start to its current world X and
   * Z.
   */
  class MoveSkiAction(i: Int, type: WalkTo.Type) : WalkTo(i, type) {
      override fun begin(secs: Int): Boolean {
          this.script().actor().setVisible(true)
          this.setStart(Point(this.script().actor().getWorldX(), this.script().actor().getWorldZ()))
          return true
      }

      override fun describe(): String {
          return "moveSki(dst=${this.target()}, ${this.targetOffset()})"
      }

  }

  /**
   * A DelayAction whose walks are MoveSkiAction instances. The node constructor passes the node's
   * id.
   */
  class RouteToNodeSkiAction(i: Int, offset: Point) : DelayAction(i, offset, true) {
      constructor(node: Navigation.Node, offset: Point) : this(node.id, offset)
      private val description = "routeToNodeSki($i, $offset)"
      override fun describe(): String {
          return this.description
      }

      override fun createWalk(node: Int, type: WalkTo.Type): WalkTo {
          return MoveSkiAction(node, type)
      }

  }

  companion object
}
