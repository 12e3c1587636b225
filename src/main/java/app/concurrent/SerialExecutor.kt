package app.concurrent

import app.webview.WebViewTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

// Runs the commands given to it one at a time, in order, on the executor it wraps
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(WebViewTask(this, 0, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
