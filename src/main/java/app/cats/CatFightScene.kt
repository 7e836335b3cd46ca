/*
 * Stages a fight between two cats as a phase machine that steps from IDLE through START, LOOP and
 * FINAL to END. The two update methods share frameCounter, so each cat acts only on its own
 * parity, and the second cat's turn advances the phase through onTick. The first cat then plays
 * the animation for the phase just set. In LOOP an outcome animation is drawn at random, and it
 * later decides where each cat is placed and which finishing steps run. The inner controllers
 * place the cats facing each other and, on reset, decide whether a cat leaves, waits or joins.
 */
package app.cats

import animal.script.GoTargetScript
import animal.script.Pose
import app.cat.Cat as CatActor
import app.cat.CatScene
import app.command.FinishCommand
import app.command.PlayAnimCommand
import app.command.StopCommand
import core.Direction
import v4.WeightedRandom
import rs.core.severe
import script.ScreenHost
import state.WaitState
import village.ActorController
import village.ActorRef
import village.ScriptSpineActor

class CatFightScene(cat1: CatActor, cat2: CatActor) : LandscapeBehavior(cat1, cat2) {

    val firstCat: CatActor = cat1
    val secondCat: CatActor = cat2

    val sceneName: String get() = "cat_fight"
    /**
     * Changed only by onTick, one step per call; END is final, since onTick leaves it as it is.
     */
    private var phase: FightPhase = FightPhase.IDLE
    // Shared turn counter of the two cats' thinks.
    private var frameCounter = 0

    // Direction and position are taken once, before the cats get moved around
    val direction: Int = cat1.direction
    /**
     * Holds the orange outcome until LOOP replaces it; both END branches compare it by string, so
     * these literals must match those in onTick.
     */
    private var winAnimation: String = "scene/cats_fight/win_orange"
    val startX: Float = cat1.worldX
    /**
     * Read through firstCat on each access, unlike direction and startX, which are fixed at
     * construction.
     */
    val hitArea get() = firstCat.hitArea

    init {
        allowFinish = false
    }

    enum class FightPhase { IDLE, START, LOOP, FINAL, END }

    override fun onStart() {
        // Only the second cat's END turn makes it visible again.
        secondCat.isVisible = false
    }

    // The cats take turns: the second cat acts on even frames, the first cat on odd ones
    override fun updateFirstCat(s: ScriptSpineActor) {
        require(s is CatScene)

        // From a count of 0, the second cat acts first and sets START, the first plays start at 1,
        // the second sets LOOP at 2, and so on. A first-cat call on an even count returns without
        // incrementing, so the second cat must go first.
        if ((frameCounter % 2) == 0) return
        frameCounter++

        when (phase) {
            FightPhase.START -> {
                s.enqueueCommand(PlayAnimCommand("scene/cats_fight/start"))
            }
            FightPhase.LOOP -> {
                s.enqueueCommand(PlayAnimCommand("scene/cats_fight/loop"))
            }
            FightPhase.FINAL -> {
                s.enqueueCommand(PlayAnimCommand(winAnimation))
            }
            FightPhase.END -> {
                // Reached after the second cat's turn has set END, so this runs before the second
                // cat's own END turn, which reads the direction changed here.
                when (winAnimation) {
                    "scene/cats_fight/win_black" -> {
                        // The first cat turns around and runs away
                        firstCat.direction = Direction.reverse(firstCat.direction)
                        val backDistance = 400f
                        // Measured from startX, not from where the cat stands: with startX 100, a
                        // sign of 1 after the reversal and 400 units, worldX becomes 500.
                        firstCat.worldX = startX + Direction.sign(firstCat.direction) * backDistance
                        firstCat.animationNames[0] = ""
                        firstCat.setPose(Pose.STAND)
                        val goScript = GoTargetScript(ActorRef(firstCat))
                        goScript.animationName = "run"
                        s.enqueueScript(goScript)
                        s.enqueueCommand(FinishCommand())
                        s.scheduleCallback { host -> finishFight(s, host) }
                    }
                    "scene/cats_fight/win_draw" -> {
                        // Same for draw
                        firstCat.direction = Direction.reverse(firstCat.direction)
                        val drawDistance = 172f
                        // Same steps as the black outcome, but 172 units from startX instead of
                        // 400.
                        firstCat.worldX = startX + Direction.sign(firstCat.direction) * drawDistance
                        firstCat.animationNames[0] = ""
                        firstCat.setPose(Pose.STAND)
                        val goScript = GoTargetScript(ActorRef(firstCat))
                        goScript.animationName = "run"
                        s.enqueueScript(goScript)
                        s.enqueueCommand(FinishCommand())
                        s.scheduleCallback { host -> finishFight(s, host) }
                    }
                    else -> {
                        // Orange wins — the first cat stays and goes idle
                        firstCat.setPose(Pose.STAND)
                        firstCat.setAnimation("idle/default")
                        // No run script or callback here; the activity ends and the AI is
                        // extracted at once.
                        s.spineActor.finishActivity()
                        s.extractAi()
                    }
                }
            }
            else -> { }
        }
    }

