// Stand-in for CameraX's SequentialExecutor (androidx.camera:camera-core, not served): runs tasks one
// at a time, in order, on a delegate executor.
package androidx.camera.core.impl.utils.executor

import java.util.ArrayDeque
import java.util.concurrent.Executor

class SequentialExecutor(private val delegate: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    override fun execute(task: Runnable) {
        synchronized(queue) {
            queue.add(task)
            if (running) return
            running = true
        }
        delegate.execute {
            while (true) {
                val next = synchronized(queue) { queue.poll() ?: run { running = false; null } } ?: break
                next.run()
            }
        }
    }
}
