// Stand-in for the engine library's task group (rs.core.task.TaskGroup): starts its tasks and
// finishes once every one of them has finished (at once when it has none).
package rs.core.task

class TaskGroup : Task() {
    private val tasks = ArrayList<Task>()

    fun add(task: Task) {
        tasks.add(task)
    }

    /** A task may finish inside its own start, so the group checks again after starting them all. */
    override fun doStart() {
        for (task in tasks.toList()) {
            if (task.isFinished) continue
            task.onFinishSignal.add { finishIfDone() }
            task.start()
        }
        finishIfDone()
    }

    private fun finishIfDone() {
        if (tasks.all { it.isFinished }) finish(tasks.all { it.isSuccess })
    }
}
