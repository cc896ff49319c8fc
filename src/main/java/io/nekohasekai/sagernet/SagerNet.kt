package io.nekohasekai.sagernet

import android.app.Application
import java.io.File

/** The application: holds the process-wide context the rest of the app reaches through [application]. */
class SagerNet : Application() {

    /** Where the geo rule files (geoip.db, geosite.db) live. */
    val externalAssets: File by lazy { (getExternalFilesDir(null) ?: filesDir).also { it.mkdirs() } }

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: SagerNet

        val appVersionNameForDisplay: String
            get() = BuildConfig.VERSION_NAME + BuildConfig.PRE_VERSION_NAME

        // Placeholder so the panel package compiles; the tunnel issue writes the real one.
        fun stopService(): Unit = TODO("written with the tunnel service")
    }
}
