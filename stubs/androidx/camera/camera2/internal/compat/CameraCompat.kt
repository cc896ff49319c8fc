// Stand-ins for CameraX camera2 compat classes (androidx.camera:camera-camera2, not served):
// CameraManagerCompat with its availability wrapper, the state-callback wrapper of CameraDeviceCompat
// and CameraAccessExceptionCompat, with the members the app calls.
package androidx.camera.camera2.internal.compat

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import java.util.concurrent.Executor

/**
 * Only from, unwrap and the availability wrapper exist here; CameraX's CameraManagerCompat also
 * opens cameras, lists camera ids and gives camera characteristics.
 */
class CameraManagerCompat private constructor(private val manager: CameraManager, val handler: Handler) {
    fun unwrap(): CameraManager = manager

    /** Availability events passed on to [callback] on [executor] until [setDisabled]. */
    class AvailabilityCallbackExecutorWrapper(
        private val executor: Executor,
        private val callback: CameraManager.AvailabilityCallback
    ) : CameraManager.AvailabilityCallback() {
        @Volatile
        private var disabled = false

        fun setDisabled() {
            disabled = true
        }

        override fun onCameraAvailable(cameraId: String) {
            if (!disabled) executor.execute { if (!disabled) callback.onCameraAvailable(cameraId) }
        }

        override fun onCameraUnavailable(cameraId: String) {
            if (!disabled) executor.execute { if (!disabled) callback.onCameraUnavailable(cameraId) }
        }
    }

    companion object {
        @JvmStatic
        fun from(context: Context, handler: Handler) =
            CameraManagerCompat(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager, handler)
    }
}

class CameraDeviceCompat {
    /** Device state events passed on to [callback] on [executor]. */
    class StateCallbackExecutorWrapper(
        private val executor: Executor,
        private val callback: CameraDevice.StateCallback
    ) : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) = executor.execute { callback.onOpened(camera) }
        override fun onClosed(camera: CameraDevice) = executor.execute { callback.onClosed(camera) }
        override fun onDisconnected(camera: CameraDevice) = executor.execute { callback.onDisconnected(camera) }
        override fun onError(camera: CameraDevice, error: Int) = executor.execute { callback.onError(camera, error) }
    }
}

/** A camera access failure, keeping the platform exception's reason. */
class CameraAccessExceptionCompat(platform: CameraAccessException) : Exception(platform.message, platform)
