/*
 * Builds three action strings by prefixing the application id, which keeps them apart from other
 * apps' actions.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.BuildConfig

/** Intent actions between the app and its tunnel service. */
object Action {
    const val SERVICE = BuildConfig.APPLICATION_ID + ".SERVICE"
    const val CLOSE = BuildConfig.APPLICATION_ID + ".CLOSE"
    const val RELOAD = BuildConfig.APPLICATION_ID + ".RELOAD"
}
