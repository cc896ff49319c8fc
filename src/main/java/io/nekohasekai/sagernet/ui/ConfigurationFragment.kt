/*
 * Shows the proxy profiles as one swipeable page per group, either as the main node list or as a
 * picker that hands a chosen profile back to the activity (the select flag). GroupPagerAdapter
 * loads the groups from the database and creates a GroupFragment per group. Each GroupFragment's
 * ConfigurationAdapter loads that group's profiles, and ConfigurationHolder draws one row. Both
 * adapters listen to ProfileManager and GroupManager and apply changes on the main thread through
 * view posts. The toolbar refresh updates the current subscription, reloads country tags and
 * TCP-tests the group, while the shared testingProfileIds set makes rows show a "testing" label
 * meanwhile.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceDataStore
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.color.MaterialColors
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.ixdato.client.panel.IpcNodeTags
import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.GroupOrder
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutProfileListBinding
import io.nekohasekai.sagernet.group.GroupInterfaceAdapter
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getColour
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.scrollTo
import io.nekohasekai.sagernet.ktx.snackbar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Elapsed-realtime stamp of the last accepted refresh, where 0 means none. It is top-level, so the
 * 30 s throttle also holds across new instances of the fragment.
 */
private var lastRefreshAt = 0L
/**
 * Elapsed-realtime stamp of the last node-tag fetch started from onViewCreated, throttled in the
 * same way.
 */
private var lastTagsFetchAt = 0L

/**
 * Ids of profiles being TCP-tested right now. ConfigurationHolder.bind reads this to show the
 * "testing" label in place of the stored status, so it is shared across every list page. The set
 * is concurrent: the test workers remove ids on background threads while rows bind on the main one.
 */
internal val testingProfileIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

/**
 * In picker mode (select = true) the toolbar shows titleRes and a close icon, and no refresh menu
 * or auto-select row is added. selectedItem, when given, takes the place of
 * DataStore.selectedProxy as the profile to jump to.
 */