    private fun finishFight(s: ScriptSpineActor, host: ScreenHost) {
        s.spineActor.finishActivity()
        s.extractAi()
    }

    override fun updateSecondCat(s: ScriptSpineActor) {
        require(s is CatScene) { severe("not ScriptCat, s=$s") }

        if ((frameCounter % 2) != 0) return
        frameCounter++

        if (phase == FightPhase.END) {
            secondCat.isVisible = true
            when (winAnimation) {
                "scene/cats_fight/win_black" -> {
                    // The second cat wins — runs off
                    secondCat.animationNames[0] = ""
                    secondCat.setPose(Pose.STAND)
                    val offDistance = 120f
                    // The second cat's direction is not changed here, so the offset of 120 lies
                    // along its current facing; only this branch raises the run speed.
                    secondCat.worldX = startX + Direction.sign(secondCat.direction) * offDistance
                    secondCat.setRunSpeed(500f)
                    val goScript = GoTargetScript(ActorRef(secondCat))
                    goScript.animationName = "run"
                    s.enqueueScript(goScript)
                }
                else -> {
                    // Orange wins or draw — the second cat runs away
                    secondCat.animationNames[0] = ""
                    // Direction depends on the outcome, relative to the first cat
                    secondCat.direction = when (winAnimation) {
                        "scene/cats_fight/win_orange" -> firstCat.direction
                        else -> Direction.reverse(firstCat.direction)
                    }
                    val runDistance = when (winAnimation) {
                        "scene/cats_fight/win_orange" -> 239f
                        else -> 235f
                    }
                    // With orange, startX 100 and a sign of 1, worldX becomes 339. In a draw, the
                    // first cat's END turn has already reversed firstCat.direction, so the reverse
                    // above is taken of that reversed value.
                    secondCat.worldX = startX + Direction.sign(secondCat.direction) * runDistance
                    val goScript = GoTargetScript(ActorRef(secondCat))
                    goScript.animationName = "run"
                    s.enqueueScript(goScript)
                }
            }
            // Scheduled on every second-cat turn that finds END, because onTick never leaves END
            // and frameCounter keeps alternating.
            s.scheduleCallback { host -> finishFightWithRetreat(s, host) }
        }
        // One phase per round of the two cats' turns.
        onTick()
    }

    /**
     * Ends this host's activity, then queues a StopCommand and stops the second cat's activity.
     */
    private fun finishFightWithRetreat(s: ScriptSpineActor, host: ScreenHost) {
        s.spineActor.finishActivity()
        s.enqueueCommand(StopCommand())
        secondCat.stopActivity()
    }

