package arena

import landscape.LandscapeView
import navigation.Navigation
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import walk.WalkSettings
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * The arena of a landscape: the layer its actors live in, and their life. The landscape drives it:
 * [init] (binds the landscape, makes the layer, [doInit]), [load] (the scripts' loads,
 * [createScripts]), [attach] once they have finished (the layer goes on stage, [doAfterAttach]),
 * play changes and typed commands while attached, [detach] ([doDetach]) and [dispose] ([doDispose]).
 */
abstract class LandscapeBase {
    /**
     * Null until init binds a landscape; init throws if one is already bound.
     */
    private var boundLandscape: Landscape? = null

    /**
     * Throws IllegalStateException before init, and so do arenaContext, renderer, stage and info,
     * which all read it.
     */
    val landscape: Landscape
        get() = checkNotNull(boundLandscape) { "The arena has no landscape yet" }

    /** The view the landscape is shown in; actors are made with it. */
    val arenaContext: LandscapeView
        get() = landscape.view

    val renderer: Renderer
        get() = landscape.renderer

    /**
     * The JVM name keeps this getter from clashing with getStage() below, which would otherwise
     * share its signature.
     */
    @get:JvmName("stageValue")
    val stage: Stage
        get() = arenaContext.stage

    fun getStage(): Stage = stage

    val info: LandscapeInfo
        get() = landscape.info

    var name: String? = null

    /** The layer made by [createLayer]. */
    lateinit var rootLayer: Container
        private set

    var isAttached = false
        private set

    var disposed = false
        private set

    val isDisposed: Boolean
        get() = disposed

    private var playing = true
    private var loadAsync = false

    /** Whether the scripts' loads are awaited before [attach] (else they finish inside [load]). */
    val isLoadAsync: Boolean
        get() = loadAsync

    protected abstract fun createLayer(): DisplayObject

    /** Starts the loads the arena needs before it is attached; the task finishes when they have. */
    protected abstract fun createScripts(): Task

    abstract fun getWalkSettings(): WalkSettings

    abstract fun getPathNetwork(): Navigation

    fun init(landscape: Landscape) {
        check(boundLandscape == null) { "The arena is already initialized" }
        boundLandscape = landscape
        // createLayer must return a Container, or this cast throws. The layer is set before doInit
        // so overrides can use it.
        rootLayer = createLayer() as Container
        doInit()
    }

    fun load(): Task = createScripts()

    /**
     * A second attach throws. The flag is set before doAfterAttach, so the hook sees the arena as
     * attached.
     */
    fun attach() {
        check(!isAttached) { "The arena is already attached" }
        stage.addChild(rootLayer)
        isAttached = true
        doAfterAttach()
    }

    /**
     * Does nothing when not attached. doDetach runs while the layer is still on stage.
     */
    fun detach() {
        if (!isAttached) return
        doDetach()
        rootLayer.parent?.removeChild(rootLayer)
        isAttached = false
    }

    /**
     * Needs init to have run, since doDispose reads the lateinit rootLayer. A dispose that comes
     * without detach still takes the layer off stage first.
     */
    fun dispose() {
        detach()
        doDispose()
    }

    fun isPlaying(): Boolean = playing

    /**
     * The hook only fires on a real change. It gets the paused state, the inverse of playing.
     */
    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        doPlayChange(!value)
    }

    fun setLoadAsync(value: Boolean) {
        loadAsync = value
    }

    protected open fun doInit() {
    }

    protected open fun doAfterAttach() {
    }

    protected open fun doDetach() {
    }

    /** Releases the layer; overrides call super. */
    protected open fun doDispose() {
        rootLayer.dispose()
        // Set only after the layer is released, so an override that calls super sees it false
        // before that call.
        disposed = true
    }

    protected open fun doPlayChange(paused: Boolean) {
    }

    /** Handles a typed command; false when it is not handled. */
    open fun handleCommand(command: String?): Boolean = false

    /** The landscape's info changed. */
    open fun onLandscapeInfo(delta: LandscapeInfoDelta) {
    }
}
