/*
 * Shared helpers for the UI tests. AppUnderTest starts the activity with its tunnel service bound,
 * and waitUntil turns the main looper until a condition holds. The rest set up the panel, sign-in,
 * subscription, tabs and a browser through the app's own singletons and Robolectric shadows.
 * loginAs needs a started panel whose origin is already persisted, as signedInPanel arranges.
 */
package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdato.client.panel.IpcCapabilities
import com.ixdato.client.panel.IpcPanelResolver
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.IpcSubscription
import com.ixdato.client.panel.XboardApi
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.TunnelHost
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xboard.XboardPanel

/** The app from its start, its tunnel service bound through the service's own binder. */
class AppUnderTest {
    /**
     * Created before the activity so that the activity's bind finds the service.
     */
    private val host = TunnelHost()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Hands each service start the app asked for to the service. */
    fun deliverStarts() = host.deliverStarts()
}

/** Runs the main looper until [done] holds, letting background coroutines finish (20 s at most). */
fun waitUntil(done: () -> Boolean) {
    // The deadline is fixed once, 20 s after the call.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idling first runs posted main-thread work, including results that background work posts
        // back.
        shadowOf(Looper.getMainLooper()).idle()
        // done is checked before the deadline, so a condition met on the last round still passes.
        if (done()) return
        // Once the deadline has passed, check throws an IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // The 20 ms pause gives background threads time to run between rounds.
        Thread.sleep(20)
    }
}

/** The panel stand-in with the app pointed at it and signed in as its first user. */
fun signedInPanel(): XboardPanel {
    val panel = XboardPanel.start(0)
    // The origin is persisted before the login, so the login call goes to this panel.
    IpcPanelResolver.persistOrigin(panel.origin())
    // The token is read from the login response's auth_data field and stored where the app keeps
    // it.
    IpcStore.INSTANCE.authData = XboardApi.login("alice@example.com", "alice-pass-1").getString("auth_data")
    return panel
}

/** Drops the panel capabilities the app keeps for the process, so the next page fetches them again. */
fun forgetCapabilities() =
    IpcCapabilities::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)

/** Imports the subscription's nodes as the app does after sign-in. */
fun importSubscription() = runBlocking {
    // The subscribe URL comes from the panel, and runBlocking blocks the caller until the group is
    // in place.
    IpcSubscription.ensureGroupAwait(XboardApi.getSubscribe().getString("subscribe_url"))
}

/** The texts of the TextViews under [view], depth first. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Signs in to the panel the app points at, as the login form does. */
fun loginAs(email: String, password: String) {
    IpcStore.INSTANCE.authData = XboardApi.login(email, password).getString("auth_data")
    // Unlike signedInPanel, this also stores the email.
    IpcStore.INSTANCE.email = email
}

/** Starts the app and opens its my tab. */
fun openMyTab(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
    selectTab(R.id.nav_ipc_my)
    // Idling commits the tab switch before the activity is returned.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Installs a browser the way one declares itself: VIEW of http and https links, BROWSABLE and DEFAULT. */
fun installBrowser() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // A made-up package and class name; only the registration matters.
    val browser = ComponentName("localhost.browser", "localhost.browser.Main")
    packageManager.addActivityIfNotPresent(browser)
    // With these categories and schemes, an http or https VIEW intent resolves to this activity.
    packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("http")
        addDataScheme("https")
    })
}
