/*
 * Runs grandpa chasing a pig across the landscape at run speed 10, restoring his own speed when
 * the scene is disposed. onStart builds navigation from one of two id lists, picks a side at
 * random, places grandpa 240 units in from it and queues a wait whose length is an id from the
 * list. Each tick the pig copies grandpa's direction and position, shifted 200 units ahead, and a
 * squeal plays every 1 to 3 seconds.
 */
package app.grandpa

import app.command.DelayAction
import app.command.PigPursuitCommand
import app.command.SetModeCommand
import n4.DirectionUtil as DirectionHelper
import geom.Point
import random.SeededRandom
import kotlin.random.Random
import rs.lib.mp.gl.actor.setVisible

class PigPursuitScene : GrandpaBaseAction("grandpa_pig_pursuit") {
    private var nextSoundTime = 0f
    /**
     * Chooses wander or play ids on first use; the choice then stays fixed for navigation and the
     * waypoint.
     */
    private val pigAnimList = lazy<MutableList<Int>> {
        if (scriptRandom.nextBoolean()) sceneFactory.getWanderIds()
        else sceneFactory.getPlayIds()
    }
    /**
     * Fixed seed 2, so the squeal order is the same on every run.
     */
    private val squealRandom = SeededRandom(2)
    /** His own run speed, given back when the chase (run at 10) ends; null until the chase starts. */
    private var ownRunSpeed: Float? = null

    private val pigAnims: MutableList<Int>
        get() = pigAnimList.value

    override fun onReset() {
        enqueueCommand(PigPursuitCommand())
    }

    override fun onAppearing() {
        pig.loadAndRun { _ -> pig.spineObject.setAnimation(0, "run", true) }
    }

    override fun onDispose() {
        pig.deactivate()
        // The chase's gait and speed end with it: he walks on at his own pace.
        ownRunSpeed?.let {
            setWalkAnimation()
            grandpa.setRunSpeed(it)
        }
    }

    override fun onStart() {
        setNavigation(sceneFactory.createLandscapeData().createNavigation(this.pigAnims))
        targetOffset.toArray()[1] = -30f
        stopMovement()
        enqueueCommand(SetModeCommand("run"))
        // Saved before switching to 10, so onDispose can restore it; dispose before start leaves
        // the speed alone.
        ownRunSpeed = grandpa.runSpeed
        grandpa.setRunSpeed(10f)

        // Turns a draw of 0 or 1 into -1 or +1.
        val dir = 2 * scriptRandom.nextInt(2) - 1

        val x: Float
        if (dir > 0) {
            x = 0f
        } else {
            x = landscapeView.getLandscape().getBounds().getRight()
        }

        val target = Point(x, 0f)

        for (i in 0..4) {
            val position = navigation.toLocal(actor.getWorldPositionXZ())
            actor.setWorldZ(position.toArray()[1] + targetOffset.toArray()[1])
            actor.setScreenX(container.globalToLocal(target).toArray()[0])
        }

        // Moves grandpa 240 units against dir: with dir = 1 he ends up 240 to the left.
        actor.setWorldX(actor.getWorldX() - dir * 240f)

        setDirection2(DirectionHelper.fromSign(dir))

        var wp: Int
        // With dir > 0 the last id becomes the delay, otherwise the first.
        if (dir > 0) {
            wp = this.pigAnims.last()
        } else {
            wp = this.pigAnims.first()
        }

        enqueueCommand(DelayAction(wp))
    }

    override fun onTick(dt: Long) {
        // After each squeal the next is due 1 to 3 whole seconds later.
        if (elapsedSeconds > nextSoundTime) {
            val soundIndex: Int = squealRandom.nextInt(5) + 1

            soundManager.playSound("pig" + soundIndex + ".ogg")
            nextSoundTime = elapsedSeconds + Random.nextInt(1, 4)
        }

        // Repositioned every tick, so the pig never drifts from grandpa.
        pig.setVisible(true)
        pig.setDirection(actor.getDirection())
        pig.setWorldPosition(actor.getWorldPosition())

        // The pig is kept 200 units to the right when direction2 is 2, otherwise 200 to the
        // left.
        if (direction2 == 2) {
            pig.setWorldX(pig.getWorldX() + 200f)
        } else {
            pig.setWorldX(pig.getWorldX() - 200f)
        }
    }

    companion object
}
