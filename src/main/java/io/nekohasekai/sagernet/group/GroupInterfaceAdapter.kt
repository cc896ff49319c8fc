/*
 * Turns subscription update events into short toasts shown on the main thread. It also keeps a
 * thread-shared set of group ids whose updates must stay quiet. The on* methods do not check that
 * set themselves; GroupUpdater calls isSilent before calling them.
 */
package io.nekohasekai.sagernet.group

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import java.util.Collections

/** Shows a subscription update's progress and result, unless the group is silent. */
object GroupInterfaceAdapter {

    /**
     * A set, not a counter: two beginSilent calls for one group are undone by a single endSilent.
     */
    private val silent: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /** Until [endSilent], updates of the group show nothing to the user. */
    fun beginSilent(groupId: Long) {
        silent.add(groupId)
    }

    fun endSilent(groupId: Long) {
        silent.remove(groupId)
    }

    fun isSilent(groupId: Long) = groupId in silent

    fun onUpdating(group: ProxyGroup) = toast(app.getString(R.string.group_updating, group.displayName()))

    fun onUpdated(group: ProxyGroup, nodes: Int) = toast(app.getString(R.string.group_updated, group.displayName(), nodes))

    fun onFailed(group: ProxyGroup, e: Exception) = toast(app.getString(R.string.group_update_failed, group.displayName(), e.readableMessage))

    private fun toast(text: String) {
        // Dispatchers.Main.immediate shows the toast at once when already on the main thread,
        // otherwise it is dispatched there, so callers on any thread may use it.
        runOnMainDispatcher { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }
}
