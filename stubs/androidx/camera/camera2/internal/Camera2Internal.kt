// Stand-ins for CameraX camera2 internals (androidx.camera:camera-camera2, not served): the availability
// callback of Camera2CameraImpl, the camcorder-profile lambda of Camera2DeviceSurfaceManager, the
// capture-callback wrappers and SupportedSurfaceCombination, with the members the app calls.
package androidx.camera.camera2.internal

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import androidx.camera.camera2.internal.compat.CameraManagerCompat
import androidx.camera.core.CameraUnavailableException
import java.util.concurrent.Executor

class Camera2CameraImpl {
    /** Tracks whether one camera id is free to open. */
    open class CameraAvailability(private val cameraId: String) : android.hardware.camera2.CameraManager.AvailabilityCallback() {
        var isAvailable = true
            private set

        override fun onCameraAvailable(cameraId: String) {
            if (cameraId == this.cameraId) isAvailable = true
        }

        override fun onCameraUnavailable(cameraId: String) {
            if (cameraId == this.cameraId) isAvailable = false
        }
    }
}

/** The camcorder profile helper handed to each surface combination; [kind] picks the helper. */
class `Camera2DeviceSurfaceManager$$ExternalSyntheticLambda0`(val kind: Int)

/** Capture callbacks passed on to [listener] on [executor] (inline when there is none). */
open class CameraBurstCaptureCallback(
    private val executor: Executor?,
    private val listener: CameraCaptureSession.CaptureCallback?
) : CameraCaptureSession.CaptureCallback() {
    private fun post(block: (CameraCaptureSession.CaptureCallback) -> Unit) {
        val l = listener ?: return
        if (executor == null) block(l) else executor.execute { block(l) }
    }

    override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) =
        post { it.onCaptureCompleted(s, r, result) }

    override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, failure: CaptureFailure) =
        post { it.onCaptureFailed(s, r, failure) }

    override fun onCaptureSequenceCompleted(s: CameraCaptureSession, sequenceId: Int, frameNumber: Long) =
        post { it.onCaptureSequenceCompleted(s, sequenceId, frameNumber) }
}

/** A capture callback that the camera's repeating request reports to. */
open class CaptureCallbackAdapter : CameraCaptureSession.CaptureCallback()

/** The surface sizes one camera supports, read from its characteristics. */
class SupportedSurfaceCombination @Throws(CameraUnavailableException::class) constructor(
    context: Context,
    val cameraId: String,
    cameraManager: CameraManagerCompat,
    val profileHelper: `Camera2DeviceSurfaceManager$$ExternalSyntheticLambda0`
) {
    /**
     * The stub only reads the characteristics, straight from the platform CameraManager through
     * unwrap(). Unlike CameraX's class, which builds the supported sizes and surface combinations
     * when constructed, it computes none of them.
     */
    val characteristics = try {
        cameraManager.unwrap().getCameraCharacteristics(cameraId)
    } catch (e: CameraAccessException) {
        throw CameraUnavailableException(e)
    } catch (e: IllegalArgumentException) {
        throw CameraUnavailableException(e)
    }
}
