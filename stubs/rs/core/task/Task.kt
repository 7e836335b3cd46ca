// Stand-in for the engine library's task (rs.core.task.Task): a unit of work that is started,
// may be cancelled, and finishes once, telling its signal and its callback.
package rs.core.task

import rs.core.event.Signal

abstract class Task {
    var isCancelled = false
        private set
    var isFinished = false
        private set
    var isSuccess = false
        private set

    val onFinishSignal = Signal<Task>()

    /** Runs once when the task finishes. */
    var onFinishCallbackFun: (() -> Unit)? = null

    fun start() {
        doStart()
    }

    fun cancel() {
        if (isFinished || isCancelled) return
        isCancelled = true
        doCancel()
        finish(false)
    }

    /** Starts the work; the task may finish inside this call. */
    protected abstract fun doStart()

    protected open fun doCancel() {
    }

    protected fun finish(success: Boolean) {
        if (isFinished) return
        isFinished = true
        isSuccess = success && !isCancelled
        onFinishSignal.dispatch(this)
        val callback = onFinishCallbackFun
        onFinishCallbackFun = null
        callback?.invoke()
    }
}
