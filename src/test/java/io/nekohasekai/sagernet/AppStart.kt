/*
 * Renders the app's first screen to a PNG. The panel origin is persisted, the tunnel host is
 * registered, MainActivity is driven through its lifecycle, and then the decor view is drawn into
 * a bitmap. The origin and the host come first so that they are in place when the activity is
 * built.
 */
package io.nekohasekai.sagernet

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixdato.client.panel.IpcPanelResolver
import io.nekohasekai.sagernet.bg.TunnelHost
import io.nekohasekai.sagernet.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xboard.XboardPanel
import java.io.File

/**
 * The app's start in its host (README): starts the panel stand-in and points the app at it, hosts
 * the tunnel service, launches SagerNet and MainActivity under Robolectric and writes a PNG of the first screen to the path in -Dscreenshot (default target/first-screen.png).
 * Not part of the test suite (its name matches no test pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        IpcPanelResolver.persistOrigin(XboardPanel.start(0).origin())
        // Constructing the host registers the service's binder for bindService; the object itself
        // is not kept.
        TunnelHost()
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a nonzero size for createBitmap.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Under the NATIVE graphics mode, drawing writes real pixels into the bitmap.
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot") ?: "target/first-screen.png")
        // Creates the output folder, such as target. parentFile is null for a bare file name, and
        // then nothing is created.
        out.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 is ignored.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen: ${out.absolutePath}")
    }
}