class ConfigurationFragment @JvmOverloads constructor(
    val select: Boolean = false, val selectedItem: ProxyEntity? = null, val titleRes: Int = 0
) : ToolbarFragment(R.layout.layout_group_list), Toolbar.OnMenuItemClickListener,
    OnPreferenceDataStoreChangeListener {

    // Tapping a row in picker mode casts the hosting activity to this interface, so that activity
    // must implement it.
    interface SelectCallback {
        fun returnProfile(profileId: Long)
    }

    lateinit var groupPager: ViewPager2
    lateinit var tabLayout: TabLayout
    lateinit var adapter: GroupPagerAdapter

    // Stays null in picker mode, which makes bindAutoSelectRow a no-op there.
    private var autoSelectRow: View? = null

    // Draws the auto-select card from IpcUiStore.autoSelect: check icon shown, selected tint and
    // primary title colour when on, and plain styling when off. It is called again whenever the
    // selected profile key changes.
    private fun bindAutoSelectRow() {
        val row = autoSelectRow ?: return
        val auto = IpcUiStore.INSTANCE.autoSelect
        row.findViewById<View>(R.id.ipc_auto_check).visibility = if (auto) View.VISIBLE else View.GONE
        row.findViewById<View>(R.id.ipc_auto_card).backgroundTintList = if (auto) {
            ColorStateList.valueOf(row.context.getColor(R.color.ipc_selected_bg))
        } else {
            null
        }
        row.findViewById<TextView>(R.id.ipc_auto_title).setTextColor(
            if (auto) MaterialColors.getColor(row, R.attr.colorPrimary) else row.context.getColor(R.color.ipc_text_primary),
        )
    }

    // Only ever turns auto-select on; nothing in this class sets it back to false.
    fun autoSelectClick(v: View) {
        IpcUiStore.INSTANCE.autoSelect = true
        bindAutoSelectRow()
    }

    fun closeClick(v: View) { requireActivity().finish() }

    // Scrolls the current group page toward the selected profile, or back to the top. For example,
    // with the target at index 40 and rows 0–10 visible, it smooth-scrolls to 40. If 40 is already
    // on screen, it goes to the top instead, so a second tap toggles back. If the profile isn't in
    // this group (index -1), it goes to the top.
    fun toolbarClick(v: View) {
        getCurrentGroupFragment()?.apply {
            val targetId = this@ConfigurationFragment.selectedItem?.id ?: DataStore.selectedProxy
            val scrollTo = adapter!!.configurationIdList.indexOf(targetId)
            if (scrollTo == -1) {
                configurationListView.scrollTo(0)
            } else {
                val first = layoutManager.findFirstVisibleItemPosition()
                val last = layoutManager.findLastVisibleItemPosition()
                if (first <= scrollTo && scrollTo <= last) {
                    configurationListView.scrollTo(0)
                } else {
                    configurationListView.scrollTo(scrollTo, true)
                }
            }
        }
    }

    // Throttles manual refreshes to one per 30 s. The wait is rounded up to whole seconds: 12,300
    // ms after the last refresh gives (30,000 − 12,300 + 999) / 1000 = 18.
    private fun refreshSubscription() {
        val now = SystemClock.elapsedRealtime()
        if (lastRefreshAt != 0L && now - lastRefreshAt < 30_000) {
            val remain = (30_000 - (now - lastRefreshAt) + 999) / 1000
            snackbar(getString(R.string.ipc_refresh_wait, remain)).show()
            return
        }
        // The stamp is taken before the work starts, so a second tap during a long update is
        // throttled too.
        lastRefreshAt = now
        // The refresh item stays disabled until the finally block re-enables it on the main
        // thread.
        toolbar.menu.findItem(R.id.action_refresh)?.isEnabled = false
        runOnDefaultDispatcher {
            var reallyUpdated = false
            var refused = false
            try {
                val group = DataStore.currentGroup()
                // Only subscription groups are fetched. For any other group, refused stays false,
                // so tags and TCP tests still run and the snackbar reports "latest".
                if (group.type == GroupType.SUBSCRIPTION) {
                    // Wraps the update in beginSilent/endSilent for this group id. The finally
                    // makes sure endSilent runs even when the update throws.
                    GroupInterfaceAdapter.beginSilent(group.id)
                    try {
                        // A false return or an exception both count as refused. That skips the tag
                        // refresh and the ping, and hides the snackbar.
                        refused = try {
                            !GroupUpdater.executeUpdate(group, true)
                        } catch (e: Exception) {
                            Logs.w(e)
                            true
                        }
                    } finally {
                        GroupInterfaceAdapter.endSilent(group.id)
                    }
                    reallyUpdated = !refused
                }
                if (!refused) {
                    // Tags are refreshed before the TCP test, and profiles are reloaded only when
                    // refresh() reports true, so flags update without an extra reload.
                    if (IpcNodeTags.INSTANCE.refresh()) {
                        onMainDispatcher { getCurrentGroupFragment()?.adapter?.reloadProfiles() }
                    }
                    tcpTestGroup(group.id)
                }
            } finally {
                // A failed or skipped update allows an immediate retry.
                if (refused) lastRefreshAt = 0
                onMainDispatcher {
                    toolbar.menu.findItem(R.id.action_refresh)?.isEnabled = true
                    if (!refused) {
                        snackbar(
                            if (reallyUpdated) R.string.refresh_success else R.string.ipc_refresh_latest,
                        ).show()
                    }
                }
            }
        }
    }

    // Marks every TCP-testable profile of the group as testing and redraws the list so the rows
    // show the label. It then waits in coroutineScope, which doesn't return until every child
    // coroutine launched in it has finished.
    private suspend fun tcpTestGroup(groupId: Long) {
        val profiles = SagerDatabase.proxyDao.getByGroup(groupId)
            .filter { it.requireBean().canTCPing() }
        // A group with no testable profiles marks nothing and skips the redraw.
        if (profiles.isEmpty()) return
        testingProfileIds.addAll(profiles.map { it.id })
        onMainDispatcher { refreshCurrentGroupAdapter() }
        try {
            coroutineScope { startTcpTestWorkers(this, profiles) }
        } finally {
            // Runs in finally, so the ids are cleared even if a worker fails or the coroutine is
            // cancelled; otherwise the rows would keep showing "testing".
            testingProfileIds.removeAll(profiles.map { it.id }.toSet())
        }
    }

    // FragmentStateAdapter tags each page fragment "f" plus its item id, and GroupPagerAdapter
    // uses the group id as item id. So this finds the page for DataStore.selectedGroup, or gives
    // null when that page hasn't been created. A failed cast is logged and also gives null.
    fun getCurrentGroupFragment(): GroupFragment? {
        return try {
            childFragmentManager.findFragmentByTag("f" + DataStore.selectedGroup) as GroupFragment?
        } catch (e: Exception) {
            Logs.e(e)
            null
        }
    }

    @SuppressLint("DetachAndAttachSameFragment")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore, the fragment is detached and attached again, which makes the fragment
        // manager rebuild its view.
        if (savedInstanceState != null) {
            parentFragmentManager.beginTransaction().detach(this).attach(this).commit()
        }
    }

    override fun onDestroy() {
        DataStore.profileCacheStore.unregisterChangeListener(this)
        DataStore.configurationStore.unregisterChangeListener(this)
        // The pager adapter is created only in onViewCreated, so it may be missing if the view
        // never got that far.
        if (::adapter.isInitialized) {
            GroupManager.removeListener(adapter)
            ProfileManager.removeListener(adapter)
        }
        super.onDestroy()
    }

    // Moves focus into the current page's list before handling a key, so keys reach its rows. This
    // waits until the list exists (listReady).
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        getCurrentGroupFragment()?.apply {
            if (listReady) {
                if (!configurationListView.hasFocus()) configurationListView.requestFocus()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> refreshSubscription()
        }
        // Returns true for every item, so the click is treated as handled even for ids not listed
        // here.
        return true
    }

    // A selected-profile change only needs the auto-select row redrawn. Every other key goes to
    // onPreferenceChanged. Both run on the main thread because they touch views.
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        if (key == Key.PROFILE_ID) {
            runOnMainDispatcher { bindAutoSelectRow() }
            return
        }
        runOnMainDispatcher { onPreferenceChanged(key) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!select) {
            toolbar.setTitle(R.string.ipc_node_list)
            toolbar.inflateMenu(R.menu.add_profile_menu)
            toolbar.setOnMenuItemClickListener(this)

            // The auto-select row is inflated into the root and inserted at child index 1, so it
            // sits above the pager in the same vertical root.
            val root = view as ViewGroup
            val autoRow = layoutInflater.inflate(R.layout.ipc_row_auto_select, root, false)
            root.addView(autoRow, 1)
            autoRow.findViewById<View>(R.id.ipc_auto_card).setOnClickListener(ConfigurationClickListener(this, 0))
            autoSelectRow = autoRow
            bindAutoSelectRow()

            // Only the main list listens to the configuration store, and onDestroy unregisters it.
            DataStore.configurationStore.registerChangeListener(this)

            // Country flags via the panel's node tags (at most once per 30s).
            val now = SystemClock.elapsedRealtime()
            // An elapsed-realtime stamp of 0 at process start means the first visit always fetches
            // once enough uptime has passed. Later recreations within 30 s reuse the tags already
            // loaded.
            if (now - lastTagsFetchAt >= 30_000) {
                lastTagsFetchAt = now
                runOnDefaultDispatcher {
                    if (IpcNodeTags.INSTANCE.refresh()) {
                        onMainDispatcher { getCurrentGroupFragment()?.adapter?.reloadProfiles() }
                    }
                }
            }
        } else {
            toolbar.setTitle(titleRes)
            toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
            toolbar.setNavigationOnClickListener(ConfigurationClickListener(this, 1))
        }
        groupPager = view.findViewById(R.id.group_pager)
        tabLayout = view.findViewById(R.id.group_tab)

        // The adapter registers as a profile and group listener straight away. Its init block also
        // starts the first reload(first = true).
        adapter = GroupPagerAdapter()
        ProfileManager.addListener(adapter)
        GroupManager.addListener(adapter)

        groupPager.adapter = adapter
        // Keeps up to two pages on each side alive, so neighbouring group lists keep their rows
        // and listeners while the user swipes.
        groupPager.offscreenPageLimit = 2
        TabLayoutMediator(tabLayout, groupPager) { tab, position ->
            if (adapter.groupList.size > position) {
                tab.text = adapter.groupList[position].displayName()
            }
            // Long presses on tabs are consumed and do nothing.
            tab.view.setOnLongClickListener {
                return@setOnLongClickListener true
            }
        }.attach()
        toolbar.setOnClickListener(ConfigurationClickListener(this, 2))

        // This listener is unregistered in onDestroy, along with the adapter listeners.
        DataStore.profileCacheStore.registerChangeListener(this)
    }

    // Stores the group id of the page being scrolled as DataStore.selectedGroup, which
    // getCurrentGroupFragment and later reloads then use. reload takes this callback off while it
    // changes pages programmatically.
    val updateSelectedCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int, positionOffset: Float, positionOffsetPixels: Int
        ) {
            if (adapter.groupList.size > position) {
                DataStore.selectedGroup = adapter.groupList[position].id
            }
        }
    }

    // Uses group ids as stable item ids, so page fragments keep their identity when groups are
    // added, removed or reordered.
    inner class GroupPagerAdapter : FragmentStateAdapter(this@ConfigurationFragment),
        ProfileManager.Listener, GroupManager.Listener {

        /**
         * Index of the page that should scroll to the selected profile. createFragment reads it
         * only when a page is first created.
         */
        var selectedGroupIndex = 0
        var groupList = ArrayList<ProxyGroup>()
        var groupFragments = HashMap<Long, GroupFragment>()

        /**
         * Creates a fresh GroupFragment bound to the group at this position, and marks it selected
         * if it is the chosen page. The selected flag is what lets its reloadProfiles scroll to
         * the selected profile.
         */
        override fun createFragment(position: Int): Fragment {
            val fragment = GroupFragment()
            fragment.proxyGroup = groupList[position]
            groupFragments[fragment.proxyGroup.id] = fragment
            if (position == selectedGroupIndex) {
                fragment.selected = true
            }
            return fragment
        }

        override fun getItemCount(): Int {
            return groupList.size
        }

        override fun getItemId(position: Int): Long {
            return groupList[position].id
        }

        /**
         * Needed alongside getItemId when item ids aren't plain positions, so the pager can tell
         * which saved fragments still match a group.
         */
        override fun containsItem(itemId: Long): Boolean {
            return groupList.any { it.id == itemId }
        }

        /**
         * All list and tab changes run in a tabLayout post, on the main thread, so groupList and
         * the pager notifications stay in step. The new group is appended as the last tab and
         * selected.
         */
        override suspend fun groupAdd(group: ProxyGroup) {
            tabLayout.post {
                groupList.add(group)
                // Tabs are shown once any group other than the ungrouped one exists.
                if (groupList.any { !it.ungrouped }) {
                    tabLayout.post {
                        tabLayout.visibility = View.VISIBLE
                    }
                }
                notifyItemInserted(groupList.size - 1)
                val tab = tabLayout.getTabAt(groupList.size - 1)
                tab?.select()
            }
        }

        override suspend fun groupRemoved(groupId: Long) {
            // The index is found when the event arrives, then removed in the post.
            val index = groupList.indexOfFirst { it.id == groupId }
            if (index == -1) return
            tabLayout.post {
                groupList.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        override suspend fun groupUpdated(group: ProxyGroup) {
            val index = groupList.indexOfFirst { it.id == group.id }
            if (index == -1) return
            tabLayout.post {
                tabLayout.getTabAt(index)?.apply {
                    text = group.displayName()
                }
            }
        }

        override suspend fun groupUpdated(groupId: Long) {
        }

        /**
         * A profile for a group this adapter doesn't know means a new group appeared. That group
         * becomes selected and the whole group list is reloaded.
         */
        override suspend fun onAdd(profile: ProxyEntity) {
            if (groupList.find { it.id == profile.groupId } == null) {
                DataStore.selectedGroup = profile.groupId
                reload()
            }
        }

        /**
         * Reloads only when the ungrouped group becomes empty after a removal; other groups just
         * lose a row in their own page.
         */
        override suspend fun onRemoved(groupId: Long, profileId: Long) {
            val group = groupList.find { it.id == groupId } ?: return
            if (group.ungrouped) {
                if (SagerDatabase.proxyDao.countByGroup(groupId) == 0L) {
                    reload()
                }
            }
        }

        override suspend fun onUpdated(data: TrafficData) {
        }

        override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) {
        }

        init {
            reload(first = true)
        }

        /**
         * The page-change callback is unregistered first, so programmatic page moves during reload
         * don't overwrite DataStore.selectedGroup. The main-mode branch registers it again after
         * setCurrentItem.
         */
        fun reload(first: Boolean = false) {
            if (!select) groupPager.unregisterOnPageChangeCallback(updateSelectedCallback)
            runOnDefaultDispatcher {
                val selectedProxy = DataStore.selectedProxy
                val selectedGroup = DataStore.selectedGroup

                var groups = SagerDatabase.groupDao.allGroups()
                // An empty database gets one ungrouped group, so groups[0] below always exists.
                if (groups.isEmpty()) {
                    SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
                    groups = SagerDatabase.groupDao.allGroups()
                }

                groupList = ArrayList(groups)

                // In picker mode, the page is the group that holds the target profile. If the
                // profile isn't cached, the stored selected group is used. For example, target
                // profile 7 in group 3 picks the index of group 3, even if group 5 was selected
                // before.
                if (select) {
                    val targetId = selectedItem?.id ?: selectedProxy

                    val index = groupList.indexOfFirst {
                        val cacheGroup = ProfileManager.getProfile(targetId)?.groupId ?: -1L
                        var groupId = selectedGroup
                        if (cacheGroup != -1L) groupId = cacheGroup
                        it.id == groupId
                    }
                    selectedGroupIndex = index
                    // getOrElse falls back to the first group when no group matches (index -1).
                    DataStore.selectedGroup = groups.getOrElse(index) { groups[0] }.id

                    onMainDispatcher {
                        runCatching {
                            // The first group's page may already exist with stale rows, so it
                            // reloads its profiles.
                            val fragment = childFragmentManager.findFragmentByTag("f" + groups[0].id)
                            if (fragment != null) (fragment as GroupFragment).adapter?.reloadProfiles()
                        }
                    }

                    onMainDispatcher {
                        adapter.notifyDataSetChanged()
                        groupPager.setCurrentItem(index, false)
                    }
                } else {
                    // Only on the first load of the main list does the pager jump to the group
                    // holding the selected profile. Later reloads keep the user's current group.
                    if (first) {
                        val targetId = selectedItem?.id ?: selectedProxy
                        if (targetId > 0) {
                            val cacheGroup = ProfileManager.getProfile(targetId)?.groupId ?: -1L
                            if (cacheGroup != -1L) {
                                DataStore.selectedGroup = cacheGroup
                            }
                        }
                    }

                    onMainDispatcher {
                        adapter.notifyDataSetChanged()
                        // Tabs are shown only when there is more than one group; a single group
                        // needs no tab strip.
                        if (groups.size > 1) {
                            tabLayout.visibility = View.VISIBLE
                        }
                        // A selected group that no longer exists falls back to page 0, and that
                        // group's id is written back to DataStore.
                        var index = groupList.indexOfFirst { it.id == DataStore.selectedGroup }
                        if (index == -1) index = 0
                        selectedGroupIndex = index
                        DataStore.selectedGroup = groups.getOrElse(index) { groups[0] }.id
                        groupPager.setCurrentItem(index, false)
                        groupPager.registerOnPageChangeCallback(updateSelectedCallback)
                    }
                }
            }
        }
    }

    // One page of the pager, listing the profiles of proxyGroup. The pager adapter sets proxyGroup
    // before the fragment is attached. After a process restore, it comes back from the saved
    // "proxyGroup" parcelable.
    class GroupFragment : Fragment() {

        var adapter: ConfigurationAdapter? = null
        lateinit var configurationListView: RecyclerView
        /**
         * False until onViewCreated has run with a group, which is when the RecyclerView is set
         * up.
         */
        val listReady get() = ::configurationListView.isInitialized
        lateinit var layoutManager: LinearLayoutManager
        lateinit var proxyGroup: ProxyGroup
        var selected = false
        /**
         * Serialises the reads and writes of profile.stats that onUpdated does in background
         * coroutines.
         */
        val profileAccess = Mutex()
        val reloadAccess = Mutex()
        val select by lazy { GroupFragmentSupplier(this, 0)() as Boolean }
        val selectedItem by lazy { GroupFragmentSupplier(this, 1)() as ProxyEntity? }
        /**
         * Reads the mode from the parent ConfigurationFragment. If the parent is missing or of
         * another type, the error is logged and false is returned.
         */
        fun parentSelect() = try { (parentFragment as ConfigurationFragment).select } catch (e: Exception) { Logs.e(e); false }
        fun parentSelectedItem() = try { (parentFragment as ConfigurationFragment).selectedItem } catch (e: Exception) { Logs.e(e); null }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
        ): View? {
            return LayoutProfileListBinding.inflate(inflater).root
        }

        /**
         * Removes the row adapter from both managers, so events stop reaching a destroyed page.
         */
        override fun onDestroy() {
            adapter?.apply {
                ProfileManager.removeListener(this)
                GroupManager.removeListener(this)
            }
            super.onDestroy()
        }

        override fun onResume() {
            super.onResume()
            // Rebuilds an empty or never-set-up list on resume. An existing list gets its adapter
            // back and reloads profiles off the main thread. A missing one is set up by running
            // onViewCreated by hand.
            if (!::configurationListView.isInitialized || configurationListView.childCount == 0) {
                if (::configurationListView.isInitialized) {
                    configurationListView.adapter = adapter
                    runOnDefaultDispatcher { adapter?.reloadProfiles() }
                } else {
                    onViewCreated(requireView(), null)
                }
            }
            configurationListView.requestFocus()
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // Saves the group so onViewStateRestored can rebuild the page when the fragment comes
            // back without the pager setting proxyGroup.
            if (::proxyGroup.isInitialized) outState.putParcelable("proxyGroup", proxyGroup)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // When the group isn't known yet, setup waits. onViewStateRestored runs it again once
            // the group is restored.
            if (!::proxyGroup.isInitialized) return
            configurationListView = view.findViewById(R.id.configuration_list)
            // The layout manager is kept in a field because toolbarClick and the traffic updates
            // use it to find visible positions and views.
            layoutManager = FixedLinearLayoutManager(configurationListView)
            configurationListView.layoutManager = layoutManager
            // A new adapter is created on each setup and registered with both managers. onDestroy
            // removes only the latest one.
            adapter = ConfigurationAdapter()
            ProfileManager.addListener(adapter!!)
            GroupManager.addListener(adapter!!)
            configurationListView.adapter = adapter
            configurationListView.setItemViewCacheSize(20)
        }

        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            super.onViewStateRestored(savedInstanceState)
            if (savedInstanceState != null) {
                // This Bundle.getParcelable overload is deprecated on newer Android levels but
                // still returns the stored group.
                val group: ProxyGroup? = savedInstanceState.getParcelable("proxyGroup")
                if (group != null) {
                    proxyGroup = group
                    onViewCreated(requireView(), null)
                }
            }
        }

        /**
         * Rows have stable ids equal to profile ids. configurationIdList holds the display order,
         * and configurationList caches the entities by id.
         */
        inner class ConfigurationAdapter : RecyclerView.Adapter<ConfigurationHolder>(),
            ProfileManager.Listener, GroupManager.Listener {

            init {
                setHasStableIds(true)
            }

            var configurationIdList = mutableListOf<Long>()
            val configurationList = HashMap<Long, ProxyEntity>()
            /**
             * Looks up the id at the position, then the entity. A cache miss loads it from
             * ProfileManager and stores it.
             */
            private fun getItemAt(pos: Int) = getItem(configurationIdList[pos])

            private fun getItem(profileId: Long): ProxyEntity? {
                return configurationList[profileId] ?: ProfileManager.getProfile(profileId)?.also {
                    configurationList[profileId] = it
                }
            }

            override fun getItemCount(): Int {
                return configurationIdList.size
            }

            override fun getItemId(position: Int): Long {
                return configurationIdList[position]
            }

            override fun onCreateViewHolder(
                parent: ViewGroup, viewType: Int
            ) = ConfigurationHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layout_profile, parent, false)
            )

            /**
             * If no entity can be found for the id, the NullPointerException is swallowed and the
             * row keeps its previous content.
             */
            override fun onBindViewHolder(holder: ConfigurationHolder, position: Int) {
                try {
                    holder.bind(getItemAt(position)!!)
                } catch (ignored: NullPointerException) {
                }
            }

            /**
             * New profiles of this group are appended at the end on the main thread. The previous
             * last row is rebound too, since its card changes shape. For example, going from 3 to
             * 4 rows turns row 2 from a bottom card into a middle one.
             */
            override suspend fun onAdd(profile: ProxyEntity) {
                if (profile.groupId != proxyGroup.id) return
                configurationListView.post {
                    val pos = itemCount
                    configurationList[profile.id] = profile
                    configurationIdList.add(profile.id)
                    notifyItemInserted(pos)
                    if (pos > 0) {
                        notifyItemChanged(pos - 1)
                    }
                }
            }

            /**
             * Traffic updates rebind only a row that is currently laid out, keeping the existing
             * entity. Rows off screen are skipped, and any error is logged.
             */
            override suspend fun onUpdated(data: TrafficData) {
                try {
                    val index = configurationIdList.indexOf(data.id)
                    if (index != -1) {
                        val holder =
                            layoutManager.findViewByPosition(index)?.let { configurationListView.getChildViewHolder(it) } as ConfigurationHolder?
                        if (holder != null) {
                            onMainDispatcher {
                                holder.bind(holder.entity, data)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logs.w(e)
                }
            }

            /**
             * Swaps in the new entity and redraws the row. With noTraffic, the old traffic stats
             * are carried over when the profile keeps the same class and address. Otherwise stats
             * are loaded from the database after 100 ms, and dropped if the address no longer
             * matches.
             */
            override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) {
                if (profile.groupId != proxyGroup.id) return
                val index = configurationIdList.indexOf(profile.id)
                if (index < 0) return
                configurationListView.post {
                    val oldProfile = configurationList[profile.id]
                    configurationList[profile.id] = profile
                    notifyItemChanged(index)
                    if (noTraffic && oldProfile != null) {
                        runOnDefaultDispatcher {
                            // The check and the copy happen under profileAccess, so the stats copy
                            // can't interleave with the database path below.
                            if (!profileAccess.withLock {
                                    if (oldProfile::class.java == profile::class.java && oldProfile.requireBean().isSameAddress(
                                            profile.requireBean()
                                        )
                                    ) {
                                        profile.stats = oldProfile.stats
                                        onMainDispatcher {
                                            adapter?.notifyItemChanged(configurationIdList.indexOf(profile.id), profile)
                                        }
                                        true
                                    } else false
                                }) {
                                delay(100)
                                SagerDatabase.statsDao.getTrafficByProfile(profile.id)?.apply {
                                    profileAccess.withLock {
                                        // cross-check
                                        if (!oldProfile.requireBean()
                                                .isSameAddress(profile.requireBean())
                                        ) {
                                            // The address is checked again after the delay, and
                                            // the lookup is abandoned if it differs.
                                            return@runOnDefaultDispatcher
                                        }
                                        profile.stats = this
                                    }
                                    onMainDispatcher {
                                        adapter?.notifyItemChanged(
                                            configurationIdList.indexOf(profile.id), profile
                                        )
                                    }
                                }
                            }

                        }
                    }

                }
            }

            /**
             * Removes the row on the main thread. The first and last rows are then redrawn, since
             * removing an end row changes which cards are top and bottom.
             */
            override suspend fun onRemoved(groupId: Long, profileId: Long) {
                if (groupId != proxyGroup.id) return
                val index = configurationIdList.indexOf(profileId)
                if (index < 0) return
                configurationListView.post {
                    configurationIdList.removeAt(index)
                    configurationList.remove(profileId)
                    notifyItemRemoved(index)
                    if (configurationIdList.isNotEmpty()) {
                        notifyItemChanged(0)
                        notifyItemChanged(configurationIdList.size - 1)
                    }
                }
            }

            override suspend fun groupAdd(group: ProxyGroup) {
            }

            /**
             * A changed group, for example a new sort order, replaces proxyGroup and reloads the
             * list.
             */
            override suspend fun groupUpdated(group: ProxyGroup) {
                if (group.id != proxyGroup.id) return
                proxyGroup = group
                reloadProfiles()
            }

            override suspend fun groupRemoved(groupId: Long) {
            }

            /**
             * The id-only variant reads the group back from the database first. The !! throws if
             * the group is gone.
             */
            override suspend fun groupUpdated(groupId: Long) {
                if (groupId != proxyGroup.id) return
                proxyGroup = SagerDatabase.groupDao.getById(groupId)!!
                reloadProfiles()
            }

            /**
             * Reads from the database, so callers run it off the main thread, as onResume and the
             * managers' suspend callbacks do. The cache is filled at once, while the id list is
             * swapped and redrawn in a post on the main thread.
             */
            @SuppressLint("NotifyDataSetChanged")
            fun reloadProfiles() {
                var profiles =
                    SagerDatabase.proxyDao.getByGroup(proxyGroup.id)
                when (proxyGroup.order) {
                    GroupOrder.BY_NAME -> {
                        profiles = profiles.sortedBy { it.displayName() }
                    }
                    GroupOrder.BY_DELAY -> {
                        // Profiles that tested available (status 1) sort by ping; all others get
                        // Int.MAX_VALUE and go to the end. sortedBy is stable, so ties keep
                        // database order, and any other order setting keeps database order as
                        // well.
                        profiles = profiles.sortedBy { if (it.status == 1) it.ping else Int.MAX_VALUE }
                    }
                }
                configurationList.clear()
                configurationList.putAll(profiles.associateBy { it.id })
                val newProfileIds = profiles.map { it.id }

                // Only the page marked selected scrolls to the selected profile. Other pages, and
                // pages where the profile is absent, scroll to the top when they have rows.
                val selectedIndex = if (selected) {
                    newProfileIds.indexOf(selectedItem?.id ?: DataStore.selectedProxy)
                } else {
                    -1
                }
                configurationListView.post {
                    configurationIdList.clear()
                    configurationIdList.addAll(newProfileIds)
                    notifyDataSetChanged()
                    if (selectedIndex != -1) {
                        configurationListView.scrollTo(selectedIndex, true)
                    } else if (profiles.isNotEmpty()) {
                        configurationListView.scrollTo(0, true)
                    }
                }
            }
        }

        /**
         * One row. bind is called again on every rebind, so each view property is set on each path
         * to clear what a recycled row showed before.
         */
        inner class ConfigurationHolder(val view: View) : RecyclerView.ViewHolder(view) {

            val checkIcon: ImageView = view.findViewById(R.id.ipc_node_check)
            val flagView: TextView = view.findViewById(R.id.ipc_node_flag)
            val profileName: TextView = view.findViewById(R.id.profile_name)
            val profileType: TextView = view.findViewById(R.id.profile_type)
            val profileStatus: TextView = view.findViewById(R.id.profile_status)
            val divider: View = view.findViewById(R.id.ipc_node_divider)

            /**
             * Selected rows get a tinted card, the primary text colour and a visible check icon.
             * Unselected rows use INVISIBLE rather than GONE, so their layout keeps the same
             * width.
             */
            fun applySelectedStyle(selected: Boolean) {
                val ctx = view.context
                view.backgroundTintList = if (selected) {
                    ColorStateList.valueOf(ctx.getColour(R.color.ipc_selected_bg))
                } else {
                    null
                }
                profileName.setTextColor(
                    if (selected) MaterialColors.getColor(view, R.attr.colorPrimary) else ctx.getColour(R.color.ipc_text_primary),
                )
                checkIcon.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            }

            lateinit var entity: ProxyEntity

            fun bind(proxyEntity: ProxyEntity, stats: TrafficData? = null) {
                entity = proxyEntity
                // One rounded card per profile; a single-item list is fully rounded,
                // otherwise top/middle/bottom.
                val pos = bindingAdapterPosition
                val count = adapter?.itemCount ?: 0
                view.setBackgroundResource(
                    when {
                        count <= 1 -> R.drawable.ipc_bg_node_single
                        pos <= 0 -> R.drawable.ipc_bg_node_top
                        pos >= count - 1 -> R.drawable.ipc_bg_node_bottom
                        else -> R.drawable.ipc_bg_node_middle
                    }
                )
                // The divider shows under every row except the last, and never when there is a
                // single row.
                divider.visibility = if (count > 1 && pos < count - 1) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                // In picker mode a tap returns the profile id to the activity. In the main list
                // the tap is handled by onProfileClick on a background coroutine.
                if (select) {
                    view.setOnClickListener {
                        (requireActivity() as SelectCallback).returnProfile(proxyEntity.id)
                    }
                } else {
                    view.setOnClickListener {
                        runOnDefaultDispatcher {
                            onProfileClick(this@GroupFragment, proxyEntity, this@ConfigurationHolder)
                        }
                    }
                }

                profileName.text = proxyEntity.displayName()
                profileType.text = proxyEntity.displayType()

                // Country flag from the panel's node tags.
                val flag = IpcNodeTags.INSTANCE.flagFor(proxyEntity.displayName())
                flagView.text = flag ?: ""
                flagView.visibility = if (flag != null) View.VISIBLE else View.INVISIBLE

                val ctx = view.context
                // The testing label wins over the stored result. Status 1 shows the ping, any
                // other positive status shows timeout, and zero or below shows nothing.
                if (testingProfileIds.contains(proxyEntity.id)) {
                    profileStatus.text = ctx.getString(R.string.ipc_node_testing)
                    profileStatus.setTextColor(ctx.getColour(R.color.ipc_text_secondary))
                } else if (proxyEntity.status == 1) {
                    profileStatus.text = ctx.getString(R.string.available, proxyEntity.ping)
                    profileStatus.setTextColor(ctx.getColour(R.color.ipc_success))
                } else if (proxyEntity.status > 0) {
                    profileStatus.text = ctx.getString(R.string.ipc_node_timeout)
                    profileStatus.setTextColor(ctx.getColour(R.color.ipc_text_secondary))
                } else {
                    profileStatus.text = ""
                    profileStatus.setTextColor(ctx.getColour(R.color.ipc_text_secondary))
                }

                // The selected styling is decided off the main thread for this entity, through
                // markSelectedOnMain, after the rest of the row is drawn.
                runOnDefaultDispatcher {
                    markSelectedOnMain(this@GroupFragment, proxyEntity, this@ConfigurationHolder)
                }
            }
        }
    }
}
