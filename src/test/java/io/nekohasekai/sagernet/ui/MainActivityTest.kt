package io.nekohasekai.sagernet.ui

import android.os.Looper
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
        assertSame(RuntimeEnvironment.getApplication(), SagerNet.application)
        assertEquals(4, activity.binding.bottomNav.menu.size())
        assertEquals(R.id.nav_ipc_home, activity.binding.bottomNav.selectedItemId)
    }

    @Test
    fun displayFragmentPushesAPageAndBackReturns() {
        val activity = start()
        val tab = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)
        val page = Fragment()
        activity.displayFragment(page)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(page, activity.supportFragmentManager.findFragmentById(R.id.fragment_holder))

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(tab, activity.supportFragmentManager.findFragmentById(R.id.fragment_holder))
    }
}
