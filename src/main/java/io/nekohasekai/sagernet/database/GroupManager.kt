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

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private suspend fun each(event: suspend Listener.() -> Unit) {
        for (listener in synchronized(listeners) { listeners.toList() }) listener.event()
    }

    suspend fun createGroup(group: ProxyGroup): ProxyGroup {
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
        each { groupUpdated(groupId) }
    }

    suspend fun deleteGroup(groupId: Long) {
        SagerDatabase.proxyDao.deleteByGroup(groupId)
        SagerDatabase.groupDao.deleteById(groupId)
        each { groupRemoved(groupId) }
    }
}
