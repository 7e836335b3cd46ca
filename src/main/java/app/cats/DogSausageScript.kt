/*
 * Plays an eating reaction for grandpa and a dog, with a chance roll deciding its outcome. The two
 * step handlers take turns on the shared counter, and each advances it by one. The first round
 * sets the pair up, and later rounds replay the clips for the current mood, which onTick rerolls.
 */
package app.cats

import spine.actor.SpineActor
import village.ScriptSpineActor
import animal.script.DogPose
import kotlin.random.Random
import app.command.BarrierCommand
import dog.DogActor
import dog.DogScript
import rs.core.severe
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseAction

class DogSausageScript(grandpa: GrandpaActor, dog: DogActor): GrandpaDogActivity("dog_eats_sausage", grandpa, dog) {
  /**
   * Stays IDLE until a tick after the first round, so until then playMoodAnimations plays nothing.
   */
  private var mood: DogMood = DogMood.IDLE

  init {
    setScale(ScaleSpec.create())
  }

  override fun onSetup() {
  }

  override fun onGrandpaStep(s: ScriptSpineActor) {
    require(s is GrandpaBaseAction)
    if (counter % 2 == 0) return
    advanceCounter(counter + 1)
    if (counterHalf == 0) {
      onStartPlay(s)
      return
    }
    playMoodAnimations(s)
    if (mood == DogMood.GOOD_BOY) {
      s.enqueueCommand(BarrierCommand())
      s.playAnim("dog/stick_play/pet_1")
    }
    if (isActive) {
      finish(s)
    }
  }

  override fun onPartnerStep(s: ScriptSpineActor) {
    require(s is DogScript) { severe("not ScriptDog, s=" + s) }
    if (counter % 2 != 0) return
    advanceCounter(counter + 1)
    if (counterHalf == 0) {
      bindDog(s)
      s.setPose(DogPose.SIT)
      return
    }
    s.scheduleCallback {
      // Lifted one unit above baseWorldZ during the reaction; the good-boy branch drops it one
      // unit below before the dog stands.
      dogActor.worldZ = baseWorldZ + 1f
    }
    s.setPose(DogPose.SIT)
    playMoodAnimations(s)
    if (mood == DogMood.GOOD_BOY) {
      s.scheduleCallback {
        dogActor.worldZ = baseWorldZ - 1f
      }
      s.setPose(DogPose.STAND)
      s.enqueueCommand(BarrierCommand())
      s.runAnim("human/pet/pet_1")
    }
    if (isActive) {
      finish(s)
    }
  }

  override fun onTick() {
    if (counterHalf > 0) {
      // A 50/50 roll on every such tick; a good roll marks the activity succeeded.
      mood = if (Random.nextFloat() < .5f) DogMood.GOOD_BOY else DogMood.BAD_BOY
      if (mood == DogMood.GOOD_BOY) {
        setSucceeded(true)
      }
    }
  }

  private fun playMoodAnimations(s: ScriptSpineActor) {
    val target = getSugarTarget(s.spineActor)
    when (mood) {
      DogMood.BAD_BOY ->  {
        s.enqueueCommand(BarrierCommand())
        s.playAnim("$target/start")
        s.playAnim("$target/wait")
        s.playAnim("$target/bad_eat")
        s.playAnim("$target/ded_angry")
      }
      DogMood.GOOD_BOY -> {
        s.enqueueCommand(BarrierCommand())
        s.playAnim("$target/start")
        s.playAnim("$target/wait")
        s.playAnim("$target/good_eat")
      }

      else -> Unit
    }
  }

  /**
   * Each side gets the other party's sugar clips: grandpa gets "dog/sugar/start" and so on.
   * getValue throws NoSuchElementException for any other name.
   */
  private fun getSugarTarget(actor: SpineActor) = mapOf(
    "grandpa" to "dog/sugar",
    "dog" to "grandpa/sugar",
  ).getValue(actor.requireName())

  /** The dog's walk-back distance from the spot. */
  private object ScaleSpec {
    fun create(): Float = 120f
  }

  enum class DogMood {
    IDLE, GOOD_BOY, BAD_BOY
  }
}
