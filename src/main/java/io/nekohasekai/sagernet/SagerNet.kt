/*
 * On creation, the Application stores itself in the companion's application. The companion's
 * helpers then drive ProxyService from anywhere: startService sends a start command, while reload
 * and stop send broadcasts limited to this package.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.content.Intent
import io.nekohasekai.sagernet.bg.Action
import io.nekohasekai.sagernet.bg.ProxyService
import java.io.File

/** The application: holds the process-wide context the rest of the app reaches through [application]. */
class SagerNet : Application() {

    /** Where the geo rule files (geoip.db, geosite.db) live. */
    val externalAssets: File by lazy { (getExternalFilesDir(null) ?: filesDir).also { it.mkdirs() } }

    override fun onCreate() {
        super.onCreate()
        // Until this line runs, application is uninitialized, and any companion helper throws
        // UninitializedPropertyAccessException.
        application = this
    }

    companion object {
        lateinit var application: SagerNet

        val appVersionNameForDisplay: String
            get() = BuildConfig.VERSION_NAME + BuildConfig.PRE_VERSION_NAME

        /** Starts the tunnel service on the selected profile. */
        fun startService() = application.startService(Intent(application, ProxyService::class.java))

        /** Restarts the running tunnel on the currently selected profile. */
        fun reloadService() = application.sendBroadcast(Intent(Action.RELOAD).setPackage(application.packageName))

        /**
         * ProxyService registers its receiver only when it gets a start command, so a stop
         * broadcast sent while the service is not running reaches no one.
         */
        fun stopService() = application.sendBroadcast(Intent(Action.CLOSE).setPackage(application.packageName))
    }
}
