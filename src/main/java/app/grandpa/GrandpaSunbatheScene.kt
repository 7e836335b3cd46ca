/*
 * Runs grandpa's sunbathing scene, offered only when the sun's elevation is at least 16, the
 * temperature is above 15 and the sky is not overcast. onStart picks a facing, queues the start
 * clip and listens for rain. Each onReset reads the clip on track 0 and queues one next clip, with
 * weights that depend on whether he lies on his stomach. After rain or 120 seconds, resets roll
 * him back if needed and queue the end clip; once the end clip is current, nothing more is queued.
 * landscapeRef lazily builds a SunbatheTween that picks a random target point and start offset.
 */
package app.grandpa

import app.command.AnimationAction
import choice.WeightedChooser
import events.EventBus
import geom.Point
import kotlin.random.Random
import script.ScreenHost
import village.ActorController
import village.SceneContent

class GrandpaSunbatheScene : GrandpaBaseAction("grandpa_sunbathe"), EventBus.EventListener {
    private val sunbatheAnims =
        arrayOf(
            "sunbathe/start",
            "sunbathe/end",
            "sunbathe/idle",
            "sunbathe/idle2",
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
            "sunbathe/rotation2",
        )
    private var rainStarted: Boolean = false
    /**
     * Built on the first read of landscapeRef and reused after that.
     */
    private val lazyState: Lazy<SunbatheTween> = lazy { SunbatheTween() }
    private val playbackScale = 0.75f

    override val landscapeRef: SceneContent?
        get() = this.lazyState.value

    override fun isAvailable(): Boolean =
        super.isAvailable() &&
            this.layer.sun.getElevation() >= 16f &&
            this.navigator.getWeather().temperature.value > 15.0 &&
            !this.layer.sky.isOvercast()

    override fun canInterrupt(baseAnim: String): Boolean =
        if (listOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2").contains(
                baseAnim,
            )
        ) {
            false
        } else {
            super.canInterrupt(baseAnim)
        }

    override fun onAiInjected() {
        // Picks one skin at random from skinNames.
        this.grandpa.setSkin2(GrandpaBaseAction.skinNames().random(Random))
    }

    override fun onReset() {
        val currentAnim = this.spineActor.getAnimationNames()[0]
        // Both listed clips leave him on his stomach, so the next choice must start from there.
        val onBelly = listOf("sunbathe/idle_stomach", "sunbathe/rotation").contains(currentAnim)

        if (!this.rainStarted && !(this.elapsedSeconds > 120f)) {
            if (onBelly) {
                val rollBack =
                    (WeightedChooser(Pair(3f, 0), Pair(1f, 1)).pick() as Number).toInt() == 0
                this.enqueueCommand(
                    if (rollBack) {
                        AnimationAction("sunbathe/idle_stomach")
                    } else {
                        AnimationAction("sunbathe/rotation2")
                    },
                )
            } else {
                // Weights 2, 2 and 1 go to idle, idle2 and rotation. Rotation, which leaves him on
                // his stomach, holds 1 of the 5 weight.
                val choice = (WeightedChooser(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2)).pick() as Number).toInt()
                this.enqueueCommand(
                    when (choice) {
                        0 -> AnimationAction("sunbathe/idle")
                        1 -> AnimationAction("sunbathe/idle2")
                        else -> AnimationAction("sunbathe/rotation")
                    },
                )
            }
            return
        }

        // The end clip has played: nothing more is queued, so the scene finishes.
        if (currentAnim == "sunbathe/end") return
        if (onBelly) {
            // From the stomach he first plays rotation2, and then the end clip follows.
            this.enqueueCommand(AnimationAction("sunbathe/rotation2"))
        }
        this.enqueueCommand(AnimationAction("sunbathe/end"))
    }

    override fun getRotationRate(trackIndex: Int, name: String): Float {
        // Any of the seven sunbathe clips gets playbackScale, and other names fall through to the
        // base rate.
        for (animName in this.sunbatheAnims) {
            if (animName == name) return this.playbackScale
        }
        return super.getRotationRate(trackIndex, name)
    }

    fun onWeatherEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            // Only sets the flag; the next reset switches to the ending.
            this.rainStarted = true
        }
    }

    override fun onFinish() {
        // Undoes the addListener in onStart.
        this.eventBus.removeListener(this)
    }

    override fun onStart() {
        this.setDirection2(if (Random.nextBoolean()) 1 else 2)
        this.enqueueCommand(AnimationAction("sunbathe/start"))
        this.eventBus.addListener("rain", this)
    }

    override fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? =
        if (walkAnim == "sunbathe/end") {
            if (rotate) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, rotate)
        }

    private inner class SunbatheTween : ActorController() {
        init {
            val rng = Random.Default
            this.setDirection(if (rng.nextBoolean()) 1 else 2)
            // t lies in the range [0.4, 0.6).
            val t = rng.nextFloat() * 0.2f + 0.4f
            val offset =
                when (rng.nextInt(3)) {
                    1 ->
                        {
                            this.setTargetPoint(52)
                            this@GrandpaSunbatheScene.navigation.getPoint(50).getPosition()
                                .subtract(this@GrandpaSunbatheScene.navigation.getPoint(52).getPosition()).scale(t)
                        }

                    2 ->
                        {
                            this.setTargetPoint(46)
                            Point(t * 150f, 0f)
                        }

                    else ->
                        {
                            this.setTargetPoint(0)
                            this@GrandpaSunbatheScene.navigation.getPoint(52).getPosition()
                                .subtract(this@GrandpaSunbatheScene.navigation.getPoint(this.getTargetPoint()).getPosition())
                                .scale(t)
                        }
                }
            this.setStartOffset(offset)
        }

        /**
         * The enclosing scene acts as host.
         */
        override fun getHost(): ScreenHost = this@GrandpaSunbatheScene
    }

    override fun onEvent(event: Any?) {
        // The cast throws if the event is not an EventBus.Event.
        onWeatherEvent(event as EventBus.Event)
    }
}

/** The sunbathing skins: the naked variants. */
internal fun GrandpaBaseAction.Companion.skinNames(): Array<String> = nakedVariantNames
