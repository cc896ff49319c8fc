/*
 * Checks MainActivity's shell: the bottom navigation, the back stack that displayFragment uses,
 * and the page each tab shows. Fragment transactions run on the main looper, so each step idles it
 * before reading the fragment holder.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import androidx.fragment.app.Fragment
import com.ixdato.client.ui.HomeFragment
import com.ixdato.client.ui.MyFragment
import com.ixdato.client.ui.store.StoreFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsUnderTheApplicationWithItsBottomNavigation() {
        val activity = start()
        // The app's static application is the one Robolectric created for this test.
        assertSame(RuntimeEnvironment.getApplication(), SagerNet.application)
        assertEquals(4, activity.binding.bottomNav.menu.size())
        // Home is selected at start.
        assertEquals(R.id.nav_ipc_home, activity.binding.bottomNav.selectedItemId)
    }

    @Test
    fun displayFragmentPushesAPageAndBackReturns() {
        val activity = start()
        // The home tab's page is kept here to compare against after going back.
        val tab = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)
        val page = Fragment()
        // Pushes a plain Fragment into the holder; it must go on the back stack for back to
        // return.
        activity.displayFragment(page)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(page, activity.supportFragmentManager.findFragmentById(R.id.fragment_holder))

        // Back pops it, and the same tab fragment instance returns, not a new one.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(tab, activity.supportFragmentManager.findFragmentById(R.id.fragment_holder))
    }

    @Test
    fun eachTabShowsItsPage() {
        val activity = start()
        // mapOf keeps insertion order and home comes last. Starting from home, each selection
        // therefore moves away from the tab shown before it.
        val pages = mapOf(
            R.id.nav_configuration to ConfigurationFragment::class.java,
            R.id.nav_ipc_store to StoreFragment::class.java,
            R.id.nav_ipc_my to MyFragment::class.java,
            R.id.nav_ipc_home to HomeFragment::class.java,
        )
        for ((tab, page) in pages) {
            activity.selectTab(tab)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(page.isInstance(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)))
        }
    }
}
