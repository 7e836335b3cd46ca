/*
 * Runs a standing cat's script. At init, if the scene is enabled and the cat stands, it plays
 * IdleActionScript half the time. Each scheduling round runs one of two action scripts with equal
 * weights, then calls finishIfEmpty with chance idleChance.
 */
package app.cat

import animal.script.AnimalState
import kotlin.random.Random
import secondary.SecondActionScript
import primary.FirstActionScript
import v4.RandomUtil
import village.ActivityResult

class CatStandScene : CatScene() {
    private var idleChance = 0.5f
    /**
     * Only onInit reads this; false skips the opening idle script.
     */
    private var enabled = true

    private fun playFirstAction(standScene: CatStandScene) {
        standScene.runScript(FirstActionScript())
    }

    private fun playSecondAction(standScene: CatStandScene) {
        standScene.runScript(SecondActionScript())
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun checkActivity(activityId: String) = ActivityResult.PASS

    override fun scheduleActions() {
        RandomUtil.runWeighted(
            arrayOf(
                0.5f to { playFirstAction(this) },
                0.5f to { playSecondAction(this) }
            )
        )
        if (Random.nextFloat() < idleChance) {
            finishIfEmpty()
        }
    }

    override fun onInit() {
        if (enabled && cat.currentState() == AnimalState.STAND && Random.nextFloat() < 0.5f) {
            runScript(IdleActionScript())
        }
    }
}
