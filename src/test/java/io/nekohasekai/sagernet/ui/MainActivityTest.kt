package io.nekohasekai.sagernet.ui

import org.robolectric.RuntimeEnvironment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsUnderTheApplicationWithItsBottomNavigation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(RuntimeEnvironment.getApplication(), SagerNet.application)
        assertEquals(4, activity.binding.bottomNav.menu.size())
        assertEquals(R.id.nav_ipc_home, activity.binding.bottomNav.selectedItemId)
    }
}
