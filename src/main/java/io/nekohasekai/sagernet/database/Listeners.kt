/*
 * Keeps the list under its own lock. each takes a copy under that lock and calls the listeners
 * after releasing it, so no suspension happens while the lock is held, and a listener can add or
 * remove listeners without disturbing the loop.
 */
package io.nekohasekai.sagernet.database

/** The registered listeners of a manager; events go to a snapshot, so a listener may unregister itself. */
internal class Listeners<L> {
    private val listeners = ArrayList<L>()

    fun add(listener: L) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun remove(listener: L) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    suspend fun each(event: suspend L.() -> Unit) {
        for (listener in synchronized(listeners) { listeners.toList() }) listener.event()
    }
}
