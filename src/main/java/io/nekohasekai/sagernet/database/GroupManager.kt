/*
 * Each change is first written through groupDao or proxyDao and only then announced. Listeners are
 * awaited one after another in registration order, so every method here must be called from a
 * coroutine.
 */
package io.nekohasekai.sagernet.database

/** Writes groups and tells the listeners (the node list pages) of each change. */
object GroupManager {

    interface Listener {
        suspend fun groupAdd(group: ProxyGroup)
        suspend fun groupUpdated(group: ProxyGroup)
        suspend fun groupRemoved(groupId: Long)

        /** The group's profiles changed. */
        suspend fun groupUpdated(groupId: Long)
    }

    private val listeners = Listeners<Listener>()

    fun addListener(listener: Listener) = listeners.add(listener)

    fun removeListener(listener: Listener) = listeners.remove(listener)

    private suspend fun each(event: suspend Listener.() -> Unit) = listeners.each(event)

    suspend fun createGroup(group: ProxyGroup): ProxyGroup {
        // The new id is set before listeners run, so they see the stored id.
        group.id = SagerDatabase.groupDao.createGroup(group)
        each { groupAdd(group) }
        return group
    }

    suspend fun updateGroup(group: ProxyGroup) {
        SagerDatabase.groupDao.updateGroup(group)
        each { groupUpdated(group) }
    }

    /** Removes every profile of the group. */
    suspend fun clearGroup(groupId: Long) {
        SagerDatabase.proxyDao.deleteByGroup(groupId)
        // Uses the groupUpdated(Long) overload, which signals a change to the group's profiles
        // rather than to the group row.
        each { groupUpdated(groupId) }
    }
}
