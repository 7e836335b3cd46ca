package app.cats

import dog.GrandpaDogActor
import script.ScreenHost
import spine.actor.SpineActor
import village.ScriptSpineActor

/**
 * Pairs two scripts so that each one's AI is replaced by thinkingA or thinkingB until finish hands
 * control back.
 */
abstract class DualScriptBehavior {
    enum class StartMode {
        BOTH,
        A,
        B,
        NONE
    }

    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null
    lateinit var scriptA: ScriptSpineActor
    lateinit var scriptB: ScriptSpineActor
    private var finished = false
    var isFinished: Boolean
        get() = finished
        private set(value) {
            finished = value
        }
    private var startMode: StartMode = StartMode.BOTH
    var allowFinish: Boolean = true

    /**
     * Scripts are read from the actors' current scripts at start, so this form must call start
     * before scriptA or scriptB is touched.
     */
    constructor(actorA: SpineActor, actorB: SpineActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    /**
     * Uses the given scripts directly; startNow picks which command queues start restarts.
     */
    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        startMode = startNow
    }

    private fun finishIfReadyA(event: ScreenHost.Event) {
        if (isFinished) return

        // When allowFinish is false, A ending finishes the pair only once B has stopped running.
        if (allowFinish || !scriptB.isRunning) {
            finish()
        }
    }

    private fun finishIfReadyB(event: ScreenHost.Event) {
        if (isFinished) return

        if (allowFinish || !scriptA.isRunning) {
            finish()
        }
    }

    protected open fun onFinish() {}

    /** Same moment as onFinish, under the name some scenes use. */
    protected open fun onEnd() {}

    /**
     * Runs at most once; a second call fails the check, which is why the finish handlers test
     * isFinished first.
     */
    open fun finish() {
        check(!isFinished)
        isFinished = true
        scriptA.onFinishSignal.remove(::finishIfReadyA)
        scriptB.onFinishSignal.remove(::finishIfReadyB)
        scriptA.spineActor.setPseudoZ(Float.NaN)
        scriptB.spineActor.setPseudoZ(Float.NaN)
        if (scriptA.spineActor.hasParentActor) {
            scriptA.spineActor.removeFromParentSlot()
        }
        if (scriptB.spineActor.hasParentActor) {
            scriptB.spineActor.removeFromParentSlot()
        }

        // onFinish runs after the actors are detached but before the AIs are returned, so
        // subclasses still see the paired state.
        onFinish()
        onEnd()

        // The reset and restart happen only if this behaviour's AI was still injected into A, so
        // the script resumes its own logic with an empty queue.
        if (this.scriptA.tryExtractAi(this::thinkingA)) {
            this.scriptA.listeners.remove(this.scriptB)
            this.scriptA.commandQueue.reset()
            if (this.scriptA.isRunning) {
                this.scriptA.commandQueue.start()
            }
        }

        if (this.scriptB.tryExtractAi(this::thinkingB)) {
            this.scriptB.listeners.remove(this.scriptA)
            this.scriptB.commandQueue.reset()
            if (this.scriptB.isRunning) {
                this.scriptB.commandQueue.start()
            }
        }
    }

    /**
     * Link order matters: listeners are cleared and cross-linked before the AIs are injected, so
     * the first think already sees the partner.
     */
    fun start() {
        val actorA = actorA
        val actorB = actorB
        if (actorA != null && actorB != null) {
            this.scriptA = bodyScript(actorA.script as ScriptSpineActor)
            this.scriptB = bodyScript(actorB.script as ScriptSpineActor)
        }

        // Clearing removes any links left by an earlier pairing on the same scripts.
        this.scriptA.listeners.clear()
        this.scriptB.listeners.clear()
        this.scriptA.listeners.add(this.scriptB)
        this.scriptB.listeners.add(this.scriptA)

        onStart()
        onSetup()

        this.scriptA.injectAi(this::thinkingA)
        this.scriptB.injectAi(this::thinkingB)

        scriptA.onFinishSignal.add(::finishIfReadyA)
        scriptB.onFinishSignal.add(::finishIfReadyB)

        // NONE leaves both queues untouched; the scripts think only when something else starts
        // them.
        when (startMode) {
            StartMode.BOTH -> {
                this.scriptA.commandQueue.reset()
                this.scriptB.commandQueue.reset()
                this.scriptA.commandQueue.start()
                this.scriptB.commandQueue.start()
            }
            StartMode.A -> {
                this.scriptA.commandQueue.reset()
                this.scriptA.commandQueue.start()
            }
            StartMode.B -> {
                this.scriptB.commandQueue.reset()
                this.scriptB.commandQueue.start()
            }
            StartMode.NONE -> {}
        }
    }

    protected open fun onStart() {}

    /** Same moment as onStart, under the name some scenes use. */
    protected open fun onSetup() {}

    /**
     * Side A's think; scenes name it in one of several ways, so it calls each of those names and a
     * scene overrides the one it uses.
     */
    open fun thinkingA(actor: ScriptSpineActor) {
        enter(actor)
        onFirstActorStep(actor)
        onGrandpaStep(actor)
        updateA(actor)
        updateFirstCat(actor)
    }

    /** Side B's think, called under the same names as thinkingA's partners. */
    open fun thinkingB(actor: ScriptSpineActor) {
        resume(actor)
        onSecondActorStep(actor)
        onPartnerStep(actor)
        updateB(actor)
        updateSecondCat(actor)
    }

    open fun enter(s: ScriptSpineActor) {}

    open fun resume(s: ScriptSpineActor) {}

    open fun onFirstActorStep(s: ScriptSpineActor) {}

    open fun onSecondActorStep(s: ScriptSpineActor) {}

    open fun onGrandpaStep(s: ScriptSpineActor) {}

    open fun onPartnerStep(s: ScriptSpineActor) {}

    open fun updateA(s: ScriptSpineActor) {}

    open fun updateB(s: ScriptSpineActor) {}

    open fun updateFirstCat(s: ScriptSpineActor) {}

    open fun updateSecondCat(s: ScriptSpineActor) {}

    /**
     * The script that plays an actor's part: a scene wrapper (or an animal's main script) runs the
     * scene's body under it as a sub-script, and that body, the innermost running one, is driven.
     * The dog's roaming plays a scene it took up itself (GrandpaDogActor.onActivity): what runs
     * under it are its own steps (its walk), which the pair drops.
     */
    private fun bodyScript(script: ScriptSpineActor): ScriptSpineActor {
        var body = script
        while (true) {
            val sub = body.subScript as? ScriptSpineActor
            if (sub == null || sub.finished || (body as? GrandpaDogActor)?.playsScene == true) return body
            body = sub
        }
    }
}
