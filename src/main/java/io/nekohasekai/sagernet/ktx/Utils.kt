/*
 * App-wide extensions: the application instance, resource colours, error text fit for a user, and
 * opening links.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.SagerNet

val app: SagerNet get() = SagerNet.application

fun Context.getColour(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/** A message fit to show a user: the class name where the throwable has no message. */
val Throwable.readableMessage: String
    get() = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

/** Opens [url] in a custom tab, or in any browser where none supports custom tabs. */
fun Context.launchCustomTab(url: String) {
    val uri = Uri.parse(url)
    try {
        CustomTabsIntent.Builder().build().apply {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such
            // as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.launchUrl(this, uri)
    } catch (e: Exception) {
        Logs.w(e)
        // Any exception from the custom tab falls back to a plain VIEW intent with the same flag.
        startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
