/*
 * Profile writes go through proxyDao and are then announced to listeners in registration order,
 * each one awaited. Rule writes and getProfile go straight to the database without notifications.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.aidl.TrafficData

/** Reads and writes profiles and rules; tells the listeners of each profile change. */
object ProfileManager {

    interface Listener {
        suspend fun onAdd(profile: ProxyEntity)
        suspend fun onUpdated(data: TrafficData)

        /** [noTraffic]: the change carries no traffic counts, so shown ones stay. */
        suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean)
        suspend fun onRemoved(groupId: Long, profileId: Long)
    }

    private val listeners = Listeners<Listener>()

    fun addListener(listener: Listener) = listeners.add(listener)

    fun removeListener(listener: Listener) = listeners.remove(listener)

    private suspend fun each(event: suspend Listener.() -> Unit) = listeners.each(event)

    fun getProfile(id: Long): ProxyEntity? = SagerDatabase.proxyDao.getById(id)

    suspend fun createProfile(profile: ProxyEntity): ProxyEntity {
        // The id is assigned before onAdd, so listeners get the stored row.
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        each { onAdd(profile) }
        return profile
    }

    suspend fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(profile)
        // Passes noTraffic as true because this write carries no traffic counts.
        each { onUpdated(profile, true) }
    }

    /**
     * Returns the same object with the new id filled in.
     */
    fun createRule(rule: RuleEntity): RuleEntity {
        rule.id = SagerDatabase.rulesDao.createRule(rule)
        return rule
    }

    fun updateRule(rule: RuleEntity) = SagerDatabase.rulesDao.updateRule(rule)
}
