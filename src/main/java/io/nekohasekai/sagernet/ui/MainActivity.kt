/*
 * Shows every page in fragment_holder. The bottom navigation swaps tab pages after clearing the
 * back stack, and displayFragmentWithId pushes other pages on top. The activity binds to the
 * service through SagerConnection and copies its state into vpnState. toggleVpn starts or stops
 * the service, running auto-select first when it is on; autoTesting marks that test.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.KeyEvent
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.ixdato.client.ui.AutoSelect
import com.ixdato.client.ui.HomeFragment
import com.ixdato.client.ui.IpcUiStore
import com.ixdato.client.ui.MyFragment
import com.ixdato.client.ui.store.StoreFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import kotlinx.coroutines.launch

/** The app's one activity: four tabs at the bottom, pages pushed above them, the tunnel's state. */
class MainActivity : AppCompatActivity(), SagerConnection.Callback {

    lateinit var binding: LayoutMainBinding

    /**
     * Idle until the service connection reports its real state.
     */
    val vpnState = MutableLiveData(BaseService.State.Idle)

    /** True while auto-select tests nodes before a connect. */
    val autoTesting = MutableLiveData(false)

    /** True from a route-mode reload until the service reports Connected again. */
    var isModeReloading = false
        private set

    private val connection = SagerConnection(0, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNav.setOnItemSelectedListener { item ->
            val fragment = tabFragment(item.itemId) ?: return@setOnItemSelectedListener false
            // Clears pages pushed by displayFragment, so a tab switch never leaves old pages
            // behind the new tab.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // commitNow applies the swap synchronously; it cannot be combined with addToBackStack,
            // which tab pages do not use.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitNow()
            true
        }
        // Only on a fresh start; after recreation the fragment manager restores the shown page.
        if (savedInstanceState == null) selectTab(R.id.nav_ipc_home)
        connection.connect(this, this)
    }

    /** The page of a bottom tab, or null for a tab whose page is not joined. */
    private fun tabFragment(@IdRes id: Int): Fragment? = when (id) {
        R.id.nav_ipc_home -> HomeFragment()
        R.id.nav_configuration -> ConfigurationFragment()
        R.id.nav_ipc_store -> StoreFragment()
        R.id.nav_ipc_my -> MyFragment()
        else -> null
    }

    fun selectTab(@IdRes id: Int) {
        // Changing the selected item goes through the listener set in onCreate, which builds and
        // shows the tab page.
        binding.bottomNav.selectedItemId = id
    }

    /** Opens the page a navigation id names: a tab, or a page pushed above the current one. */
    fun displayFragmentWithId(@IdRes id: Int) {
        // An id in the bottom menu is handled as a tab; an id neither in the menu nor listed below
        // does nothing.
        if (binding.bottomNav.menu.findItem(id) != null) selectTab(id)
        else when (id) {
            R.id.nav_route -> RouteFragment()
            R.id.nav_settings -> SettingsFragment()
            R.id.nav_logcat -> LogcatFragment()
            else -> null
        }?.let { displayFragment(it) }
    }

    /** Pushes [fragment] above the current page; back returns. */
    fun displayFragment(fragment: Fragment) {
        // Queued commit with a back-stack entry, so the back key pops it and returns to the page
        // beneath.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Stops a running tunnel; otherwise starts one, auto-selecting the node first when that is on. */
    fun toggleVpn() {
        if (vpnState.value?.canStop == true) {
            SagerNet.stopService()
            return
        }
        // Taps during an auto-select test are ignored, so only one start sequence runs at a time.
        if (autoTesting.value == true) return
        if (!IpcUiStore.INSTANCE.autoSelect) {
            SagerNet.startService()
            return
        }
        // Set before launching so a second tap during the test returns above.
        autoTesting.value = true
        lifecycleScope.launch {
            var started = false
            try {
                AutoSelect.prepare()
                // A selected id of 0 after prepare means there is no node to start, so nothing
                // starts and the finally below clears the flag.
                if (DataStore.selectedProxy != 0L) {
                    SagerNet.startService()
                    started = true
                }
            } finally {
                // A started service ends the test with its next state (stateChanged).
                if (!started) autoTesting.value = false
            }
        }
    }

    fun beginModeReload() {
        isModeReloading = true
    }

    fun abortModeReload() {
        isModeReloading = false
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        if (state == BaseService.State.Connected) {
            // Taken on every Connected report, so a reload also resets the connect time.
            IpcUiStore.INSTANCE.connectTs = System.currentTimeMillis()
            AutoSelect.onConnected(DataStore.currentProfile)
            isModeReloading = false
        } else if (state == BaseService.State.Stopped) {
            isModeReloading = false
        }
        vpnState.value = state
        // Set only when needed, since LiveData notifies observers even for an unchanged value.
        if (autoTesting.value == true) autoTesting.value = false
    }

    override fun onServiceConnected(service: ISagerNetService) {
        // service.state is an ordinal of BaseService.State, mapped back through values().
        vpnState.value = BaseService.State.values()[service.state]
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val current = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        // Only ToolbarFragment pages see the key first; when they decline, or the page is of
        // another type, the activity's default handling runs.
        if (current is ToolbarFragment && current.onKeyDown(keyCode, event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        connection.disconnect(this)
        super.onDestroy()
    }
}