    /**
     * Called only at the end of a second-cat turn, so the phase moves one step for each pair of
     * turns.
     */
    override fun onTick() {
        when (phase) {
            FightPhase.IDLE -> {
                phase = FightPhase.START
            }
            FightPhase.START -> {
                phase = FightPhase.LOOP
            }
            FightPhase.LOOP -> {
                // Orange has weight 0.5, black and draw 0.2 each; the result drives the FINAL
                // animation and both END branches.
                val winner = WeightedRandom(
                    arrayOf(
                        0.5f to "scene/cats_fight/win_orange",
                        0.2f to "scene/cats_fight/win_black",
                        0.2f to "scene/cats_fight/win_draw"
                    )
                ).next()
                winAnimation = winner
                phase = FightPhase.FINAL
            }
            FightPhase.FINAL -> {
                phase = FightPhase.END
            }
            FightPhase.END -> {
            }
        }
    }

    inner class FirstCatActor : ActorController(this@CatFightScene.startX, this@CatFightScene.hitArea) {
        init {
            this.initialDirection = this@CatFightScene.direction
            this.isSolid = true
            this.isInteractive = true
        }
        override fun createHost(): ScreenHost {
            return object : CatScene() {
                override fun run() {
                    this@CatFightScene.firstCat.enterGoingActivityIfAny()
                }
                override fun onReset() {
                    // If either cat is no longer active in this scene, the cat is sent to its
                    // target and finished instead of joining.
                    if (!this@CatFightScene.firstCat.isActivityActive(this@CatFightScene.sceneName)
                        || !this@CatFightScene.secondCat.isActivityActive(this@CatFightScene.sceneName)) {
                        this.enqueueScript(GoTargetScript(ActorRef(this.cat)))
                        this.enqueueCommand(FinishCommand())
                        return
                    }
                    if (this@CatFightScene.secondCat.goingActivity == this@CatFightScene.sceneName) {
                        this.enterState(WaitState())
                        return
                    }
                    // Stop the other cat's script and sit down before joining the fight
                    val fightScript = this@CatFightScene.secondCat.script
                    if (fightScript != null && fightScript.isActive) {
                        fightScript.deactivate()
                    }
                    this.setPose(Pose.SIT)
                    // attachFight runs from a callback scheduled after the sit pose is set, not
                    // directly here.
                    this.scheduleCallback { host -> afterSitCompleted(this@CatFightScene, host) }
                }
                private fun afterSitCompleted(fight: CatFightScene, host: ScreenHost) {
                    attachFight(fight)
                }
            }
        }
    }

    /**
     * Stands 76 units from startX along the captured direction and faces the reverse, so the cats
     * face each other: with startX 100 and a sign of 1 it stands at 176.
     */
    inner class SecondCatActor : ActorController(this@CatFightScene.startX + Direction.sign(this@CatFightScene.direction) * 76f, this@CatFightScene.hitArea) {
        init {
            this.initialDirection = Direction.reverse(this@CatFightScene.direction)
            this.isSolid = true
            this.isInteractive = true
        }
        override fun createHost(): ScreenHost {
            return object : CatScene() {
                override fun run() {
                    this@CatFightScene.secondCat.enterGoingActivityIfAny()
                }
                override fun onReset() {
                    if (this@CatFightScene.firstCat.isActivityActive(this@CatFightScene.sceneName)
                        && this@CatFightScene.secondCat.isActivityActive(this@CatFightScene.sceneName)) {
                        // If the first cat's current activity is this scene, its running script is
                        // stopped and this host returns without waiting; otherwise it waits. If
                        // either cat is inactive, the reset does nothing.
                        if (this@CatFightScene.firstCat.getActivity() == this@CatFightScene.sceneName) {
                            val catScript = this@CatFightScene.firstCat.script
                            if (catScript != null && catScript.isActive) {
                                catScript.deactivate()
                            }
                            return
                        }
                        this.enterState(WaitState())
                        return
                    }
                }
            }
        }
    }
}
